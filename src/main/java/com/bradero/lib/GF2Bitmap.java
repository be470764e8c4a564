package com.bradero.lib;

import android.content.Context;

/**
 * Keeps the context that the engine's bitmap work runs in.
 */
public class GF2Bitmap {

    private static Context context;

    public static void setContext(Context context)
    {
        GF2Bitmap.context = context;
    }
}
