/*
 * Persists the consent flag, the option-time string and the backend-sent flag as three keys in one
 * SharedPreferences file through static helpers. Missing keys read back as false, null and false.
 * Each setter writes one key with apply(), while clearing removes all three keys in a single
 * commit().
 */
package com.bradero.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

class GDPRStorage {
    /**
     * All three keys live in one preferences file, opened in private mode.
     */
    private static final String GH_GDPR_PREFS_NAME = "gdpr_prefs";
    private static final String GDPR_CONSENT = "gh_gdpr_consent";
    private static final String GDPR_OPTION_DATE = "gh_gdpr_option_date";
    private static final String GDPR_CONSENT_SENT = "gh_gdpr_consent_sent";

    public static void clearConsentInfo(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        // Putting the three removals in one editor makes them take effect together.
        editor.remove(GDPR_CONSENT);
        editor.remove(GDPR_OPTION_DATE);
        editor.remove(GDPR_CONSENT_SENT);
        editor.commit();

        Log.d("GDPRStorage", "(clearConsentInfo) calling backupManager.dataChanged()");
    }

    public static boolean getGdprConsent(Context context) {
        return getSharedPreferences(context).getBoolean(GDPR_CONSENT, false);
    }

    public static String getGdprOptionDate(Context context) {
        // Returns null when no choice has been recorded, and updateBackend then passes that null
        // on to the uploader.
        return getSharedPreferences(context).getString(GDPR_OPTION_DATE, null);
    }

    public static boolean getGdprOptionSent(Context context) {
        return getSharedPreferences(context).getBoolean(GDPR_CONSENT_SENT, false);
    }

    private static SharedPreferences getSharedPreferences(Context ctxt) {
        return ctxt.getSharedPreferences(GH_GDPR_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setGdprConsent(Context context, boolean consent) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getter already sees the new value.
        getSharedPreferences(context).edit().putBoolean(GDPR_CONSENT, consent).apply();
        Log.d("GDPRStorage", "(setGdprConsent) calling backupManager.dataChanged() - value: " + consent);
    }

    public static void setGdprOptionDate(Context context, String optionDate) {
        getSharedPreferences(context).edit().putString(GDPR_OPTION_DATE, optionDate).apply();
        Log.d("GDPRStorage", "(setGdprOptionDate) calling backupManager.dataChanged() - value: " + optionDate);
    }

    public static void setGdprOptionSent(Context context, boolean sent) {
        getSharedPreferences(context).edit().putBoolean(GDPR_CONSENT_SENT, sent).apply();
        Log.d("GDPRStorage", "(setGdprOptionSent) calling backupManager.dataChanged() - value: " + sent);
    }
}
