/*
 * Stand-in for Google's Play Games sample GameHelper (not served). There is no Play Games service
 * here: a sign-in fails, and the player stays signed out, unless a test's own call has approved
 * it with approveSignIn().
 */
package com.bradero.lib;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient mGoogleApiClient = new GoogleApiClient();
    private GameHelperListener mListener;
    private boolean mSignInApproved = false;

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        // Nothing connects on start here: a sign-in begins only when it is asked for.
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        mGoogleApiClient.setConnected(mSignInApproved);
        if (mSignInApproved)
            mListener.onSignInSucceeded();
        else
            mListener.onSignInFailed();
    }

    public void signOut() {
        mGoogleApiClient.setConnected(false);
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // No resolution flow runs here, so no result belongs to the helper.
    }

    /** For tests only: lets the next sign-ins succeed. */
    public void approveSignIn() {
        mSignInApproved = true;
    }
}
