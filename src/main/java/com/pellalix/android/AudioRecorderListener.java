/*
 * Receives AudioRecorder outcomes as a success flag, an action code, and a message or file path.
 */
package com.pellalix.android;

public interface AudioRecorderListener {
    void onComplete(Boolean success, int action, String info);
}
