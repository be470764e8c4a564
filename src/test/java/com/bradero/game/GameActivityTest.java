package com.bradero.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bradero.gdpr.GDPRActivity;
import com.bradero.gdpr.GDPRActivityEnum;
import com.bradero.gdpr.GDPRConsent;
import com.bradero.lib.GF2Activity;
import com.bradero.lib.GF2CheatsButton;
import com.bradero.lib.GF2GLSurfaceView;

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
        GDPRConsent.getInstance().setup(RuntimeEnvironment.getApplication());
        GDPRConsent.getInstance().clearConsentInfo();
    }

    @Test
    public void startSetsUpTheGameAndAsksForConsent() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertSame(activity, GF2Activity.mainActivity.get());
        assertEquals(activity.getFilesDir().getPath(), GF2Activity.getSaveDataPath());
        assertEquals("com.bradero.game", GF2Activity.getGF2PackageName());
        ViewGroup mainView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(mainView.getChildAt(0) instanceof GF2GLSurfaceView);
        assertTrue(mainView.getChildAt(1) instanceof GF2CheatsButton);
        assertEquals(View.GONE, mainView.getChildAt(1).getVisibility());

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GDPRActivity.GDPR_ACTIVITY_CODE, consent.requestCode);
        assertEquals(GDPRActivityEnum.GDPR_CONSENT, GDPRActivityEnum.detachFrom(consent.intent));
    }
}
