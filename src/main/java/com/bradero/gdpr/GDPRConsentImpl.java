/*
 * Keeps the user's GDPR choice in three fields, namely the consent flag, the time of the choice
 * and whether the backend has it, and mirrors them into GDPRStorage. setup must be called first,
 * because every other method starts with checkSetup and throws until the application is set.
 * validate reloads the fields from storage, and setConsentGiven records a new choice and marks it
 * unsent. updateBackend uploads the current choice and sets the sent flag once the upload
 * succeeds. requestConsent and showUserDeclinedDialog start GDPRActivity for result from the given
 * activity.
 */
package com.bradero.gdpr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.bradero.gdpr.internal.GDPRBackendUploader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

/**
 * GDPR consent class.
 */
class GDPRConsentImpl extends GDPRConsent {

    private static final String TAG = GDPRConsent.class.getSimpleName();

    /**
     * These fields start as false, null and false, and hold stored values only after validate or
     * setConsentGiven has run.
     */
    private boolean consented;
    private String consentOptionTime;
    private boolean sent;

    private Application application;

    private void checkSetup() {
        if (application == null) {
            throw new RuntimeException("setup(app) should be called before using any other methods in this class.");
        }
    }

    private void createGDPRDialog(Activity currActivity, GDPRActivityEnum gdprActivityEnum) {
        // The result comes back to currActivity's onActivityResult with GDPR_ACTIVITY_CODE as the
        // request code.
        Intent intent = new Intent(application.getApplicationContext(), GDPRActivity.class);
        gdprActivityEnum.attachTo(intent);
        currActivity.startActivityForResult(intent, GDPRActivity.GDPR_ACTIVITY_CODE);
    }

    private String getFormatedDate() {
        // The string doubles as the option time sent upstream and as the identity check in
        // updateBackend's callback; two choices made within the same millisecond give equal
        // strings. It uses the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    @Override
    public boolean backendIsUpdated() {
        checkSetup();
        return sent;
    }

    @Override
    public void clearConsentInfo() {
        checkSetup();
        Log.d(TAG, "Clear consent info");
        // Only the stored keys are removed; the in-memory fields keep their values until the next
        // validate or setConsentGiven.
        GDPRStorage.clearConsentInfo(application.getApplicationContext());
    }

    @Override
    public void requestConsent(Activity currActivity) {
        checkSetup();
        createGDPRDialog(currActivity, GDPRActivityEnum.GDPR_CONSENT);
    }

    @Override
    public void setConsentGiven(boolean consented) {
        checkSetup();
        this.consented = consented;
        this.consentOptionTime = getFormatedDate();
        // Resetting sent makes backendIsUpdated return false until the new choice has been
        // uploaded.
        this.sent = false;

        Log.d(TAG, "Received user option - consent given: " + consented);
        GDPRStorage.setGdprConsent(application.getApplicationContext(), consented);
        GDPRStorage.setGdprOptionDate(application.getApplicationContext(), consentOptionTime);
        GDPRStorage.setGdprOptionSent(application.getApplicationContext(), sent);
    }

    @Override
    public void setup(Application context) {
        application = context;
    }

    @Override
    public void showUserDeclinedDialog(Activity currActivity) {
        checkSetup();
        createGDPRDialog(currActivity, GDPRActivityEnum.GDPR_ASK_AGAIN);
    }

    @Override
    public void updateBackend(String globalId) {
        checkSetup();
        // The time is captured when the upload starts so the callback can tell whether a newer
        // choice replaced this one in the meantime.
        final String sentOptionTime = this.consentOptionTime;
        GDPRBackendUploader.updateConsent(this.consented, globalId, this.consentOptionTime, application.getApplicationContext(), new GDPRBackendUploader.OnUpdateComplete() {
            @Override
            public void onUpdateComplete() {
                // sent becomes true only here, and the uploader calls this only on HTTP 200. A
                // choice made after this upload began keeps sent false.
                if (!Objects.equals(sentOptionTime, consentOptionTime))
                    return;
                sent = true;
                GDPRStorage.setGdprOptionSent(application.getApplicationContext(), sent);
                Log.d(TAG, "-- Backend was updated");
            }
        });
    }

    @Override
    public boolean validate() {
        checkSetup();
        this.consented = GDPRStorage.getGdprConsent(application.getApplicationContext());
        this.consentOptionTime = GDPRStorage.getGdprOptionDate(application.getApplicationContext());
        this.sent = GDPRStorage.getGdprOptionSent(application.getApplicationContext());

        Log.d(TAG, "Validate - consented: " + consented + ", option time: " + consentOptionTime + ", sent: " + sent);

        // With nothing stored, consent reads as false, so a first run reports no consent.
        return consented;
    }
}
