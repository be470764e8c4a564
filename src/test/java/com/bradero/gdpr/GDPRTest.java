/*
 * Exercises the consent flow: the dialogs GDPRActivity shows, the result codes and extras they
 * return, the stored consent and its date, validate and clearConsentInfo, the setup precondition,
 * and the upload of the consent to a local ConsentBackend server. Every test starts from a cleared
 * consent and a new backend whose URL reaches GDPRBackendUploader through a system property, which
 * tearDown removes again. Uploads answer on other threads, so the tests wait in real time and run
 * the main looper while they wait.
 */
package com.bradero.gdpr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bradero.gdpr.internal.GDPRBackendUploader;
import com.bradero.lib.GF2Activity;

import consentbackend.ConsentBackend;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GDPRTest {

    /**
     * The same application that setUp hands to setup, so GDPRStorage reads what the consent code
     * wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shared instance, so state carries over between tests unless setUp clears it.
     */
    private final GDPRConsent consent = GDPRConsent.getInstance();
    private ConsentBackend backend;

    @Before
    public void setUp() throws Exception {
        consent.setup(RuntimeEnvironment.getApplication());
        consent.clearConsentInfo();
        // A new server per test, so that no test sees another's uploads.
        backend = new ConsentBackend(0);
        // The uploader reads its target from this property, which points it at the local server.
        System.setProperty(GDPRBackendUploader.CONSENT_URL_PROPERTY, backend.getUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty(GDPRBackendUploader.CONSENT_URL_PROPERTY);
    }

    /** Starts GDPRActivity with the dialog. */
    private GDPRActivity open(GDPRActivityEnum dialogType) {
        Intent intent = new Intent(context, GDPRActivity.class);
        dialogType.attachTo(intent);
        return Robolectric.buildActivity(GDPRActivity.class, intent).setup().get();
    }

    /** Starts GDPRActivity with the dialog, presses a button and returns the activity. */
    private GDPRActivity press(GDPRActivityEnum dialogType, int button) {
        GDPRActivity activity = open(dialogType);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Button listeners run through a main-looper message, so idle lets them run before
        // isFinishing is checked.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Lets the uploads answer, for five seconds at most. */
    private void awaitSent() throws InterruptedException {
        // At most 100 rounds of 50 ms each, so 5 seconds, ending early once the backend counts as
        // updated; idling each round runs whatever the uploads posted back to the main looper.
        for (int i = 0; i < 100 && !consent.backendIsUpdated(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void consentAgreedIsStoredWithItsDate() {
        GDPRActivity activity = press(GDPRActivityEnum.GDPR_CONSENT, DialogInterface.BUTTON_POSITIVE);

        assertEquals(GDPRActivity.GDPR_CONSENT_OK, shadowOf(activity).getResultCode());
        assertTrue(GDPRStorage.getGdprConsent(context));
        // The date must have a four-digit year, two-digit fields, and three-digit milliseconds
        // after a colon.
        assertTrue(GDPRStorage.getGdprOptionDate(context).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
        // Stored but not yet uploaded.
        assertFalse(GDPRStorage.getGdprOptionSent(context));
    }

    @Test
    public void consentRefusedIsStored() {
        GDPRActivity activity = press(GDPRActivityEnum.GDPR_CONSENT, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(GDPRActivity.GDPR_CONSENT_NOK, shadowOf(activity).getResultCode());
        assertFalse(consent.validate());
        // A refusal stores a date as well.
        assertTrue(GDPRStorage.getGdprOptionDate(context) != null);
    }

    @Test
    public void askAgainReportsAgreeAndKeepsTheConsent() {
        // Agreeing to be asked again only reports that choice; the stored refusal stays, so
        // validate remains false.
        consent.setConsentGiven(false);
        GDPRActivity activity = press(GDPRActivityEnum.GDPR_ASK_AGAIN, DialogInterface.BUTTON_POSITIVE);

        assertEquals(GDPRActivity.GDPR_ASK_AGAIN_OK, shadowOf(activity).getResultCode());
        assertFalse(consent.validate());
    }

    @Test
    public void optOutStoresARefusal() {
        consent.setConsentGiven(true);
        GDPRActivity activity = press(GDPRActivityEnum.GDPR_OPT_OUT, DialogInterface.BUTTON_POSITIVE);

        assertEquals(GDPRActivity.GDPR_OPT_OUT_OK, shadowOf(activity).getResultCode());
        // Besides the result code, the opt-out dialog names its choice in the result's text extra.
        assertEquals("OPT-OUT", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(consent.validate());
    }

    @Test
    public void cancelledOptOutKeepsTheConsent() {
        consent.setConsentGiven(true);
        GDPRActivity activity = press(GDPRActivityEnum.GDPR_OPT_OUT, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(GDPRActivity.GDPR_OPT_OUT_NOK, shadowOf(activity).getResultCode());
        assertEquals("CANCEL-OPT-OUT", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(consent.validate());
    }

    @Test
    public void leavingWithoutAButtonIsNoConsentAndBackCancelsTheOptOut() {
        GDPRActivity activity = open(GDPRActivityEnum.GDPR_CONSENT);
        activity.finish();
        // Finishing without pressing a button never reports consent given.
        assertNotEquals(GDPRActivity.GDPR_CONSENT_OK, shadowOf(activity).getResultCode());

        consent.setConsentGiven(true);
        activity = open(GDPRActivityEnum.GDPR_OPT_OUT);
        // Back on the opt-out dialog counts as cancelling it: the result is NOK and the consent is
        // kept.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(GDPRActivity.GDPR_OPT_OUT_NOK, shadowOf(activity).getResultCode());
        assertTrue(consent.validate());
    }

    @Test
    public void validateReadsTheStoredConsentUntilCleared() {
        assertFalse(consent.validate());
        consent.setConsentGiven(true);
        assertTrue(consent.validate());

        consent.clearConsentInfo();
        assertFalse(consent.validate());
        // Clearing removes the stored date along with the consent.
        assertNull(GDPRStorage.getGdprOptionDate(context));
    }

    @Test
    public void everyCallBeforeSetupThrows() {
        // Built directly to get an instance that has not been set up; the error message must begin
        // with "setup(app)".
        GDPRConsent fresh = new GDPRConsentImpl();
        try {
            fresh.validate();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("setup(app)"));
        }
    }

    @Test
    public void consentIsUploadedAndMarkedSent() throws Exception {
        consent.setConsentGiven(true);
        consent.updateBackend("player-1");
        awaitSent();

        assertTrue(consent.backendIsUpdated());
        assertTrue(GDPRStorage.getGdprOptionSent(context));
        // The server keeps each upload's body under the player id passed to updateBackend.
        JSONObject body = new JSONObject(backend.getConsent("player-1"));
        assertTrue(body.getBoolean("consent"));
        assertEquals(GDPRStorage.getGdprOptionDate(context), body.getString("consentDate"));
        // A consent is sent with its date as consentDate and carries no optOutDate.
        assertFalse(body.has("optOutDate"));
    }

    @Test
    public void refusalIsUploadedAsAnOptOut() throws Exception {
        consent.setConsentGiven(false);
        consent.updateBackend("player-2");
        awaitSent();

        JSONObject body = new JSONObject(backend.getConsent("player-2"));
        // A refusal is sent as an optOutDate and carries no consent field.
        assertEquals(GDPRStorage.getGdprOptionDate(context), body.getString("optOutDate"));
        assertFalse(body.has("consent"));
    }

    @Test
    public void failedUploadIsRetriedAfterFifteenSeconds() throws Exception {
        // Changing the path makes the upload fail, so awaitSent waits its full 5 seconds and the
        // backend is not updated.
        System.setProperty(GDPRBackendUploader.CONSENT_URL_PROPERTY, backend.getUrl().replace("/playerprofile/", "/missing/"));
        consent.setConsentGiven(true);
        consent.updateBackend("player-3");
        awaitSent();
        assertFalse(consent.backendIsUpdated());

        // Points back at the working server before the retry comes due.
        System.setProperty(GDPRBackendUploader.CONSENT_URL_PROPERTY, backend.getUrl());
        // 14.9 s of main-looper time: the retry is not due yet, and the half second of real sleep
        // gives any upload time to land.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14900));
        Thread.sleep(500);
        assertNull(backend.getConsent("player-3"));

        // Another 0.2 s takes the clock to 15.1 s, past the 15 s delay, so the retry runs and
        // reaches the restored URL.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        awaitSent();
        assertTrue(consent.backendIsUpdated());
        assertTrue(backend.getConsent("player-3") != null);
    }

    @Test
    public void gameUploadsTheConsentOnceUntilItChanges() throws Exception {
        consent.setConsentGiven(true);
        // The game-side entry point uploads the stored consent through GDPRConsent.
        GF2Activity.updateBackendGDPRConsent("player-4");
        awaitSent();
        assertTrue(backend.getConsent("player-4") != null);

        // The consent is unchanged since the last successful upload, so this call sends nothing.
        GF2Activity.updateBackendGDPRConsent("player-5");
        shadowOf(getMainLooper()).idle();
        // Idle, real wait, idle again, so that an upload, had one started, would have had time to
        // reach the server.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertNull(backend.getConsent("player-5"));
    }
}
