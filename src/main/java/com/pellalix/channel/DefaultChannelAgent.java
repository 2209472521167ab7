/*
 * Fallback agent: initialization succeeds at once, logout is reported immediately, and login and
 * pay do nothing.
 */
package com.pellalix.channel;

final class DefaultChannelAgent extends ChannelAgent {
    @Override
    public void initialize() {
        triggerInitializedEvent(true);
    }

    @Override
    public void login(String reply) {
    }

    @Override
    public void logout(String reply) {
        triggerLogoutEvent();
    }

    @Override
    public void pay(String orderID, String pid, String exts, double price) {
    }
}
