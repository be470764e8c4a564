package com.bradero.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the player to rate the game; rating opens the game's page in the store.
 */
public class RateMeMaybe {

    private final Activity m_activity;

    public RateMeMaybe(Activity activity)
    {
        m_activity = activity;
    }

    /**
     * Shows the prompt now. It may be called from any thread; the dialog is built on the UI thread.
     */
    public void forceShow()
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                new AlertDialog.Builder(m_activity)
                    .setTitle("Rate this game")
                    .setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!")
                    .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            m_activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + m_activity.getPackageName())));
                        }
                    })
                    .setNegativeButton("No, thanks", null)
                    .create().show();
            }
        });
    }
}
