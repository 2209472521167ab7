/*
 * Callbacks through which a channel agent reports exit, initialization, login, logout, payment and
 * reserve results.
 */
package com.pellalix.channel;

public interface ChannelListener {
    void onExit();

    void onInitialized(boolean success);

    void onLogin(String token);

    void onLogout();

    void onPayCallback(boolean success, String reply);

    void onReserve(String data);
}
