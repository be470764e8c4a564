/*
 * Builds GameActivity under Robolectric and prints its view tree, then opens the consent dialog it
 * asked for and prints that dialog's title, message and buttons. It checks nothing; its output
 * shows the first-run screen as text.
 */
package com.bradero.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradero.gdpr.GDPRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts GameActivity in Robolectric and prints what the screen shows, with the native stand-in's
 * lines. Run: mvn -B -q test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    /**
     * Prints one view per line, indented two more spaces per level, with its text when it is a
     * TextView and "(hidden)" when it is not visible.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + text + shown);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    @Test
    public void launch() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("Game screen:");
        print(game.findViewById(android.R.id.content), "  ");

        // On the first run the game asks for the GDPR consent
        Robolectric.buildActivity(GDPRActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
        // The dialog that GDPRActivity showed while it was being set up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println("  " + shadowOf(dialog).getMessage());
        // Negative button first, then positive.
        System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] ["
            + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
    }
}
