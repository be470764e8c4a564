/*
 * Shows one of three alert dialogs, chosen from the launching intent, and reports the user's
 * answer as an activity result. onCreate sets the layout, reads a GDPRActivityEnum from the intent
 * and builds the matching dialog. Each button handler may record the choice through
 * GDPRConsent.getInstance(), then sets a result code with a fresh intent and finishes. The
 * activity is meant to be started for result with GDPR_ACTIVITY_CODE, so the starting activity
 * reads the code in onActivityResult. The consent and ask-again dialogs can only be closed by a
 * button, while the opt-out dialog can also be dismissed.
 */
package com.bradero.gdpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity holds no state of its own; everything it returns is decided by which dialog button
 * fires.
 */
public class GDPRActivity extends AppCompatActivity {
    private static final String TAG = "GDPRActivity";

    /**
     * Consent activity result. The codes start at RESULT_FIRST_USER, so an activity that finishes
     * with no button pressed (RESULT_CANCELED) is never read as consent given.
     */
    public static int GDPR_CONSENT_OK = RESULT_FIRST_USER;
    /**
     * Each result code is one more than the one before: consent OK 1, consent NOK 2, opt-out OK 3,
     * opt-out NOK 4, ask-again OK 5. Callers compare against these values, so reordering the
     * fields changes what they receive.
     */
    public static int GDPR_CONSENT_NOK = GDPR_CONSENT_OK + 1;

    /**
     * Opt-out activity result.
     */
    public static int GDPR_OPT_OUT_OK = GDPR_CONSENT_NOK + 1;
    public static int GDPR_OPT_OUT_NOK = GDPR_OPT_OUT_OK + 1;

    /**
     * Ask-again activity result.
     */
    public static int GDPR_ASK_AGAIN_OK = GDPR_OPT_OUT_NOK + 1;

    /**
     * Activity request code.
     */
    public static final int GDPR_ACTIVITY_CODE = 1;
    
    /**
     * Creates the dialog and set listeners for the consent activity.
     */
    private void createGDPRConsent() {
        // Wrapping the resource text in a SpannableString lets Linkify add clickable spans in
        // place for web addresses, emails and phone numbers found in the message.
        SpannableString gdprTextMessage = new SpannableString(getText(R.string.gdpr_consent_message));
        Linkify.addLinks(gdprTextMessage, Linkify.ALL);

        // The theme wrapper gives the builder a context styled by GDPR_Alert_Opt_IN, so the dialog
        // takes that style instead of the activity theme; all three dialogs use the same style.
        Context context = new ContextThemeWrapper(this, R.style.GDPR_Alert_Opt_IN);

        // The message view exists only once show() has run, which is why the link movement method
        // is set on it afterwards; without that method the linkified spans show but do not react
        // to taps.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(gdprTextMessage)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The choice is stored before finishing, so it is saved even if the caller
                    // ignores the result code.
                    GDPRConsent.getInstance().setConsentGiven(true);
                    Log.d(TAG, "[GDPR][GDPRActivity] Player pressed Agree");

                    Intent intent = new Intent();
                    // setResult must precede finish; a result set after finish would not reach the
                    // caller.
                    GDPRActivity.this.setResult(GDPR_CONSENT_OK, intent);
                    GDPRActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    GDPRConsent.getInstance().setConsentGiven(false);
                    Log.d(TAG, "[GDPR][GDPRActivity] Player pressed Disagree");

                    Intent intent = new Intent();
                    GDPRActivity.this.setResult(GDPR_CONSENT_NOK, intent);
                    GDPRActivity.this.finish();
                }
            })
            .setCancelable(false)
            .show();

            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Creates the dialog and set listeners for the opt-out activity.
     */
    private void createGDPROptOut() {
        SpannableString gdprTextMessage = new SpannableString(getText(R.string.gdpr_optout_message));
        Linkify.addLinks(gdprTextMessage, Linkify.ALL);

        Context context = new ContextThemeWrapper(this, R.style.GDPR_Alert_Opt_IN);

        // This dialog is cancelable. Dismissing it with back cancels the opt-out, as the cancel
        // button does.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.gdpr_optout_title)
            .setMessage(gdprTextMessage)
            .setIcon(android.R.drawable.ic_delete)
            .setPositiveButton(R.string.agree_opt_out, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opting out stores the same false consent as disagreeing, and the "OPT-OUT"
                    // extra tags the result for the caller.
                    GDPRConsent.getInstance().setConsentGiven(false);
                    Log.d(TAG, "[GDPR][GDPRActivity] Player wants to Opt-Out!");

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TEXT, "OPT-OUT");
                    GDPRActivity.this.setResult(GDPR_OPT_OUT_OK, intent);
                    GDPRActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.disagree_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The cancel button leaves the stored consent as it was, so an earlier choice
                    // stays in force.
                    Log.d(TAG, "[GDPR][GDPRActivity] Player pressed Disagree when opt-out");

                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TEXT, "CANCEL-OPT-OUT");
                    GDPRActivity.this.setResult(GDPR_OPT_OUT_NOK, intent);
                    GDPRActivity.this.finish();
                }
            })
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Back press and taps outside the dialog reach this listener and return the same
                // code and extra as the cancel button, so the caller sees a single "not opted out"
                // outcome.
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_TEXT, "CANCEL-OPT-OUT");
                    GDPRActivity.this.setResult(GDPR_OPT_OUT_NOK, intent);
                    GDPRActivity.this.finish();
                }
            })
            .show();

        // getButton only returns a button after show(); the agree-to-opt-out button is coloured
        // red to set it apart.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Creates the dialog and set listeners for the ask-again activity.
     */
    private void createGDPRAskAgain() {
        // The ask-again dialog has only an agree button and stores no consent itself; it only
        // returns GDPR_ASK_AGAIN_OK and leaves any follow-up to the caller.
        Context context = new ContextThemeWrapper(this, R.style.GDPR_Alert_Opt_IN);

        new AlertDialog.Builder(context)
            .setTitle(R.string.gdpr_consent_title)
            .setMessage(R.string.disagree_optIn)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    Intent intent = new Intent();
                    GDPRActivity.this.setResult(GDPR_ASK_AGAIN_OK, intent);
                    GDPRActivity.this.finish();
                }
            })
            .setCancelable(false)
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gdpr);

        // Initialize the dialog accordingly.
        GDPRActivityEnum gdprActivityEnum = GDPRActivityEnum.detachFrom(getIntent());
        // Any value without a case here builds no dialog and sets no result, so the activity stays
        // on its layout until closed, and the caller then receives RESULT_CANCELED.
        switch (gdprActivityEnum) {
            case GDPR_CONSENT:
                createGDPRConsent();
                break;
            case GDPR_OPT_OUT:
                createGDPROptOut();
                break;
            case GDPR_ASK_AGAIN:
                createGDPRAskAgain();
                break;
            default:
                break;
        }
    }
}
