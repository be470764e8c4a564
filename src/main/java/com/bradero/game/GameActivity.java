/*
 * Boots the game: loads the "game" native library, lays a hidden cheats button over the GL view,
 * starts the native engine, then checks the stored GDPR consent and asks for it when it is
 * missing. The consent activity's answer comes back through onActivityResult, where a refusal
 * leads to the declined dialog and agreeing to be asked again starts the consent request over.
 */
package com.bradero.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bradero.gdpr.GDPRActivity;
import com.bradero.gdpr.GDPRConsent;
import com.bradero.lib.GF2Activity;
import com.bradero.lib.GF2CheatsButton;
import com.bradero.lib.GF2GLSurfaceView;

/**
 * The game's launcher activity: the native engine on a GL view, with the GDPR consent asked for
 * on the first run.
 */
public class GameActivity extends GF2Activity {

    static {
        // Runs when the class is initialised, so the library is bound before onCreate calls
        // nativeInitializeAndroid.
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setPackageName(getPackageName());

        m_mainView = new FrameLayout(this);
        m_GLView = new GF2GLSurfaceView(this);
        m_cheatsButton = new GF2CheatsButton(this);
        m_mainView.addView(m_GLView);
        // Added after the GL view so it is drawn above it, at its own size in the top end corner.
        m_mainView.addView(m_cheatsButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(m_mainView);
        nativeInitializeAndroid();

        // setup must come before validate and requestConsent, as GDPRConsent requires.
        GDPRConsent.getInstance().setup(getApplication());
        m_GDPRValidated = GDPRConsent.getInstance().validate();
        if (!m_GDPRValidated)
            GDPRConsent.getInstance().requestConsent(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != GDPRActivity.GDPR_ACTIVITY_CODE)
            return;

        // Any other result, such as consent given, needs no further step.
        if (resultCode == GDPRActivity.GDPR_CONSENT_NOK)
            GDPRConsent.getInstance().showUserDeclinedDialog(this);
        else if (resultCode == GDPRActivity.GDPR_ASK_AGAIN_OK)
            GDPRConsent.getInstance().requestConsent(this);
    }
}
