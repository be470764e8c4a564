/*
 * Tests GF2Activity's static bridge, the methods native game code calls, through a GameActivity
 * built by Robolectric. It covers key dispatch, music and sound effects, the accelerometer, device
 * facts, dialogs and intents, analytics, haptics, the cheats button, game-services sign-in and
 * per-user preferences. The static methods act on the activity that startGame sets up, so their
 * effects show on that activity and its shadowed system services. NativeLines records calls into
 * native as lines, and work posted to the UI thread is seen only after the main looper is idled.
 */
package com.bradero.lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.bradero.NativeLines;
import com.bradero.game.GameActivity;
import com.google.android.gms.games.Games;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GF2ActivityTest {

    /**
     * Kept so tests can drive the activity through pause and resume.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private NativeLines natives;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        natives = NativeLines.start();
    }

    /**
     * Reads a private field by reflection; pass null as owner for a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Native sees every key first, as each dispatch is recorded. Volume keys then move the music
     * stream by one step and count as handled. The back key-up is recorded third, as action 1 with
     * key code 4, and native's false answer makes dispatch return false.
     */
    @Test
    public void nativeSeesKeysFirstAndVolumeKeysChangeTheMusicStream() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals("nativeDispatchKeyEvent(action=1, keyCode=4) -> false", natives.of("nativeDispatchKeyEvent").get(2));
    }

    /**
     * Robolectric's media player needs media info for a path before it can prepare it; here both
     * tracks last 60000 ms.
     */
    @Test
    public void backgroundMusicPlaysPausesStopsAndRewinds() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/boss.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));

        GF2Activity.preloadBackgroundMusic("/music/theme.ogg");
        assertFalse(GF2Activity.isBackgroundMusicPlaying());
        GF2Activity.playBackgroundMusic("/music/theme.ogg", true);
        assertTrue(GF2Activity.isBackgroundMusicPlaying());

        GF2Activity.pauseBackgroundMusic();
        assertFalse(GF2Activity.isBackgroundMusicPlaying());
        GF2Activity.resumeBackgroundMusic();
        assertTrue(GF2Activity.isBackgroundMusicPlaying());

        GF2Activity.setBackgroundVolume(0.25f);
        assertEquals(0.25f, GF2Activity.getBackgroundVolume(), 0f);
        // Volume is capped at 1, so setting 2 reads back as 1.
        GF2Activity.setBackgroundVolume(2f);
        assertEquals(1f, GF2Activity.getBackgroundVolume(), 0f);

        GF2Activity.stopBackgroundMusic();
        assertFalse(GF2Activity.isBackgroundMusicPlaying());
        // Resume after stop does not restart playback, but rewind does.
        GF2Activity.resumeBackgroundMusic();
        assertFalse(GF2Activity.isBackgroundMusicPlaying());
        GF2Activity.rewindBackgroundMusic();
        assertTrue(GF2Activity.isBackgroundMusicPlaying());

        GF2Activity.playBackgroundMusic("/music/boss.ogg", false);
        assertTrue(GF2Activity.isBackgroundMusicPlaying());
        GF2Activity.end();
        assertFalse(GF2Activity.isBackgroundMusicPlaying());
    }

    /**
     * An empty path is ignored by both preload and play, so the current track keeps playing.
     */
    @Test
    public void emptyMusicPathsAreIgnored() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        GF2Activity.playBackgroundMusic("/music/theme.ogg", true);

        GF2Activity.preloadBackgroundMusic("");
        GF2Activity.playBackgroundMusic("", false);
        assertTrue(GF2Activity.isBackgroundMusicPlaying());
    }

    @Test
    public void soundEffectsPlayOnTheirStreams() throws Exception {
        // Reaches the SoundPool held inside the static soundPlayer, so its shadow can report each
        // playback.
        SoundPool pool = (SoundPool) field(field(null, GF2Activity.class, "soundPlayer"), GF2Sound.class, "m_soundPool");
        ShadowSoundPool shadowPool = shadowOf(pool);

        GF2Activity.preloadEffect("/sfx/jump.ogg");
        GF2Activity.setEffectsVolume(0.5f);
        int stream = GF2Activity.playEffect("/sfx/jump.ogg", 1);
        GF2Activity.playEffect("/sfx/coin.ogg", 0);

        assertTrue(stream != 0);
        List<ShadowSoundPool.Playback> jumps = shadowPool.getPathPlaybacks("/sfx/jump.ogg");
        assertEquals(1, jumps.size());
        // A loop argument of 1 is played with SoundPool loop -1, which repeats without end, and 0
        // plays once; the effects volume becomes the left volume.
        assertEquals(-1, jumps.get(0).loop);
        assertEquals(0.5f, jumps.get(0).leftVolume, 0f);
        assertEquals(0, shadowPool.getPathPlaybacks("/sfx/coin.ogg").get(0).loop);
        assertEquals(0.5f, GF2Activity.getEffectsVolume(), 0f);

        GF2Activity.pauseEffect(stream);
        GF2Activity.resumeEffect(stream);
        GF2Activity.stopEffect(stream);
        GF2Activity.pauseAllEffects();
        GF2Activity.resumeAllEffects();
        GF2Activity.stopAllEffects();
        GF2Activity.unloadEffect("/sfx/jump.ogg");
        // Unloading does not stop the path from playing again, so jump ends with two playbacks.
        GF2Activity.playEffect("/sfx/jump.ogg", 0);
        assertEquals(2, shadowPool.getPathPlaybacks("/sfx/jump.ogg").size());
        GF2Activity.end();
    }

    /**
     * Readings reach native with two decimals. Pausing unregisters the listener and resuming
     * registers it again, but only while the accelerometer is enabled; after disabling, a resume
     * leaves no listener.
     */
    @Test
    public void accelerometerReadingsReachNativeAndStopWhilePaused() {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);

        GF2Activity.enableAccelerometer();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setValues(new float[] {0.5f, -1f, 9.81f}).setTimestamp(42).build());
        assertEquals(Collections.singletonList("nativeOnSensorChanged(x=0.50, y=-1.00, z=9.81, timestamp=42)"), natives.of("nativeOnSensorChanged"));

        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        GF2Activity.disableAccelerometer();
        controller.pause().resume();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void deviceFacts() {
        // The default active network counts as WiFi; with no active network the answer turns
        // false.
        assertTrue(GF2Activity.isOnWifiConnection());
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(GF2Activity.isOnWifiConnection());

        assertEquals("en-US", GF2Activity.getCurrentLanguage());
        assertEquals("v6.6-127-android-googleplay", GF2Activity.getGameVersion());
        assertFalse(GF2Activity.isLowOnMemory());
        assertEquals(Build.VERSION.SDK_INT, GF2Activity.getBuildVersionSDK());
        assertEquals(Build.MODEL, GF2Activity.getBuildModel());
        assertEquals(System.getProperty("os.version"), GF2Activity.getOsVersion());
        // No expansion file directory exists here, so an empty string comes back.
        assertEquals("", GF2Activity.getOBBDirectory());
    }

    /**
     * The dialog is posted to the UI thread, so it is checked only after idling; it has one
     * positive button labelled Ok.
     */
    @Test
    public void messageBoxShowsTheMessageWithOk() {
        GF2Activity.showMessageBox("Saved", "Your progress is saved");
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", shadowOf(dialog).getTitle());
        assertEquals("Your progress is saved", shadowOf(dialog).getMessage());
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    @Test
    public void browserOpensTheUrl() {
        GF2Activity.showBrowser("https://www.example.com/news");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/news", intent.getDataString());
    }

    /**
     * The prompt's positive button starts a view intent for the game's store page.
     */
    @Test
    public void ratingPromptOpensTheStorePage() {
        GF2Activity.tryOpenRatingPrompt();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=com.bradero.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Nothing is launched until a launcher activity for the companion package exists; it is then
     * started as a new task.
     */
    @Test
    public void companionAppLaunchesOnlyWhenInstalled() {
        assertFalse(GF2Activity.tryOpenGHOSApp());

        ComponentName companion = new ComponentName("com.bradero.gca", "com.bradero.gca.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(companion);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(companion, launcher);

        assertTrue(GF2Activity.tryOpenGHOSApp());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(companion, intent.getComponent());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * The event name and values are handed to analytics unchanged.
     */
    @Test
    public void appsFlyerEventIsLogged() {
        Map<String, Object> values = Collections.<String, Object>singletonMap("af_level", 3);
        GF2Activity.appsFlyerTrackEvent("af_level_achieved", values);

        List<Map.Entry<String, Map<String, Object>>> events = AppsFlyerLib.getInstance().getLoggedEvents();
        Map.Entry<String, Map<String, Object>> last = events.get(events.size() - 1);
        assertEquals("af_level_achieved", last.getKey());
        assertEquals(values, last.getValue());
    }

    /**
     * The style name does not matter here: "success" gives a keyboard tap. Once the GL view is
     * gone, the call must not throw.
     */
    @Test
    public void hapticsTapOnTheGLViewOnceItExists() {
        GF2Activity.playHaptic("success");
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(activity.m_GLView).lastHapticFeedbackPerformed());

        activity.m_GLView = null;
        GF2Activity.playHaptic("light");
    }

    /**
     * Called off the UI thread, the toggle only posts its change, so visibility updates after
     * idling. A click on the button is reported to native.
     */
    @Test
    public void cheatsButtonTogglesFromTheEngineThreadAndTellsNative() throws Exception {
        Thread engine = new Thread(new Runnable() {
            public void run() {
                activity.toggleCheatsButton();
            }
        });
        engine.start();
        engine.join();
        assertEquals(View.GONE, activity.m_cheatsButton.getVisibility());
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.m_cheatsButton.getVisibility());

        activity.m_cheatsButton.performClick();
        assertEquals(Collections.singletonList("nativeOnCheatsButtonPressed()"), natives.of("nativeOnCheatsButtonPressed"));

        activity.toggleCheatsButton();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.m_cheatsButton.getVisibility());
    }

    /**
     * A sign-in without approval fails and tells native, yet marks the client initialized; after
     * approval it connects and tells native of success. An achievement unlocks only at 100
     * percent, and its window opens for result with RC_UNUSED.
     */
    @Test
    public void playGamesSignInAchievementsAndSignOut() {
        GF2Activity.postStartSignIn();
        assertFalse(GF2Activity.gameCircleIsConnected());
        assertTrue(GF2Activity.gameCircleIsInitialized());

        activity.getGameHelper().approveSignIn();
        GF2Activity.postStartSignIn();
        assertTrue(GF2Activity.gameCircleIsConnected());
        assertEquals(Collections.singletonList("nativeOnGameCenterLoginFailed()"), natives.of("nativeOnGameCenterLoginFailed"));
        assertEquals(Collections.singletonList("nativeOnGameCenterLoginSucceed()"), natives.of("nativeOnGameCenterLoginSucceed"));

        GF2Activity.updateAchievement("first_win", 99.9f);
        assertFalse(Games.Achievements.getUnlocked().contains("first_win"));
        GF2Activity.updateAchievement("first_win", 100f);
        assertTrue(Games.Achievements.getUnlocked().contains("first_win"));

        GF2Activity.showAchievementWindow();
        assertEquals(GF2Activity.RC_UNUSED, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        GF2Activity.postStartSignOut();
        assertFalse(GF2Activity.gameCircleIsConnected());
    }

    /**
     * Sign-out before any sign-in attempt does nothing: the client stays connected and still
     * uninitialized.
     */
    @Test
    public void signOutWaitsForASignInAttempt() {
        activity.getApiClient().setConnected(true);

        GF2Activity.postStartSignOut();
        assertTrue(GF2Activity.gameCircleIsConnected());
        assertFalse(GF2Activity.gameCircleIsInitialized());
    }

    /**
     * Values saved for one user are invisible to another and return when the first user is
     * selected again.
     */
    @Test
    public void preferencesArePerUser() {
        GF2Activity game = activity;
        game.setCurrentUser("Ana");
        game.getSharedPreferencesEditor().putInt("level", 7).commit();
        game.setCurrentUser("Ben");
        assertFalse(game.getSharedPreferencesForCurrentUser().contains("level"));
        game.setCurrentUser("Ana");
        assertEquals(7, game.getSharedPreferencesForCurrentUser().getInt("level", 0));
    }
}
