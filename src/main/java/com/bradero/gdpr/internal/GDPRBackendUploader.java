/*
 * Sends the user's consent choice to a backend as a JSON POST made with AsyncHttpClient. The
 * public updateConsent builds the body from the choice and its time and hands it to the private
 * overload. That overload posts it to the base URL followed by globalId and calls the callback
 * only on status 200. On failure it schedules itself again after the retry interval, keeping the
 * same body and callback.
 */
package com.bradero.gdpr.internal;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GDPRBackendUploader {

    public interface OnUpdateComplete {
        void onUpdateComplete();
    }

    private static final String TAG = "BraderoGDPR";

    /**
     * Converted to milliseconds at use: 15.0 * 1000 gives a 15000 ms delay between attempts.
     */
    private static final double CONNECTION_RETRY_INTERVAL = 15.0; // seconds

    private static final String CONSENT_URL = "https://api.consent-backend.example/playerprofile/consent/";

    /**
     * System property that points the uploads at another consent backend; CONSENT_URL when unset.
     * It is read at each request.
     */
    public static final String CONSENT_URL_PROPERTY = "bradero.gdpr.consentUrl";

    private static void updateConsent(final String globalId, final StringEntity jsonRequest, final Context context, final OnUpdateComplete callback) {
        // Start AsyncHttpClient
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");

        // Configure the requests
        String url = System.getProperty(CONSENT_URL_PROPERTY, CONSENT_URL) + globalId;
        Log.d(TAG, "Request URL: " + url);
        client.post(context, url, jsonRequest, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int code, Header[] headers, byte[] responseBody, Throwable err) {
                Log.d(TAG, "[GDPR][BraderoGDPR] Response failed with code : " + code
                        + " Err desc: " + err.getLocalizedMessage());
                Log.e(TAG, "[BraderoGDPR] Error sending consent data to the backend", err );
                // Retry after the retry interval
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateConsent(globalId, jsonRequest, context, callback);
                    }
                }, (long) (CONNECTION_RETRY_INTERVAL * 1000));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // onSuccess covers the 2xx range, but only exactly 200 calls the callback; any
                // other 2xx status is logged and is not retried.
                if (statusCode == 200)  {
                    Log.d(TAG, "[GDPR][BraderoGDPR] Response sucessfull from the server: " + statusCode);
                    callback.onUpdateComplete();

                } else {
                    Log.d(TAG, "[BraderoGDPR] HTTP error sending consent data to the backend - status: " + statusCode);
                }
            }
        });
    }

    /** Updates the consent on the backend */
    public static void updateConsent(final boolean consent, final String globalId, final String optionTime, final Context context, final OnUpdateComplete callback) {
        Log.d(TAG, "[GHGDPRBackendUploader] updateBackend");
        JSONObject jsonParams = new JSONObject();

        try {
            // Consent gives {"consent":true,"consentDate":time}, and no consent gives
            // {"optOutDate":time}. With a null time, JSONObject.put removes the key, so an opt-out
            // body becomes {}.
            if (consent) {
                jsonParams.put("consent", consent);
                jsonParams.put("consentDate", optionTime);
            } else { // Opt-out was selected.
                jsonParams.put("optOutDate", optionTime);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception", e);
        }

        try {
            Log.d(TAG, "Trying to send consent data to the backend");
            Log.d(TAG, "Request params: " + jsonParams.toString());
            // If building the entity throws, nothing is sent and the callback never runs.
            updateConsent(globalId, new StringEntity(jsonParams.toString()), context, callback);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "JSON Exception", e);
            e.printStackTrace();
        }
    }
}
