/*
 * Names which consent dialog GDPRActivity shows, and carries that choice on an intent as the
 * constant's ordinal under an extra named after this class.
 */
package com.bradero.gdpr;

import android.content.Intent;

/**
 * The dialog that GDPRActivity shows, carried on the intent that starts it.
 */
public enum GDPRActivityEnum {
    GDPR_CONSENT,
    GDPR_OPT_OUT,
    GDPR_ASK_AGAIN;

    private static final String EXTRA_NAME = GDPRActivityEnum.class.getName();

    public void attachTo(Intent intent) {
        intent.putExtra(EXTRA_NAME, ordinal());
    }

    public static GDPRActivityEnum detachFrom(Intent intent) {
        if (!intent.hasExtra(EXTRA_NAME))
            throw new IllegalStateException("The intent carries no " + EXTRA_NAME);
        // Decoding is by ordinal, so reordering the constants changes what an intent decodes to.
        return values()[intent.getIntExtra(EXTRA_NAME, -1)];
    }
}
