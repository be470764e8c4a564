package com.bradero.gdpr;

import android.app.Activity;
import android.app.Application;

/**
 * GDPR consent API. getInstance() gives the one GDPRConsentImpl; setup(Application) must be called
 * on it before any other method.
 */
public abstract class GDPRConsent {

    private static GDPRConsent instance;

    public static synchronized GDPRConsent getInstance() {
        if (instance == null) {
            instance = new GDPRConsentImpl();
        }
        return instance;
    }

    public abstract boolean backendIsUpdated();

    public abstract void clearConsentInfo();

    public abstract void requestConsent(Activity currActivity);

    public abstract void setConsentGiven(boolean consented);

    public abstract void setup(Application context);

    public abstract void showUserDeclinedDialog(Activity currActivity);

    public abstract void updateBackend(String globalId);

    public abstract boolean validate();
}
