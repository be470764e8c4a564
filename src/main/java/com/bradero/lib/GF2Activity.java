/*
 * Base activity for a native-code game that gives the shared library a Java-side bridge to Android
 * services. onCreate records the activity in a static weak reference, passes the asset manager to
 * native code, takes a one-time memory snapshot, and builds the accelerometer, music and sound
 * helpers held in static fields. The static methods reach the activity through that reference and
 * those fields to show dialogs, open other apps, report device facts, drive audio, and run Google
 * Play Games sign-in and achievements on the UI thread. Most of those static helpers depend on
 * onCreate having run first. Key events go to native code before local handling, and the sign-in
 * callbacks forward their outcome to native code.
 */
package com.bradero.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.bradero.game.R;
import com.bradero.gdpr.GDPRConsent;
import com.google.android.gms.games.Games;

import java.lang.ref.WeakReference;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GF2Activity extends BaseGameActivity {

    // ****************************************************************************************
    // *** Static stuff ***********************************************************************
    // ****************************************************************************************

    private static final String TAG = "GF2Activity";
    /**
     * Created in onCreate. It is static so the static enable and disable calls can reach it, and
     * onResume and onPause can toggle it again.
     */
    private static GF2Accelerometer accelerometer;
    /**
     * Remembers whether the game asked for the sensor, so a pause and resume can switch it off and
     * back on without losing that request.
     */
    private static boolean accelerometerEnabled;
    private static AssetManager assetManager;
    /**
     * Set to the current instance in onCreate. Static helpers call get() on it, and those without
     * a null check assume the activity is still alive.
     */
    public static WeakReference<GF2Activity> mainActivity;
    private static GF2Music backgroundMusicPlayer;
    private static GF2Sound soundPlayer;
    private static String packageName;
    protected static String m_OBBDirectory = "";
    protected static String m_OBBFilename = "";
    public static final int RC_UNUSED = 5001;

    // ****************************************************************************************
    // *** Protected instance variables *******************************************************
    // ****************************************************************************************
    protected FrameLayout m_mainView = null;
    protected GF2GLSurfaceView m_GLView = null;
    protected GF2CheatsButton m_cheatsButton=null;
    protected boolean m_GDPRValidated = false;


    // ****************************************************************************************
    // *** Private variables ******************************************************************
    // ****************************************************************************************
    private static String m_SaveDataPath = "";
    /**
     * Filled once in onCreate and never refreshed, so the memory getters report values from
     * startup rather than live figures.
     */
    private static ActivityManager.MemoryInfo minfo;
    /**
     * Names the SharedPreferences file used by the per-user preference methods. "Test" is used
     * until setCurrentUser replaces it.
     */
    private String m_CurrentUser = "Test";
    /**
     * Becomes true after the first sign-in callback, whether it failed or succeeded.
     * postStartSignOut and gameCircleIsInitialized read it.
     */
    private boolean m_GooglePlayInitialized = false;
    private AudioManager audio;

    // ****************************************************************************************
    // *** Native methods implemented by the shared lib ***************************************
    // ****************************************************************************************
    protected static native void nativeInitializeAndroid();
    private static native void nativeOnCreate(AssetManager assetManager);
    private static native void nativeSetPaths(String apkPath);


    protected static native void nativeOnGameCenterLoginFailed();
    protected static native void nativeOnGameCenterLoginSucceed();
    protected static native void nativeOnCloudLoad(byte []season);

    protected static native boolean nativeDispatchKeyEvent(int action, int keyCode);

    // ****************************************************************************************
    // *** Constructor*************************************************************************
    // ****************************************************************************************

    protected GF2Activity()
    {
        // Selects the games client for the base class's helper, which isSignedIn, getApiClient and
        // the sign-in calls below rely on.
        super(BaseGameActivity.CLIENT_GAMES);
    }

    // ****************************************************************************************
    // *** Activity lifecycle methods *********************************************************
    // ****************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before anything that calls a static helper, because they all go through this
        // reference.
        mainActivity = new WeakReference<>(this);

        // Caches the internal files directory so getSaveDataPath can answer without a Context.
        m_SaveDataPath = getApplicationContext().getFilesDir().getPath();
        // Stops the helper from connecting automatically at start, so sign-in happens only through
        // postStartSignIn.
        getGameHelper().setConnectOnStart(false);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        //Required before using native code
        assetManager = getAssets();
        // The comment above marks this as required before other native calls, so it runs before
        // the audio and sensor helpers are created.
        nativeOnCreate(assetManager);

        // Snapshot taken here and never refreshed. For example, availMem keeps the free memory of
        // this moment even after later allocations.
        minfo=new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(minfo);

        DisplayMetrics dimension = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dimension);

        accelerometer = new GF2Accelerometer(this);
        backgroundMusicPlayer = new GF2Music(this);
        soundPlayer = new GF2Sound(this);

        GF2Bitmap.setContext(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action= event.getAction();
        int keyCode= event.getKeyCode();
        // Native code sees every key event first; when it returns true, even the volume keys below
        // are consumed and the stream volume is left alone. A volume key changes the volume on its
        // down event only, so one press is one step.
        if (nativeDispatchKeyEvent(action, keyCode)){
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:{
                if (action == KeyEvent.ACTION_DOWN)
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:{
                if (action == KeyEvent.ACTION_DOWN)
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                return true;
            }
            default:
                // Returns false without calling super, so this method does not pass other keys on
                // to the window or its views.
                return false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);

        // Logs first, then hands the result to the base class unchanged.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // ****************************************************************************************
    // *** Static and instance helpers ********************************************************
    // ****************************************************************************************

    public static boolean isOnWifiConnection()
    {
        GF2Activity glActivity = GF2Activity.mainActivity.get();
        if (glActivity != null) {
            ConnectivityManager conn = (ConnectivityManager) glActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            // Returns true for Wi-Fi, mobile, mobile DUN and Ethernet alike. It returns false when
            // there is no active network or no live activity.
            if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE || netInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN || netInfo.getType()==ConnectivityManager.TYPE_ETHERNET)) {
                return true;
            }
        }
        return false;
    }

    public static String getCurrentLanguage() {
        Context context = GF2Activity.mainActivity.get();
        // Falls back to "en-US" when the activity is gone. Otherwise it returns the language_code
        // string resource, which follows the device locale.
        if (context == null )
            return "en-US";
        else
            return context.getString(R.string.language_code);
    }

    public void toggleCheatsButton(){
        if(this.m_cheatsButton!=null)
            this.m_cheatsButton.sendMessage(GF2CheatsButton.MSG_TOGGLE);
    }
    public static void showMessageBox(final String title, final String message) {
        // Posting to the UI thread lets native or background threads call this, since the dialog
        // must be built on the UI thread.
        mainActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mainActivity.get().showDialog(title,  message);
            }
        });
    }

    public static String getOBBDirectory() {
        return m_OBBDirectory;
    }

    public static String getOBBFilename() {
        return m_OBBFilename;
    }

    public static void tryOpenRatingPrompt() {
        final RateMeMaybe rateMeMaybe = new RateMeMaybe(mainActivity.get());
        // Creates the prompt for the current activity and shows it through forceShow.
        rateMeMaybe.forceShow();
    }

    public static void appsFlyerTrackEvent(String eventName, Map<String, Object> eventValues) {
        // Passes the activity as context together with the event name and values map, unchanged.
        AppsFlyerLib.getInstance().logEvent(GF2Activity.mainActivity.get(), eventName, eventValues);
    }

    public static boolean tryOpenGHOSApp() {
        GF2Activity glActivity = GF2Activity.mainActivity.get();

        // Returns false at once if no launchable app is installed under this package name.
        Intent launchIntent = glActivity.getPackageManager().getLaunchIntentForPackage("com.bradero.gca");
        if (launchIntent == null)
            return false;

        try {
            // Starts the other app in its own task instead of stacking it onto this one. Any
            // failure to start it is reported as false.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            glActivity.startActivity(launchIntent);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void updateBackendGDPRConsent(final String newGlobalId) {
        // The check runs on the caller's thread and the backend update runs later on the main
        // thread. Nothing is posted once the backend reports it is updated.
        if (!GDPRConsent.getInstance().backendIsUpdated())
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    GDPRConsent.getInstance().updateBackend(newGlobalId);
                }
            });
    }

    public static String getGameVersion() {
        // Yields "v6.6-127-android-googleplay", from the fixed arguments filling the %s, %d and %s
        // slots in order.
        return String.format("v%s-%d-android-%s", "6.6",
                127, "googleplay");
    }

    public static String getSaveDataPath() {
        return m_SaveDataPath;
    }

    /**
     * Returns 0 before onCreate has filled minfo.
     */
    public static long getAvailableMemory() {
        if (GF2Activity.minfo != null) {
            return GF2Activity.minfo.availMem;
        } else {
            return 0L;
        }
    }

    public static long getMemoryThreshold() {
        if (GF2Activity.minfo != null) {
            return GF2Activity.minfo.threshold;
        } else {
            return 0L;
        }
    }

    /**
     * Reports low memory when there is no snapshot yet, so callers lean toward the cautious choice
     * before onCreate.
     */
    public static boolean isLowOnMemory() {
        if (GF2Activity.minfo != null) {
            return GF2Activity.minfo.lowMemory;
        } else {
            return true;
        }
    }

    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    public static String getBuildVersionInc() { return Build.VERSION.INCREMENTAL; }

    public static int getBuildVersionSDK() { return Build.VERSION.SDK_INT; }

    public static String getBuildDevice() { return Build.DEVICE; }

    public static String getBuildModel() { return Build.MODEL; }

    public static String getBuildProduct() { return Build.PRODUCT; }

    /**
     * Open url in the default browser
     * @param url The url of the target page to open
     */
    public static void showBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        Context context = GF2Activity.mainActivity.get();
        // Does nothing if the activity is gone. Starting from an Activity context means no
        // new-task flag is needed.
        if (context != null)
            context.startActivity(i);
    }

    public static void enableAccelerometer()
    {
        // Records the request as well as applying it, so onResume knows to re-enable the sensor.
        accelerometerEnabled = true;
        accelerometer.enable();
    }

    public static void disableAccelerometer()
    {
        accelerometerEnabled = false;
        accelerometer.disable();
    }

    public static void preloadBackgroundMusic(String path)
    {
        // Empty paths are ignored. A null path throws here, since length() is called on it.
        if(path.length()>0)
        {
            Log.e(TAG,"preloadBackgroundMusic: " + path);
            backgroundMusicPlayer.preloadBackgroundMusic(path);
        }
    }

    public static void playBackgroundMusic(String path, boolean loop)
    {
        if(path.length()>0)
        {
            Log.v(TAG,"playBackgroundMusic: " + path);
            backgroundMusicPlayer.playBackgroundMusic(path, loop);
        }
    }

    public static void stopBackgroundMusic()
    {
        backgroundMusicPlayer.stopBackgroundMusic();
    }

    public static void pauseBackgroundMusic()
    {
        backgroundMusicPlayer.pauseBackgroundMusic();
    }

    public static void resumeBackgroundMusic()
    {
        backgroundMusicPlayer.resumeBackgroundMusic();
    }

    public static void rewindBackgroundMusic()
    {
        backgroundMusicPlayer.rewindBackgroundMusic();
    }

    public static boolean isBackgroundMusicPlaying()
    {
        return backgroundMusicPlayer.isBackgroundMusicPlaying();
    }

    public static float getBackgroundVolume()
    {
        return backgroundMusicPlayer.getBackgroundVolume();
    }

    public static void setBackgroundVolume(float volume)
    {
        backgroundMusicPlayer.setBackgroundVolume(volume);
    }

    public static void playHaptic(String type) {
        if (type.equals("light") || type.equals("medium") || type.equals("heavy")
            || type.equals("selection") || type.equals("warning") || type.equals("success")
            || type.equals("error")) {
            // every type currently uses the same feedback
        }
        // Whatever type string is passed, the result is the same keyboard-tap feedback, and only
        // once the GL view has been assigned.
        if (mainActivity.get().m_GLView != null)
            mainActivity.get().m_GLView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Passes straight to the sound helper. The returned id is what the stop, pause and resume
     * effect calls expect.
     */
    public static int playEffect(String path, int loop)
    {
        return soundPlayer.playEffect(path, loop);
    }

    public static void stopEffect(int soundID)
    {
        soundPlayer.stopEffect(soundID);
    }

    public static void pauseEffect(int soundID)
    {
        soundPlayer.pauseEffect(soundID);
    }

    public static void resumeEffect(int soundID)
    {
        soundPlayer.resumeEffect(soundID);
    }

    public static float getEffectsVolume()
    {
        return soundPlayer.getEffectsVolume();
    }

    public static void setEffectsVolume(float volume)
    {
        soundPlayer.setEffectsVolume(volume);
    }

    public static void preloadEffect(String path)
    {
        soundPlayer.preloadEffect(path);
    }

    public static void unloadEffect(String path)
    {
        soundPlayer.unloadEffect(path);
    }

    public static void stopAllEffects()
    {
        soundPlayer.stopAllEffects();
    }

    public static void pauseAllEffects()
    {
        soundPlayer.pauseAllEffects();
    }

    public static void resumeAllEffects()
    {
        soundPlayer.resumeAllEffects();
    }

    public static void end()
    {
        // Ends the music helper first, then the sound helper.
        backgroundMusicPlayer.end();
        soundPlayer.end();
    }

    public static String getGF2PackageName() {
        return packageName;
    }

    public static void terminateProcess() {
        // Kills this process immediately. No further lifecycle callbacks, such as onPause, run
        // after it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void rendererInitialized(GL10 gl) {};

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restores the sensor only if the game had enabled it before the pause.
        if (accelerometerEnabled)
            accelerometer.enable();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Turns the sensor off while paused but leaves accelerometerEnabled untouched, so onResume
        // can restore it.
        if (accelerometerEnabled)
            accelerometer.disable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    protected SharedPreferences getSharedPreferencesForCurrentUser()
    {
        // Each user name maps to its own private preferences file. Switching users leaves the
        // earlier file as it was.
        return getSharedPreferences(m_CurrentUser, MODE_PRIVATE);
    }

    protected SharedPreferences.Editor getSharedPreferencesEditor()
    {
        return getSharedPreferencesForCurrentUser().edit();
    }

    String getCurrentUser()
    {
        return m_CurrentUser;
    }

    void setCurrentUser(String user)
    {
        m_CurrentUser = user;
    }

    protected void setPackageName(String name){
        // Stores the name for getGF2PackageName, then gives native code the absolute internal
        // files directory.
        packageName = name;
        nativeSetPaths(getApplicationContext().getFilesDir().getAbsolutePath());
    }

    private void showDialog(String title, String msg) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
            .create().show();
    }

    @Override
    public void onSignInFailed() {
        // Native code hears of the failure before the flag is set. Either outcome marks sign-in as
        // attempted.
        nativeOnGameCenterLoginFailed();
        m_GooglePlayInitialized = true;
    }

    @Override
    public void onSignInSucceeded() {
        // The flag is set before native code is told, so a query made from inside the native
        // callback already sees it as true.
        m_GooglePlayInitialized = true;
        nativeOnGameCenterLoginSucceed();
    }

    public static void cloudLoadData()
    {
    }

    public static void cloudSaveData(byte[] season) {
    }

    public static void postStartSignIn() {
        final GF2Activity activity = GF2Activity.mainActivity.get();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the sign-in flow if the user is already signed in.
                if (!activity.isSignedIn()) {
                    activity.beginUserInitiatedSignIn();
                }
            }
        });
    }

    public static void postStartSignOut() {
        final GF2Activity activity = GF2Activity.mainActivity.get();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only signs out after at least one sign-in callback has arrived and the user is
                // still signed in.
                if (activity.isSignedIn() && activity.m_GooglePlayInitialized) {
                    activity.signOut();
                }
            }
        });
    }

    public static void updateAchievement(final String achievementId, final float progress)
    {
        final GF2Activity activity = GF2Activity.mainActivity.get();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports nothing short of completion. For example, progress 99.5 does nothing,
                // while 100 unlocks the achievement.
                if (activity.isSignedIn() && progress >= 100) {
                    Games.Achievements.unlock(activity.getApiClient(), achievementId);
                }
            }
        });
    }

    public static void showAchievementWindow()
    {
        final GF2Activity activity = GF2Activity.mainActivity.get();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isSignedIn()) {
                    // Opens the achievements screen only while signed in. The result comes back
                    // through onActivityResult with RC_UNUSED, where it is only logged.
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(activity.getApiClient()), RC_UNUSED);
                }
            }
        });
    }

    public static boolean gameCircleIsConnected() {
        // Reads the activity without a null check, so it relies on the activity being alive.
        return GF2Activity.mainActivity.get().isSignedIn();
    }

    public static boolean gameCircleIsInitialized() {
        return GF2Activity.mainActivity.get().m_GooglePlayInitialized;
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    private static long getAvailableSpaceInBytes() {
        return -1L;
    }
}
