/*
 * Checks GameActivity under Robolectric: what onCreate sets up on the GF2Activity side, which
 * native calls it makes, how its views are stacked and whether the consent dialog is started.
 * Consent results are fed back through the activity shadow to follow the chain of dialogs. Each
 * test starts with the stored consent cleared.
 */
package com.bradero.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bradero.NativeLines;
import com.bradero.gdpr.GDPRActivity;
import com.bradero.gdpr.GDPRActivityEnum;
import com.bradero.gdpr.GDPRConsent;
import com.bradero.lib.GF2Activity;
import com.bradero.lib.GF2CheatsButton;
import com.bradero.lib.GF2GLSurfaceView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void clearConsent() {
        // setup has to come before clearConsentInfo; clearing leaves no consent, so each test's
        // activity asks for it.
        GDPRConsent.getInstance().setup(RuntimeEnvironment.getApplication());
        GDPRConsent.getInstance().clearConsentInfo();
    }

    /**
     * Takes the next started activity, checks that it is the consent request, and decodes which
     * dialog it asked for.
     */
    private static GDPRActivityEnum nextGDPRDialog(GameActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GDPRActivity.GDPR_ACTIVITY_CODE, started.requestCode);
        return GDPRActivityEnum.detachFrom(started.intent);
    }

    @Test
    public void startSetsUpTheGameAndAsksForConsent() {
        // Started before the activity is built, so the lines printed during onCreate are
        // collected.
        NativeLines natives = NativeLines.start();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertSame(activity, GF2Activity.mainActivity.get());
        String filesDir = activity.getFilesDir().getPath();
        assertEquals(filesDir, GF2Activity.getSaveDataPath());
        assertEquals("com.bradero.game", GF2Activity.getGF2PackageName());
        // Each native start-up call is expected exactly once.
        assertEquals(Collections.singletonList("nativeOnCreate(assetManager=AssetManager)"), natives.of("nativeOnCreate"));
        assertEquals(Collections.singletonList("nativeSetPaths(\"" + filesDir + "\")"), natives.of("nativeSetPaths"));
        assertEquals(Collections.singletonList("nativeInitializeAndroid()"), natives.of("nativeInitializeAndroid"));

        // The content view's first child is the FrameLayout that onCreate set as content.
        ViewGroup mainView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(mainView.getChildAt(0) instanceof GF2GLSurfaceView);
        assertTrue(mainView.getChildAt(1) instanceof GF2CheatsButton);
        // The cheats button starts hidden until a toggle message shows it.
        assertEquals(View.GONE, mainView.getChildAt(1).getVisibility());
        assertEquals(GDPRActivityEnum.GDPR_CONSENT, nextGDPRDialog(activity));
    }

    @Test
    public void consentIsNotAskedOnceGiven() {
        // With consent stored, validate passes and onCreate starts no consent dialog.
        GDPRConsent.getInstance().setConsentGiven(true);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusalAsksAgainAndAgreeingAsksForConsentAgain() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Takes the first consent dialog off the queue so that the next check sees only what the
        // results start.
        nextGDPRDialog(activity);

        // A refusal leads to the declined dialog, which is the ask-again dialog.
        shadowOf(activity).receiveResult(new Intent(activity, GDPRActivity.class), GDPRActivity.GDPR_CONSENT_NOK, new Intent());
        assertEquals(GDPRActivityEnum.GDPR_ASK_AGAIN, nextGDPRDialog(activity));

        // Agreeing to be asked again brings back the consent dialog.
        shadowOf(activity).receiveResult(new Intent(activity, GDPRActivity.class), GDPRActivity.GDPR_ASK_AGAIN_OK, new Intent());
        assertEquals(GDPRActivityEnum.GDPR_CONSENT, nextGDPRDialog(activity));

        shadowOf(activity).receiveResult(new Intent(activity, GDPRActivity.class), GDPRActivity.GDPR_CONSENT_OK, new Intent());
        // Consent given ends the chain: nothing further is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
