/*
 * Hosts a native game engine inside an Android activity and gives it static entry points for
 * audio, accelerometer, in-app purchases, analytics, social login, Play Games sign-in, device and
 * memory queries, and a licensed expansion-file download. onCreate stores the activity in the weak
 * reference mainActivity and builds the static handler, and most static methods reach the instance
 * through mainActivity.get(), so onCreate must run before they are called. Background work (the
 * download task, billing queries, profile and avatar fetches) reports back by posting what-codes
 * to handler or through runOnUiThread. Results reach native code through the native* methods.
 * Dialog and ad messages end in the empty hooks showYesNoMessage and receivedActivityMessage.
 */
package org.bradero.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.bluegiraffegames.giraffesdk.GiraffeSDK;
import com.bluegiraffegames.giraffesdk.models.VoucherResponse;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bradero.hm3gp.R;
import com.google.android.gms.games.Games;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.bradero.util.IabHelper;
import org.bradero.util.IabResult;
import org.bradero.util.Inventory;
import org.bradero.util.Purchase;
import org.bradero.util.SkuDetails;
import org.json.JSONObject;

/**
 * Much of the state is static (handler, paths, players, memory snapshot, mainActivity), so each
 * onCreate overwrites what an earlier instance set up, and the static helpers always act on the
 * latest activity.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class GF2Activity extends BaseGameActivity {
    // Request code for the billing flow that InAppPurchaseBuy starts; onActivityResult hands every
    // result to mHelper, which picks out the flows it launched.
    static final int RC_REQUEST = 10001;
    // Public key used both by the IabHelper built in onCreate and by the LicenseChecker in
    // DownloadFile; onCreate reads it when building mHelper, so it must already hold the key at
    // that point.
    protected String base64EncodedPublicKey;
    // Called by mHelper when a flow started by InAppPurchaseBuy ends; a failure tells native code
    // with an empty id, a success reports the SKU, logs it to analytics and records it locally.
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                // The id is empty on failure, so native code only learns that a purchase failed,
                // not which SKU.
                nativePurchaseFailed("");
            } else {
                Log.d(TAG, "Purchase successful.");
                nativePurchaseSucceed(purchase.getSku());
                logPurchase(purchase);

                // Marks the SKU as owned in the preferences file named by m_CurrentUser; commit
                // writes synchronously before the listener returns.
                SharedPreferences.Editor editor = getSharedPreferencesEditor();
                editor.putBoolean(purchase.getSku(), true);
                editor.commit();
            }
        }
    };
    // One connection shared by getFileSize and DownloadFile: whichever runs first opens it from
    // the URL, and the other reuses it because it is no longer null.
    private URLConnection m_Connection = null;
    private CallbackManager m_FacebookCallbackManager;
    // Background task that first runs a licence check to obtain the expansion-file URL, then
    // streams that file to a .tmp file and renames it. It reports every stage to handler as
    // what-codes: connecting, started with the size in KB, complete, not-enough-space, or an error
    // string.
    public class DownloadFile extends AsyncTask<String, Integer, String> {

        public PowerManager.WakeLock wl = null;

        /**
         * Runs on the task's worker thread. The licence callback writes m_ObtainUrlState, and the
         * loop after checkAccess spins until that value turns positive; from then on the value
         * decides between failing early and downloading.
         */
        @SuppressLint("InlinedApi")
        @Override
        protected String doInBackground(String... url) {

            //Show the connecting dialog.
            {
                // The connecting dialog shows url[0] as a file name, shortened by the handler to
                // 15 characters plus "..." when longer than 16.
                Message msg = Message.obtain(handler, MESSAGE_CONNECTING_STARTED,
                        0, 0, url[0]);
                handler.sendMessage(msg);
            }

            // salt for the licence obfuscator (placeholder)
            byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            String query_string = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            final APKExpansionPolicy aep = new APKExpansionPolicy(GF2Activity.this, new AESObfuscator(SALT, getPackageName(), query_string));

            // Clears any stored policy data before the check, so the expansion URL read in allow
            // comes from the response to this check.
            aep.resetPolicy();

            LicenseChecker checker = new LicenseChecker(GF2Activity.this, aep, base64EncodedPublicKey);
            // Each of the three callbacks sets m_ObtainUrlState to a positive value, and that
            // value is what ends the wait below.
            checker.checkAccess(new LicenseCheckerCallback() {

                @Override
                public void allow(int reason) {
                    // Index 0 is the first expansion file the licence response lists; m_Url is
                    // then used to open m_Connection.
                    m_Url = aep.getExpansionURL(0);

                    // getFileSize opens m_Connection as a side effect, so the download below
                    // reuses that connection; the space comparison only runs when the
                    // available-space value is positive.
                    if(getAvailableSpaceInBytes() > 0 && getFileSize(m_Url) > getAvailableSpaceInBytes())
                    {
                        // State 2 makes the task post HANDLER_SHOW_NOT_ENOUGH_FREE_SPACE instead
                        // of downloading.
                        m_ObtainUrlState = 2;
                    }
                    else
                    {
                        m_ObtainUrlState = 1;
                    }
                }


                @Override
                public void dontAllow(int reason) {
                    // A LICENSED reason in dontAllow is still treated as success, giving the same
                    // state 1 as allow.
                    if(reason == Policy.LICENSED){
                        m_ObtainUrlState = 1;
                    }
                    else
                    {
                        // Offsets the reason so it can be recovered later: reason 5 gives 20005,
                        // shown as "code: 5".
                        m_ObtainUrlState = 20000 + reason;
                    }
                }


                @Override
                public void applicationError(int errorCode) {
                    // Offsets the error code far above the licence range: error 3 gives 1000003,
                    // shown as "App error code: 3".
                    m_ObtainUrlState = 1000000 + errorCode;
                }
            });

            // Wait for the licence check callback.
            while(m_ObtainUrlState <= 0);

            // State 1 is the only value that goes on to download; every larger value posts one
            // message and ends the task.
            if (m_ObtainUrlState > 1)
            {
                Message msg;

                if(m_ObtainUrlState == 2)
                {
                    msg = Message.obtain(handler, HANDLER_SHOW_NOT_ENOUGH_FREE_SPACE,
                            0, 0, null);
                }
                else
                {
                    String err;

                    // The 1000000 test must come first, because app-error values are also at least
                    // 20000 and would otherwise be reported as a refused URL.
                    if(m_ObtainUrlState >= 1000000)
                    {
                        err = getString(R.string.error_message_file_not_found) + " (App error code: " + (m_ObtainUrlState - 1000000) + ")";
                    }
                    else if(m_ObtainUrlState >= 20000)
                    {
                        err = getString(R.string.error_message_bad_url) + " (URL not allowed. code: " + (m_ObtainUrlState - 20000) + ")";
                    }
                    else
                    {
                        err = "(Unknown error. code: " + m_ObtainUrlState + ")";
                    }

                    // The file name is appended to every error text, so an error for
                    // m_DataFileName "data.obb" ends with File: "data.obb".
                    err += "\nFile: \"" + m_DataFileName + "\".";

                    msg = Message.obtain(handler, MESSAGE_ENCOUNTERED_ERROR,
                            0, 0, err);
                }

                handler.sendMessage(msg);
                return null;
            }

            try {
                boolean failedDownload = false;
                // Normally getFileSize has already opened the connection during allow; this opens
                // it only if that did not happen.
                if(m_Connection == null)
                {
                    URL connectionUrl = new URL(m_Url);
                    m_Connection = connectionUrl.openConnection();
                    m_Connection.setUseCaches(false);
                }

                // URLConnection returns -1 when the server sends no length; the division below
                // then yields 0, giving a progress bar with max 0.
                int lenghtOfFile = m_Connection.getContentLength();

                // Data goes to name + ".tmp" first, so the final file name only appears once every
                // byte has been written.
                String fileName = Helpers.generateSaveFileName(GF2Activity.this, m_DataFileName);
                File tmpFile = new File(fileName + ".tmp");


                //Send message to start download and show prograss dialog.
                {
                    // The size goes in arg1 as whole kilobytes, matching the units of
                    // publishProgress: 5,242,880 bytes gives 5120.
                    int len = lenghtOfFile/1024;
                    Message msg = Message.obtain(handler, MESSAGE_DOWNLOAD_STARTED,
                            len, 0, m_DataFileName);
                    handler.sendMessage(msg);
                }

                // Reads through a new stream opened from the connection's URL, not through
                // m_Connection's own input stream.
                InputStream input = new BufferedInputStream(m_Connection.getURL().openStream());

                // Creates the save directory, which must exist before the FileOutputStream below
                // can create the .tmp file.
                File path = new File(externalFilesDir);
                path.mkdirs();

                OutputStream output = new FileOutputStream(tmpFile);

                // A 1 KB buffer; read may return fewer bytes, so total counts the bytes actually
                // read.
                byte data[] = new byte[1024];

                long total = 0;
                int count;

                try {
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        // Progress is whole kilobytes read so far: after 2,500 bytes it reports 2,
                        // so the bar only moves on each full KB.
                        publishProgress((int) (total / 1024));

                        output.write(data, 0, count);

                        Thread.sleep(1); //Just make the prograss animate a little better to fit extreme case.
                    }
                }
                catch (Exception e) {
                    // A failure inside the loop only sets the flag, so the streams below are still
                    // flushed and closed before the error is reported.
                    Log.e("%s", e.toString());
                    failedDownload = true;
                }

                output.flush();
                output.close();
                input.close();

                if(!failedDownload)
                {
                    // Only a loop that ran to end of stream renames the .tmp file; after a failure
                    // the partial data stays under the .tmp name.
                    tmpFile.renameTo(new File(fileName));

                    //Send message to hide the prograss dialog.
                    Message msg = Message.obtain(handler, MESSAGE_DOWNLOAD_COMPLETE);
                    handler.sendMessage(msg);
                }
                else
                {
                    // A failure while streaming is reported with the bad-URL text, the same text
                    // as a malformed URL.
                    String err = getString(R.string.error_message_bad_url);

                    Message msg = Message.obtain(handler, MESSAGE_ENCOUNTERED_ERROR,
                            0, 0, err);
                    handler.sendMessage(msg);
                }
            } catch (MalformedURLException mue) {
                // Each catch picks an error text by exception type, and the handler shows it in a
                // dialog with a quit button.
                String err = getString(R.string.error_message_bad_url);

                Message msg = Message.obtain(handler, MESSAGE_ENCOUNTERED_ERROR,
                        0, 0, err);
                handler.sendMessage(msg);
            } catch (FileNotFoundException mfnf) {
                String err = getString(R.string.error_message_file_not_found);

                Message msg = Message.obtain(handler, MESSAGE_ENCOUNTERED_ERROR,
                        0, 0, err);
                handler.sendMessage(msg);
            }catch (Exception e) {
                String err = getString(R.string.error_message_general);

                Message msg = Message.obtain(handler, MESSAGE_ENCOUNTERED_ERROR,
                        0, 0, err);
                handler.sendMessage(msg);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
                // Nothing is prepared here; the dialogs are created when the handler receives the
                // connecting and started messages.
                super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread and updates whatever dialog progressDialog holds at that
            // moment, normally the horizontal one made for MESSAGE_DOWNLOAD_STARTED.
            progressDialog.setProgress(progress[0]);

        }
    }
    // Name of the expansion file: DownloadFile turns it into the save path, and it appears in
    // progress and error texts and through getDataFileName.
    public static String m_DataFileName = "";
    private ArrayList<LinearLayout> m_Views = new ArrayList<LinearLayout>();
    private float m_Density = 0;
    // Also the name of the SharedPreferences file, so purchase flags are stored per user, under
    // "Test" until setCurrentUser changes it.
    private String m_CurrentUser = "Test";
    // Set once a Play Games sign-in attempt finishes either way; signing out requires it.
    private boolean m_GooglePlayInitialized = false;
    // Filled from the licence response in allow; stays null when the check fails.
    protected String m_Url = null;

    protected Integer m_ObtainUrlState = 0;// <= 0 = pending, 1 = ok, 2 = not enough space, >= 20000 = not allowed, >= 1000000 = app error.

    // Weak, so holding it does not keep a finished activity alive; get() returns null once the
    // activity is collected.
    public static WeakReference<GF2Activity> mainActivity;

    public static final int PLAYHAVEN_REQUEST_CODE = 6001;

    /////////////////////////
    // Games Window
    public static final int RC_RESOLVE = 5000;
    // Request code for the achievements window; no result handling matches it.
    public static final int RC_UNUSED = 5001;

    // The app's internal files directory, captured in onCreate.
    private static String m_SaveDataPath = "";

    /////////////////////////
    // Internal
    private static String externalFilesDir;
    private static String packageName;
    private static AssetManager assetManager;

    private AudioManager audio;

    public static String TAG = "GF2Activity";

    // What-codes understood by handler. MESSAGE_UPDATE_PROGRESS_BAR and
    // MESSAGE_UPDATE_NO_CONNECTION reach it but do nothing, since progress goes through
    // onProgressUpdate.
    public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
    public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
    public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
    public static final int MESSAGE_UPDATE_NO_CONNECTION = 1003;
    public static final int MESSAGE_DOWNLOAD_CANCELED = 1004;
    public static final int MESSAGE_CONNECTING_STARTED = 1005;
    public static final int MESSAGE_ENCOUNTERED_ERROR = 1006;
    public static final int HANDLER_SHOW_DIALOG = 1007;
    public static final int HANDLER_SHOW_NO_CONNECTION = 1008;
    public static final int HANDLER_SHOW_NO_WIFI = 1009;
    public static final int HANDLER_SHOW_NOT_ENOUGH_FREE_SPACE = 1010;
    public static final int HANDLER_SHOW_NOT_MOUNTED = 1011;
    public static final int HANDLER_SHOW_NO_CONNECTION_ADS = 1012;

    public static final int MESSAGE_PrepareGame = 3001;
    public static final int MESSAGE_SHOW_INTERSTITIAL = 8000;
    public static final int MESSAGE_SHOW_REWARDEDAD = 8001;
    public static final int MESSAGE_TOGGLE_CHEATS = 7000;

    // Called by the handler with one of the HANDLER_SHOW_* codes; empty here, so a subclass has to
    // override it for those messages to show anything.
    protected void showYesNoMessage(int msgID)
    {}

    // Called by the handler for the ad and cheat codes and by the voucher callback; empty here, so
    // such messages have no effect unless overridden.
    protected void receivedActivityMessage(int msgID)
    {}

    // Becomes true in ndkGameInitialized; until then handlePushMessages keeps mPushMessages
    // queued.
    private boolean m_NdkGameInitialized = false;
    protected GF2GLSurfaceView mGLView = null;
    // Pending push key/value pairs; handlePushMessages sends them to native code once and then
    // sets this to null.
    public Map<String, String> mPushMessages = null;
    // Built in onCreate on the thread that runs it, so all messages posted from worker threads are
    // handled on that thread.
    public static Handler handler;

    // At most one dialog is tracked: each handler case that creates one first calls
    // dismissCurrentProgressDialog.
    protected ProgressDialog progressDialog = null;

    // Set when the handler sees MESSAGE_DOWNLOAD_COMPLETE.
    public boolean downloadingDone = false;

    private static GF2Accelerometer accelerometer;
    private static boolean accelerometerEnabled = false;
    private static GF2Music backgroundMusicPlayer;
    private static GF2Sound soundPlayer;
    // Filled once in onCreate; the memory getters return this snapshot, not live values.
    private static ActivityManager.MemoryInfo minfo;

    // Read by appsFlyerInitiatedCheckout, which needs it set before any purchase is started.
    public static Inventory mInventory;

    protected IabHelper mHelper;
    // Reset to false by inAppPurchaseRefreshInventory before purchaseRefreshInventory runs.
    protected boolean mQueryInventorySuccessful = false;

    // CLIENT_GAMES asks the base class for a Games API client, which the Play Games helpers below
    // use through getApiClient.
    protected GF2Activity() {
        super(BaseGameActivity.CLIENT_GAMES);
    }

    private static native void nativeOnCreate(AssetManager nativeAssetManager);

    private static native void nativeSetPaths(String apkPath);

    protected static native void nativeInitializeAndroid();

    protected static native boolean nativeDispatchKeyEvent(int action, int keyCode);

    protected static native void nativeOnCloudLoad(byte[] data);

    protected static native void nativePurchaseSucceed(String id);

    protected static native void nativePurchaseFailed(String id);

    protected static native void nativeAddBoughtPurchase(String id);

    protected static native void nativePurchasePriceAdded(String id, String price);

    protected static native void nativePurchasesRestored();

    protected static native void nativePurchaseInitialized();

    protected static native void nativeOnGameCenterLoginSucceed();

    protected static native void nativeOnGameCenterLoginFailed();

    // true comes from a cancelled login; false comes from a login error or a profile request that
    // returned no data.
    protected static native void nativeOnFacebookLoginFailed(Boolean cancelled);

    protected static native void nativeOnFacebookLoginSuccess(String accessToken);

    // Receives the saved avatar path, or an empty string when the download or save failed.
    protected static native void nativeOnFacebookAvatarDownloaded(String avatarFileName);

    protected static native void nativeOnFacebookDataCollected(String fid, String name, String firstName, String lastName, String email, String accessToken);

    protected static native void nativeOnSwrvePayload(String payload);

    protected static native void nativeOnDisplayCheats();

    protected static native void nativeOnInterstitialAdReceive();

    protected static native void nativeOnInterstitialAdClose(boolean reward);

    protected static native void nativeOnInterstitialAdOpen();

    protected static native void nativeOnInterstitialAdLeaveApplication();

    protected static native void nativeOnInterstitialAdFail();

    protected static native void nativeSendPushMessage(String key, String value);

    protected static native void nativeOnFirebaseAddDefault(String key, String value);

    protected static native void nativeOnFirebaseResetDefaults();

    // Order matters here: mainActivity and the paths come first because later steps and the static
    // helpers read them, and handler is built last, so no message can be handled before that line
    // runs.
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        mainActivity = new WeakReference<GF2Activity>(this);

        m_SaveDataPath = this.getApplicationContext().getFilesDir().getPath();

        // With connect-on-start off, Play Games only signs in when postStartSignIn calls
        // beginUserInitiatedSignIn.
        getGameHelper().setConnectOnStart(false);

        // Set the hardware buttons to control the music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        Log.d(TAG, "Creating IAB helper.");
        // Built with base64EncodedPublicKey as it stands at this moment; debug logging is always
        // on.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        externalFilesDir = Helpers.getSaveFilePath(this);

        assetManager = this.getAssets();
        // The asset manager is kept in a static field as well as handed to native code.
        nativeOnCreate(assetManager);

        // Memory figures are read once here; getAvailableMemory, getMemoryThreshold and
        // isLowOnMemory return this snapshot for the rest of the process.
        minfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(minfo);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The audio and sensor helpers are static, so the static play, effect and accelerometer
        // methods fail if called before this point.
        accelerometer = new GF2Accelerometer(this);
        backgroundMusicPlayer = new GF2Music(this);
        soundPlayer = new GF2Sound(this);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        GF2Bitmap.setContext(this);

        // GiraffeSDK claim voucher
        final Intent intent = getIntent();
        final Uri data = intent.getData();

        // Only a launch intent whose data URI has a "code" query parameter triggers a voucher
        // claim; other launches skip this block.
        if((data != null)&&(data.getQueryParameter("code") != null)) {
            Log.i(TAG, "Action "+intent.getAction());
            Log.i(TAG, "Receiving deeplink " + data.toString());
            String code = data.getQueryParameter("code");
            Log.i(TAG, "Code: "+code);

            GiraffeSDK.getInstance(this).claimVoucherCode(code, new GiraffeSDK.onVoucherCallback() {
                @Override
                public void onCompleted(VoucherResponse response) {
                    Log.i(TAG, "Voucher payload: "+response.payload);
                    Log.i(TAG, "Voucher error: "+response.error);
                    Log.i(TAG, "Voucher key: "+response.key);
                    // Only the payload "cheats" has an effect; any other payload, and the failure
                    // callback, do nothing beyond logging.
                    if((response != null) && (response.payload != null) && response.payload.equals("cheats"))
                    {
                        // The toast shows first, and the cheat toggle follows 3000 ms later.
                        displayMessage("You've unlocked the cheats menu");
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                receivedActivityMessage(MESSAGE_TOGGLE_CHEATS);
                            }
                        }, 3000);
                    }
                }

                @Override
                public void onFailed(VoucherResponse response) {

                }
            });
        }

        // Handles messages posted from the download and native threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Dispatch on msg.what; codes not listed here are ignored.
                switch (msg.what) {
                    case MESSAGE_DOWNLOAD_STARTED:
                        // arg1 holds the size in KB and obj the file name; a message without a
                        // String obj is ignored.
                        if ( (msg.obj != null) && (msg.obj instanceof String) ) {
                            int fileSize = msg.arg1; //value is kilobytes.
                            String fileName = (String) msg.obj;

                            String title = getString(R.string.progress_dialog_title_downloading);
                            String message = getString(R.string.progress_dialog_message_prefix_downloading) + " " + fileName;

                            // Replaces the connecting spinner with a horizontal bar whose max is
                            // the size in KB, matching the KB counts from onProgressUpdate.
                            dismissCurrentProgressDialog();

                            progressDialog = new ProgressDialog(GF2Activity.this);
                            progressDialog.setTitle(title);
                            progressDialog.setMessage(message);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setProgress(0);
                            progressDialog.setMax(fileSize);
                            progressDialog.setCancelable(false);

                            // The cancel button opens a confirmation rather than stopping the
                            // download; the task keeps running while it is shown.
                            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // One listener serves both buttons: yes kills the process, no
                                    // closes the confirmation.
                                    android.content.DialogInterface.OnClickListener yesAction = new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    terminateProcess();
                                                    break;

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    dialog.dismiss();
                                                    // Shows the progress dialog again, since the click
                                                    // on its neutral button closed it.
                                                    progressDialog.show();
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(GF2Activity.this);
                                    builder.setMessage(getString(R.string.text_are_you_sure)).setPositiveButton(getString(R.string.text_yes), yesAction)
                                            .setNegativeButton(getString(R.string.text_no), yesAction);
                                    builder.show();

                                }
                            });


                            // The handler already runs on the UI thread, so this shows the dialog
                            // at once.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                }
                            });
                        }
                        break;
                    case MESSAGE_UPDATE_PROGRESS_BAR:
                        break;
                    case MESSAGE_DOWNLOAD_COMPLETE:
                        // Closes the progress dialog, makes the GL view redraw and records that
                        // the download is done.
                        dismissCurrentProgressDialog();

                        // Force the surface view to reset.
                        GF2GLSurfaceView.mainView.invalidate();

                        downloadingDone = true;
                        break;
                    case MESSAGE_UPDATE_NO_CONNECTION:
                        break;
                    // Reuses the current dialog instead of creating one, so progressDialog must
                    // not be null when this arrives.
                    case MESSAGE_DOWNLOAD_CANCELED:
                        displayMessage(getString(R.string.user_message_download_canceled));
                        progressDialog.setTitle(getString(R.string.text_canceled));
                        progressDialog.setMessage(getString(R.string.user_message_download_canceled));
                        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.text_quit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                terminateProcess();
                            }
                        });
                        break;
                    case MESSAGE_CONNECTING_STARTED:
                        if ( (msg.obj != null) && (msg.obj instanceof String) ) {
                            String fName = (String) msg.obj;
                            // Names longer than 16 characters become 15 characters plus "...": a
                            // 20-character name ends up 18 long; a 16-character name is kept as
                            // is.
                            if(fName.length()>16)
                                fName = fName.substring(0,15) + "...";

                            String title = getString(R.string.progress_dialog_title_connecting);
                            String message = getString(R.string.progress_dialog_message_prefix_connecting) + " " + fName;

                            dismissCurrentProgressDialog();

                            progressDialog = new ProgressDialog(GF2Activity.this);
                            progressDialog.setTitle(title);
                            progressDialog.setMessage(message);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(false);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                }
                            });
                        }
                        break;
                    case MESSAGE_ENCOUNTERED_ERROR:

                        if ( (msg.obj != null) && (msg.obj instanceof String) ) {
                            String errorMessage = (String) msg.obj;
                            displayMessage(errorMessage);

                            // A button set on a dialog that is already showing never appears, so
                            // the error gets a new dialog with its quit button.
                            dismissCurrentProgressDialog();
                            progressDialog = new ProgressDialog(GF2Activity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setTitle(getString(R.string.text_error));
                            progressDialog.setMessage(errorMessage);
                            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.text_quit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    terminateProcess();
                                }
                            });
                            progressDialog.show();
                        }

                        break;
                    // Posted by rendererInitialized so that PrepareGame runs on the handler's
                    // thread.
                    case MESSAGE_PrepareGame:
                        PrepareGame();
                        break;
                    case HANDLER_SHOW_DIALOG:
                        // obj must be a DialogMessage; its title and message go to a dialog with a
                        // single Ok button.
                        showDialog(((DialogMessage)msg.obj).title, ((DialogMessage)msg.obj).message);
                        break;
                    case HANDLER_SHOW_NO_CONNECTION:
                        // The four HANDLER_SHOW_* cases only forward their own code to
                        // showYesNoMessage.
                        showYesNoMessage(HANDLER_SHOW_NO_CONNECTION);
                        break;
                    case HANDLER_SHOW_NO_WIFI:
                        showYesNoMessage(HANDLER_SHOW_NO_WIFI);
                        break;
                    case HANDLER_SHOW_NOT_ENOUGH_FREE_SPACE:
                        showYesNoMessage(HANDLER_SHOW_NOT_ENOUGH_FREE_SPACE);
                        break;
                    case HANDLER_SHOW_NOT_MOUNTED:
                        showYesNoMessage(HANDLER_SHOW_NOT_MOUNTED);
                        break;
                    case MESSAGE_SHOW_INTERSTITIAL:
                        // The ad and cheat codes are forwarded unchanged to
                        // receivedActivityMessage.
                        receivedActivityMessage(MESSAGE_SHOW_INTERSTITIAL);
                        break;
                    case MESSAGE_SHOW_REWARDEDAD:
                        receivedActivityMessage(MESSAGE_SHOW_REWARDEDAD);
                        break;
                    case MESSAGE_TOGGLE_CHEATS:
                        receivedActivityMessage(MESSAGE_TOGGLE_CHEATS);
                        break;
                }

            }
        };

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Shows the rating prompt unconditionally through forceShow and always returns false.
    public static boolean showRatingFlowIfConditionsAreMet()
    {
        Log.w("RATING", "showRatingFlowIfConditionsAreMet");
        new RateMeMaybe(mainActivity.get()).forceShow();
        return false;
    }

    public static void displayInterstitial(String placement)
    {
        // Matches by substring, interstitial first: a placement containing both markers posts only
        // the interstitial message, and a placement with neither posts nothing.
        if(placement.indexOf("admob_interstitial") >= 0)
        {
            Message msg = Message.obtain(handler, MESSAGE_SHOW_INTERSTITIAL);
            handler.sendMessage(msg);
        }
        else if(placement.indexOf("admob_reward") >= 0)
        {
            Message msg = Message.obtain(handler, MESSAGE_SHOW_REWARDEDAD);
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Native code sees every key event first; returning true from it stops the Java handling
        // below.
        if(nativeDispatchKeyEvent(event.getAction(), keyCode))
            return true;

        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // Volume keys are consumed on both down and up, but the volume only changes on the
            // down event, so one press moves one step.
            if(event.getAction() == KeyEvent.ACTION_DOWN)
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }

        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if(event.getAction() == KeyEvent.ACTION_DOWN)
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        }

        // Other keys return false without going through super.dispatchKeyEvent.
        return false;
    }

    @SuppressLint("NewApi")
    private static long getAvailableSpaceInBytes() {

        return -1L;
    }

    protected void rendererInitialized(GL10 gl) {

        // Moves the work onto the handler's thread, whatever thread calls this method.
        Message msg = Message.obtain(handler, MESSAGE_PrepareGame);
        handler.sendMessage(msg);
    }

    protected void PrepareGame()
    {
        // Registers a listener that only logs the outcome of purchase validations started in
        // logPurchase.
        AppsFlyerLib.getInstance().registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {
            public void onValidateInApp() {
                Log.d("AppsFlyer_4.8.4", "onValidateInApp success");
            }
            public void onValidateInAppFailure(String error) {
                Log.d("AppsFlyer_4.8.4", "onValidateInAppFailure called " + error);
            }
        });
    }

    // Called once the native game is ready; the flag must be set before handlePushMessages, which
    // otherwise keeps the queue.
    protected void ndkGameInitialized()
    {
        // This is a signal for us to init the game.
        m_NdkGameInitialized = true;

        initFacebookSDK();
        logSignificantEvent("game_launch");
        handlePushMessages();
    }

    protected void ndkBeforeGameInitialized()
    {
    }

    public void handlePushMessages()
    {
        // Before native initialisation the messages stay queued; ndkGameInitialized calls this
        // again to deliver them.
        if(m_NdkGameInitialized)
        {
            if(mPushMessages != null)
            {
                for (Map.Entry<String, String> entry : mPushMessages.entrySet())
                {
                    System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    nativeSendPushMessage(entry.getKey(), entry.getValue());
                }

                // Clearing the map means each queued message is delivered once.
                mPushMessages = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult("+requestCode + "," + resultCode + "," + intent);

        // The Facebook callback manager sees every result first; that does not stop mHelper and
        // the base class from seeing it too.
        if (this.m_FacebookCallbackManager != null)
            this.m_FacebookCallbackManager.onActivityResult(requestCode, resultCode, intent);

        // Results that mHelper does not claim, including Games sign-in results, go on to the base
        // activity.
        if (!mHelper.handleActivityResult(requestCode, resultCode, intent)) {
            // not handled by in-app billing, so pass it on
            super.onActivityResult(requestCode, resultCode, intent);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // Returns the content length of url, -1 when the server gives none, or 0 after posting an
    // error message when the connection fails. The connection stays in m_Connection, and the
    // download reuses it.
    public long getFileSize(String url)
    {
        long fileSize = 0;

        try {
            // When m_Connection is already open, the url argument is ignored and the earlier
            // connection's length is returned.
            if (m_Connection == null)
            {
                URL connectionUrl = new URL(url);
                m_Connection = connectionUrl.openConnection();
                m_Connection.setUseCaches(false);
            }

            fileSize = m_Connection.getContentLength();
        }catch (Exception e) {
            String err = getString(R.string.error_message_general);

            Message msg = Message.obtain(handler, MESSAGE_ENCOUNTERED_ERROR,
                    0, 0, err);
            handler.sendMessage(msg);

            fileSize = 0;
        }

        return fileSize;
    }

    // Returns "-" when no activity is alive or the package lookup fails.
    public static String getGameVersion()
    {
        GF2Activity activity = mainActivity.get();
        String versionName = "-";

        if (activity != null) {
            try {
                versionName = mainActivity.get().getPackageManager().getPackageInfo(mainActivity.get().getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.d("NameNotFoundException", "versionCode");
            }
        }
        return versionName;
    }

    // Hides, dismisses and forgets the current dialog; does nothing when none is tracked.
    public void dismissCurrentProgressDialog()
    {
        if(progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void displayMessage(String message)
    {
        // A null message shows nothing; the toast uses mainActivity's context rather than this
        // instance.
        if(message != null)
            Toast.makeText(mainActivity.get(), message, Toast.LENGTH_SHORT).show();
    }

    // Despite the name, returns true for Wi-Fi, mobile, mobile DUN and Ethernet networks alike; it
    // is false only with no activity, no active network or another type.
    public static boolean isOnWifiConnection()
    {
        GF2Activity activity = mainActivity.get();

        if (activity != null) {
            ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

            if(activeNetwork != null) {
                if( (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ||
                        (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) ||
                        (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE_DUN) ||
                        (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static void logSignificantEvent(String event_id) {
    }


    // Uses the language_code string resource, which follows the device locale, and falls back to
    // "en-US" when no activity is alive.
    public static String getCurrentLanguage() {
        Context context = mainActivity.get();
        String ret = "en-US";
        if(context != null)
            ret = context.getString(R.string.language_code);
        return ret;
    }

    public static String getExternalFilesDir() {
        return externalFilesDir;
    }

    public static String getDataFileName() {
        return m_DataFileName;
    }

    public static String getSaveDataPath() {
        return m_SaveDataPath;
    }

    // Returns the same directory as getExternalFilesDir.
    public static String getUsedObbDir() {
        return externalFilesDir;
    }

    public static void playHavenPlacement(String placementId)
    {
    }

    /////////////////////////
    //  Analytics
    public static void trackEvent_addString(String key,String value)
    {
        // The trackEvent_add* helpers collect key/value pairs in mEventBundle for the next
        // trackEvent call; adding a key that is already there replaces its value, and with no live
        // activity the value is dropped.
        GF2Activity activity = mainActivity.get();
        if(activity != null) {
            if(activity.mEventBundle == null)
                activity.mEventBundle = new Bundle();

            activity.mEventBundle.putString(key,value);
        }
    }

    public static void trackEvent_addNumber(String key,double value)
    {
        GF2Activity activity = mainActivity.get();
        if(activity != null) {
            if(activity.mEventBundle == null)
                activity.mEventBundle = new Bundle();

            activity.mEventBundle.putDouble(key,value);
        }
    }

    public static void trackEvent_addNumber(String key,int value)
    {
        GF2Activity activity = mainActivity.get();
        if(activity != null) {
            if(activity.mEventBundle == null)
                activity.mEventBundle = new Bundle();

            activity.mEventBundle.putInt(key,value);
        }
    }

    public static void trackEvent_addBool(String key,boolean value)
    {
        GF2Activity activity = mainActivity.get();
        if(activity != null) {
            if(activity.mEventBundle == null)
                activity.mEventBundle = new Bundle();

            activity.mEventBundle.putBoolean(key,value);
        }
    }

    // Pending event parameters, created on first add and set back to null by trackEvent.
    protected Bundle mEventBundle = null;
    // Sends the collected parameters with the event name to the target picked by targetString:
    // "appsflyer" or "giraffe" send, "all" and "flurry" only copy the values into a local map. Any
    // other target sends nothing.
    public static void trackEvent(String name,String targetString)
    {
        GF2Activity activity = mainActivity.get();
        if(activity != null) {

            if(targetString.equals("all") || targetString.equals("flurry")) {

                Map<String, String> params = new HashMap<String, String>();
                if(activity.mEventBundle != null) {
                    Set<String> keys = activity.mEventBundle.keySet();
                    for (String key : keys) {
                        params.put(key, activity.mEventBundle.get(key).toString());

                    }
                }
            }
            else if(targetString.equals("appsflyer")) {
                Map<String, Object> eventValue = new HashMap<String, Object>();

                if(activity.mEventBundle != null) {
                    Set<String> keys = activity.mEventBundle.keySet();
                    for (String key : keys) {
                        // Each value is stored as its toString form, so a double 2.5 is sent as
                        // "2.5".
                        eventValue.put(key,activity.mEventBundle.get(key).toString());
                    }
                }

                AppsFlyerLib.getInstance().trackEvent(mainActivity.get(), name, eventValue);
            }
            else if(targetString.equals("giraffe")) {
                JsonObject eventValue = new JsonObject();
                if(activity.mEventBundle != null) {
                Set<String> keys = activity.mEventBundle.keySet();
                for (String key : keys) {
                        try {
                            // Bundle.getString returns null for values added with the number or
                            // bool helpers, so only string parameters carry a value here.
                            eventValue.addProperty(key, activity.mEventBundle.getString(key));
                        }catch(JsonParseException jpe)
                        {
                            Log.e(TAG,"unable to save event for giraffeSDK for title: "+name+" and error: "+jpe.toString());
                        }
                    }
                }
                GiraffeSDK.getInstance(activity).trackEvent(name, eventValue);
            }

            // Cleared for every target string, including unmatched ones, so each event starts with
            // an empty set of parameters.
            activity.mEventBundle = null;
        }
    }

    public static void cloudSaveData(final byte[] data)
    {
    }

    public static void cloudLoadData()
    {
    }


    /////////////////////////
    //  Get from system.
    public static int getAndroidVersion() {
        return 14;
    }

    public static boolean canShowMessageCenter() {
        return false;
    }

    public static boolean interstitialPresent() {
        return false;
    }

    public static boolean showMessageCenter() {
        return false;
    }

    public static void showMessageBox(String title, String text)
    {
    }

    public static void registerPushNotification()
    {
    }

    public static void facebookGameRequest(String title, String message)
    {
        Log.v("facebookGameRequest",message);
    }

    public void trackOmniataEvent(String descriptor, String value)
    {
    }

    public static void trackOneSignalEvent(String descriptor, String value)
    {}

    public static void appsFlyerLogPurchase(String sku)
    {}

    // Sends the checkout event only when mInventory has details for the SKU; the event carries
    // just the SKU as af_content_id.
    public static void appsFlyerInitiatedCheckout(String sku) {
        Log.w(TAG,"AppsFlyer:: initiate purchase: " + sku);

        if(mInventory.hasDetails(sku))
        {
            SkuDetails skuDetails = mInventory.getSkuDetails(sku);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_content_id", skuDetails.getSku());
            AppsFlyerLib.getInstance().trackEvent(mainActivity.get(), "af_initiated_checkout", eventValue);
        }
    }

    // Looks up the price of the purchased SKU with an async inventory query, then sends the
    // purchase to AppsFlyer validation and to the Giraffe tracker. Nothing is sent when the query
    // has no details for the SKU.
    public void logPurchase(Purchase purchase)
    {
        // Log the purchase
        final String purchaseName = purchase.getSku();

        Log.w(TAG,"logPurchase:: purchase event: " + purchaseName);

        final List<String> additionalSkuList = new ArrayList<String>();
        final ArrayList<String> moreSkusDetails = new ArrayList<String>();

        additionalSkuList.add(purchaseName);

        try {
            // Goes through mainActivity's helper, not this instance's mHelper; the first argument
            // asks the query to also fetch SKU details, which the price lookup needs.
            mainActivity.get().mHelper.queryInventoryAsync(true, additionalSkuList, moreSkusDetails,
                    new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if(inv != null && inv.hasDetails(purchase.getSku()))
                            {
                                try {
                                    SkuDetails skuDetails = inv.getSkuDetails(purchaseName);
                                    // The price comes in micros: 1990000 divided by 1000000 gives
                                    // 1.99. Division by a power of ten always ends, so divide
                                    // without a rounding mode cannot throw here.
                                    BigDecimal microPrice = new BigDecimal(skuDetails.getPriceAmountMicros());
                                    BigDecimal normalPrice = microPrice.divide(new BigDecimal(1000000));
                                    String currency = skuDetails.getPriceCurrencyCode();

                                    // The original purchase JSON and its signature go with the
                                    // public key, so AppsFlyer can check the purchase before
                                    // tracking it.
                                    AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(getApplicationContext(), base64EncodedPublicKey, purchase.getSignature(), purchase.getOriginalJson(),
                                            normalPrice.toString(), currency, null);

                                    JsonObject giraffeEventJson = new JsonObject();
                                    giraffeEventJson.addProperty("price", normalPrice.toString());
                                    giraffeEventJson.addProperty("contentType", skuDetails.getType());
                                    giraffeEventJson.addProperty("contentId", skuDetails.getSku());
                                    giraffeEventJson.addProperty("currency", currency);


                                    GiraffeSDK.getInstance(getApplicationContext()).trackEvent("purchase", giraffeEventJson);
                                }
                                catch(Exception ex)
                                {
                                    Log.e(TAG,"Unable to save purchase information: "+ex.toString());
                                }
                            }
                        }
                    });
        }catch(IabHelper.IabAsyncInProgressException ex){
            // When another billing operation is running, the query is not started and this
            // purchase is never logged.
            ex.printStackTrace();
        }
    }

    public static void flurryTrackEvent(String name, String params)
    {
    }

    public static void firebaseInit()
    {
    }

    public static void firebaseRemoteConfigFetch()
    {
    }

    public static void firebaseInitRemoteConfig()
    {
    }

    public static long getAvailableStorageSpace()
    {
        return 100;
    }


    public static String getDisplayCampaign()
    {
        return "";
    }

    public static long getMemoryThreshold() {
        long threshold = 0;

        // Returns 0 when onCreate has not taken the snapshot yet.
        if(minfo != null)
            threshold = minfo.threshold;

        return threshold;
    }

    public static long getAvailableMemory()
    {
        long availableMemory = 0;

        if(minfo != null)
            availableMemory = minfo.availMem;

        return availableMemory;
    }

    public static boolean isLowOnMemory()
    {
        boolean isLow = true;

        // Defaults to true, so with no snapshot the caller is told memory is low.
        if(minfo != null)
            isLow =  (minfo.lowMemory);

        return isLow;
    }

    public static String getOsVersion()
    {
        // The JVM's os.version property, not the Android release name.
        return System.getProperty("os.version");
    }
    public static String getBuildVersionInc()
    {
        return Build.VERSION.INCREMENTAL;
    }
    public static int getBuildVersionSDK()
    {
        return Build.VERSION.SDK_INT;
    }
    public static String getBuildDevice()
    {
        return Build.DEVICE;
    }
    public static String getBuildModel()
    {
        return Build.MODEL;
    }
    public static String getBuildProduct()
    {
        return Build.PRODUCT;
    }

    public static void showBrowser(String url) {
        // The intent is built in any case but started only when an activity is alive.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        Context activity = mainActivity.get();
        if(activity != null)
            activity.startActivity(i);
    }

    /////////////////////////
    //  Swrve

    public static void swrveLogEvent(String name, String value)
    {

    }
    public static void swrveUpdateUser(String key, String value)
    {

    }

    // Idempotent: the SDK is set up and the login callback registered only while no callback
    // manager exists, so the helpers below can call it before each use.
    public void initFacebookSDK()
    {
        if (m_FacebookCallbackManager == null) {
            FacebookSdk.sdkInitialize(getApplicationContext());

            m_FacebookCallbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(m_FacebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "Facebook login result: " + (loginResult == null ? "null" : loginResult.toString()));
                            // A successful login is only passed to native code after the profile
                            // request completes; the login result alone triggers no native
                            // callback.
                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback()
                            {
                                public void onCompleted(JSONObject jsonObject, GraphResponse response)
                                {
                                    // A profile request with no JSON counts as a failed login,
                                    // reported with cancelled false.
                                    if(jsonObject == null)
                                    {
                                        Log.e(TAG, "Facebook profile request failed: " + response.getError());
                                        mainActivity.get().runOnUiThread(new Runnable() {
                                            public void run()
                                            {
                                                nativeOnFacebookLoginFailed(false);
                                            }
                                        });
                                        return;
                                    }
                                    // optString with a null fallback gives null for fields the
                                    // response leaves out, such as an email the user did not
                                    // share.
                                    String email = jsonObject.optString("email", null);
                                    String name = jsonObject.optString("name", null);
                                    final String firstName = jsonObject.optString("first_name", null);
                                    final String lastName = jsonObject.optString("last_name", null);
                                    final String fid = jsonObject.optString("id", null);

                                    mainActivity.get().runOnUiThread(new Runnable() {
                                        public void run()
                                        {
                                            // Native code gets the profile fields and the current
                                            // token on the UI thread, and only then does the
                                            // avatar download start.
                                            nativeOnFacebookDataCollected(fid, name, firstName, lastName, email, getFacebookAccessToken());
                                            collectFacebookUserData(fid);
                                        }
                                    });

                                    // The same profile is recorded as a Giraffe user property; a
                                    // failure there is only logged and does not affect the login.
                                    try
                                    {
                                        JsonObject giraffeEventJson = new JsonObject();
                                        giraffeEventJson.addProperty("firstname", firstName);
                                        giraffeEventJson.addProperty("lastname", lastName);
                                        giraffeEventJson.addProperty("email", email);
                                        giraffeEventJson.addProperty("avatar", "https://graph.facebook.com/"+fid+"/picture?type=large");
                                        giraffeEventJson.addProperty("facebookId", fid);

                                        GiraffeSDK.getInstance(getApplicationContext()).trackProperty("facebook_login", giraffeEventJson);
                                    }
                                    catch(Exception e)
                                    {
                                        Log.e(TAG, "Unable to store Facebook data to GiraffeSDK");
                                    }
                                }
                            });

                            // Limits the request to the five fields read in onCompleted.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,first_name,last_name,email");

                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "Facebook login cancelled.");
                            mainActivity.get().runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    nativeOnFacebookLoginFailed(true);
                                }
                            });
                        }

                        @Override
                        public void onError(FacebookException error) {
                            mainActivity.get().runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    nativeOnFacebookLoginFailed(false);
                                }
                            });
                        }
                    });
        }
    }


    // Needs a live activity. initFacebookSDK runs first so the login callback is registered before
    // the login result can come back through onActivityResult.
    public static void facebookLogin()
    {
        GF2Activity activity = mainActivity.get();

        activity.initFacebookSDK();

        List<String> permissionNeeds = Arrays.asList("user_friends", "email", "public_profile");

        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
    }

    public static void facebookLogout()
    {
        GF2Activity activity = mainActivity.get();

        activity.initFacebookSDK();

        LoginManager.getInstance().logOut();
    }

    public static String getFacebookAccessToken()
    {
        GF2Activity activity = mainActivity.get();

        activity.initFacebookSDK();

        Log.v(TAG,"getFacebookAccessToken");
        // Dereferences the current token directly, so it may only be called after a login has
        // produced one.
        return AccessToken.getCurrentAccessToken().getToken();
    }

    // False when there is no token, when it has expired or when reading it throws.
    public static boolean hasValidFacebookAccessToken()
    {
        Log.v(TAG,"hasFacebookAccessToken");
        boolean hasFacebookToken = false;
        try
        {
            if(AccessToken.getCurrentAccessToken() != null) {
                hasFacebookToken = !AccessToken.getCurrentAccessToken().isExpired();
            }
        }catch(Exception e)
        {
            Log.e(TAG,""+e.toString());
        }

        return hasFacebookToken;
    }

    // Downloads the large profile picture for fid in the background, saves it as a PNG in the
    // app's data directory and always reports the path, or an empty string, to native code on the
    // UI thread.
    public static void collectFacebookUserData(String fid)
    {
        class RetrieveAvatarTask extends AsyncTask<Void, Void, Void>
        {
            protected Void doInBackground(Void... params) {
                Bitmap face;

                // The path is built from getGF2PackageName, so setPackageName must have run first.
                m_LocalAvatarFileName = "/data/data/" + GF2Activity.getGF2PackageName() + "/facebook_avatar.png";

                FileOutputStream fileoutputstream = null;
                try
                {
                    // Without a current profile no picture is fetched, and the empty name is
                    // reported through the finally block.
                    if(Profile.getCurrentProfile() == null)
                    {
                        m_LocalAvatarFileName = "";
                        return null;
                    }

                    URL imageUrl = new URL("https://graph.facebook.com/" + fid + "/picture?type=large");
                    InputStream avatarStream = imageUrl.openConnection().getInputStream();
                    try {
                        // decodeStream returns null for data it cannot decode; compress then
                        // throws, and the catch reports an empty name.
                        face = BitmapFactory.decodeStream(avatarStream);
                    } finally {
                        avatarStream.close();
                    }

                    fileoutputstream = new FileOutputStream(m_LocalAvatarFileName);
                    face.compress(Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                }
                catch(Exception ex)
                {
                    Log.e(TAG,""+ex.toString());
                    m_LocalAvatarFileName = "";
                    return null;
                }
                finally
                {
                    // The finally block runs after the early returns too, so native code hears
                    // back exactly once per task.
                    if(fileoutputstream != null)
                    {
                        try
                        {
                            fileoutputstream.close();
                        }
                        catch (IOException e)
                        {
                            m_LocalAvatarFileName = "";
                        }
                    }

                    // Always report back, with an empty name on failure.
                    mainActivity.get().runOnUiThread(new Runnable() {
                        public void run()
                        {
                            nativeOnFacebookAvatarDownloaded(m_LocalAvatarFileName);
                        }
                    });
                }

                return null;
            }

            /**
             * Written on the worker thread and read by the posted runnable, which sees the value
             * set before it was posted.
             */
            private String m_LocalAvatarFileName;
        }

        RetrieveAvatarTask task = new RetrieveAvatarTask();

        task.execute();
    }

    public void purchaseSetup() {
    }

    public static void inAppPurchaseSetup() {
    }

    public static void InAppPurchaseBuy(String purchaseName) {
        // Nothing happens with no live activity; otherwise the checkout event is sent before the
        // flow starts, even if the launch then fails.
        final GF2Activity activity = mainActivity.get();
        if(activity != null){
            appsFlyerInitiatedCheckout(purchaseName);

            try {
                activity.mHelper.launchPurchaseFlow(activity, purchaseName, RC_REQUEST,
                        activity.mPurchaseFinishedListener);
            }catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                // When another billing operation is running, native code gets the same empty-id
                // failure as a failed purchase.
                nativePurchaseFailed("");
            }
        }
    }

    public void purchaseRefreshInventory()
    {
        Log.d(TAG, "inAppPurchaseRefreshInventory() called.");
    }

    public static void inAppPurchaseRefreshInventory()
    {

        Log.d(TAG, "inAppPurchaseRefreshInventory() called.");
        final GF2Activity activity = mainActivity.get();
        if(activity != null){
            // Runs on the UI thread: the success flag is cleared first, then
            // purchaseRefreshInventory, which here only logs.
            activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.mQueryInventorySuccessful = false;
                activity.purchaseRefreshInventory(); }
            });
        }
    }

    public static void enableAccelerometer() {
        // The flag remembers the request, so onPause and onResume can switch the sensor off and
        // back on.
        accelerometerEnabled = true;
        accelerometer.enable();
    }

    public static void disableAccelerometer() {
        accelerometerEnabled = false;
        accelerometer.disable();
    }

    public static void preloadBackgroundMusic(String uri) {
        // An empty uri is ignored; any other value is passed to the music player.
        if (uri.length() > 0) {
            Log.e(TAG, "preloadBackgroundMusic: " + uri);
            backgroundMusicPlayer.preloadBackgroundMusic(uri);
        }
    }

    public static void playBackgroundMusic(String uri, boolean loop) {
        if (uri.length() > 0) {
            Log.v(TAG, "playBackgroundMusic: " + uri);
            backgroundMusicPlayer.playBackgroundMusic(uri, loop);
        }
    }

    public static void stopBackgroundMusic() {
        backgroundMusicPlayer.stopBackgroundMusic();
    }

    public static void pauseBackgroundMusic() {
        backgroundMusicPlayer.pauseBackgroundMusic();
    }

    public static void resumeBackgroundMusic() {
        backgroundMusicPlayer.resumeBackgroundMusic();
    }

    public static void rewindBackgroundMusic() {
        backgroundMusicPlayer.rewindBackgroundMusic();
    }

    public static boolean isBackgroundMusicPlaying() {
        return backgroundMusicPlayer.isBackgroundMusicPlaying();
    }

    public static float getBackgroundVolume() {
        return backgroundMusicPlayer.getBackgroundVolume();
    }

    public static void setBackgroundVolume(float volume) {
        backgroundMusicPlayer.setBackgroundVolume(volume);
    }


    // The text value does not change the result: every value, known or not, triggers the same
    // VIRTUAL_KEY feedback, and only when mGLView is set.
    public static void playHaptic(String text) {
        if (text.equals("light")) {

        } else if (text.equals("medium")) {

        }
        else if (text.equals("heavy")) {
        }
        else if (text.equals("selection")) {
        }
        else if (text.equals("warning")) {
        } else if (text.equals("success")) {
        }
        else if (text.equals("error")) {
        }

        if(mainActivity.get().mGLView != null)
            mainActivity.get().mGLView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // Returns the id that stopEffect, pauseEffect and resumeEffect take.
    public static int playEffect(String uri, int loop) {
        return soundPlayer.playEffect(uri, loop);
    }

    public static void stopEffect(int sound) {
        soundPlayer.stopEffect(sound);
    }

    public static void pauseEffect(int sound) {
        soundPlayer.pauseEffect(sound);
    }

    public static void resumeEffect(int sound) {
        soundPlayer.resumeEffect(sound);
    }

    public static float getEffectsVolume() {
        return soundPlayer.getEffectsVolume();
    }

    public static void setEffectsVolume(float volume) {
        soundPlayer.setEffectsVolume(volume);
    }

    public static void preloadEffect(String uri) {
        soundPlayer.preloadEffect(uri);
    }

    public static void unloadEffect(String uri) {
        soundPlayer.unloadEffect(uri);
    }

    public static void stopAllEffects() {
        soundPlayer.stopAllEffects();
    }

    public static void pauseAllEffects() {
        soundPlayer.pauseAllEffects();
    }

    public static void resumeAllEffects() {
        soundPlayer.resumeAllEffects();
    }

    // Shuts down both players; the static audio methods use the same instances afterwards.
    public static void end() {
        backgroundMusicPlayer.end();
        soundPlayer.end();
    }

    // Stores the name used by getGF2PackageName and gives native code the absolute path of the
    // internal files directory.
    protected void setPackageName(String packageNameIn)
    {
        packageName = packageNameIn;

        nativeSetPaths(getApplicationContext().getFilesDir().getAbsolutePath());
    }

    public static String getGF2PackageName() {
        return packageName;
    }

    // Kills this process at once, so no further lifecycle callbacks run.
    public static void terminateProcess()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables the sensor only if the game had enabled it; every resume also sends an
        // "app_opened" event.
        if (accelerometerEnabled)
            accelerometer.enable();

        AppsFlyerLib.getInstance().trackEvent(mainActivity.get(), "app_opened", null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (accelerometerEnabled)
            accelerometer.disable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Each user name maps to its own private preferences file, so changing m_CurrentUser switches
    // the purchase flags that are read and written.
    protected SharedPreferences getSharedPreferencesForCurrentUser() {
        return getSharedPreferences(m_CurrentUser, MODE_PRIVATE);
    }
    protected SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    String getCurrentUser() {
        return m_CurrentUser;
    }
    // Affects later reads and writes only; flags already stored stay in the previous user's file.
    void setCurrentUser(String user) {
        m_CurrentUser = user;
    }

    // The Ok button only closes the dialog.
    private void showDialog(String title, String text) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }


                }).create().show();
    }

    ///////////////////////////////////////
    //  Google Play Games

    public static void postStartSignIn()
    {
        // Needs a live activity. The check runs on the UI thread, and sign-in only starts when not
        // already signed in.
        GF2Activity activity = mainActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(!activity.isSignedIn())
                    activity.beginUserInitiatedSignIn();
            }
        });

    }

    public static void postStartSignOut()
    {
        GF2Activity activity = mainActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Signs out only after a sign-in attempt has finished and the user is signed in.
                if(activity.isSignedIn() && activity.m_GooglePlayInitialized)
                    activity.signOut();

            }
        });
    }

    public static void updateAchievement(final String name, final float percentComplete)
    {
        GF2Activity activity = mainActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(activity.isSignedIn())
                {
                    // Only 100 percent or more unlocks; partial progress such as 99.9 is dropped,
                    // since no incremental update is sent.
                    if(percentComplete >= 100)
                    {
                        Games.Achievements.unlock(activity.getApiClient(), name);
                    }
                }
            }
        });
    }

    public static void showAchievementWindow()
    {
        GF2Activity activity = mainActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(activity.isSignedIn())
                {
                    // Opens only when signed in; RC_UNUSED means the window's result is not
                    // handled.
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(activity.getApiClient()), RC_UNUSED);
                }
            }
        });
    }

    // Reads sign-in state directly on the calling thread; needs a live activity.
    public static boolean gameCircleIsConnected()
    {
        return mainActivity.get().isSignedIn();
    }

    public static boolean gameCircleIsInitialized()
    {
        // Reports whether a sign-in attempt has finished, successful or not.
        return mainActivity.get().m_GooglePlayInitialized;
    }

    // We're being signed in
    @Override
    public void onSignInSucceeded() {

        // The flag is set before native code is told of success, so a query from that callback
        // already sees true.
        m_GooglePlayInitialized = true;

        nativeOnGameCenterLoginSucceed();

    }

    // We're not being signed in
    @Override
    public void onSignInFailed() {

        // Here native code is told before the flag is set, so a query from the failure callback
        // still sees false.
        nativeOnGameCenterLoginFailed();

        m_GooglePlayInitialized = true;

    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

	public static boolean tryOpenGHOSApp()
	{
        GF2Activity activity = mainActivity.get();
       	// Looks up the launch intent of another installed package; null means that app is not
       	// installed.
       	Intent localIntent = activity.getPackageManager().getLaunchIntentForPackage("com.bradero.gca");

       	if (localIntent != null) {
			try {
				// NEW_TASK starts the other app in its own task, apart from this game's task.
				localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(localIntent);
				return true;
			} catch (Exception e) {

			}
        }

		// False when the app is missing or startActivity throws.
		return false;
	}
}
