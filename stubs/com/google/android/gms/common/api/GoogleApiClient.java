/*
 * Stand-in for Google Play services' GoogleApiClient (not served): the handle that the sign-in
 * stand-in (BaseGameActivity's game helper) hands to the Games stand-in.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
