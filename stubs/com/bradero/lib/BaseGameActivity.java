/*
 * Stand-in for Google's Play Games sample BaseGameActivity (not served): an Activity that owns a
 * GameHelper, sets it up in onCreate and hands sign-in calls and activity results to it.
 */
package com.bradero.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {
    /** Requested client: the games client. */
    public static final int CLIENT_GAMES = 1;

    protected GameHelper mHelper;
    protected int mRequestedClients;

    protected BaseGameActivity(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    public GameHelper getGameHelper() {
        if (mHelper == null)
            mHelper = new GameHelper();
        return mHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getGameHelper().setup(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        mHelper.onActivityResult(requestCode, responseCode, intent);
    }

    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
        mHelper.signOut();
    }
}
