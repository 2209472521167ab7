/*
 * A Runnable that does nothing. RedPacketListener posts it to the UI thread after an error.
 */
package com.minevio.pay.activity;

final class EmptyRunnable implements Runnable {
    public final void run() {
    }
}
