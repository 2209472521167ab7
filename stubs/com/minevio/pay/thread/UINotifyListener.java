// Stand-in for the pay SDK (billing is not rebuilt here): callbacks of a pay request, no-op by default.
package com.minevio.pay.thread;

/**
 * Receives the steps of a pay request on the main thread. Every method does nothing here.
 */
public class UINotifyListener {
    /** Called before the request starts. */
    public void onPreExecute() {
    }

    /** Called with the answer when the request succeeds. */
    public void onSucceed(Object obj) {
    }

    /** Called with a message when the request fails. */
    public void onError(Object obj) {
    }

    /** Called last, after onSucceed or onError. */
    public void onPostExecute() {
    }
}
