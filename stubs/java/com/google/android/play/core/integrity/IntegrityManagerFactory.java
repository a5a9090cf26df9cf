package com.google.android.play.core.integrity;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Integrity API (a sign-in service that is not served by the registry). The real API
 * has Google attest the app and returns an encrypted verdict that the app's server decrypts; this one writes
 * the verdict on this machine, unencrypted: base64url of
 * {"requestDetails": {"requestPackageName", "nonce", "timestampMillis"}}. The stand-in server's /login reads it.
 * Like the real API it refuses a nonce that is not web-safe base64 of 16 to 500 bytes.
 */
public final class IntegrityManagerFactory {
    private static final int NONCE_TOO_SHORT = -10;
    private static final int NONCE_TOO_LONG = -11;
    private static final int NONCE_IS_NOT_BASE64 = -13;

    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        String packageName = context.getPackageName();
        // Unlike the real manager, this one needs no Play Store or network, and it fails only on a
        // bad nonce or a JSON error.
        return request -> {
            byte[] nonceBytes;
            try {
                nonceBytes = Base64.decode(request.nonce(), Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (IllegalArgumentException | NullPointerException e) {
                return Task.forException(new IntegrityServiceException(NONCE_IS_NOT_BASE64, "Nonce is not base64"));
            }
            if (nonceBytes.length < 16) {
                return Task.forException(new IntegrityServiceException(NONCE_TOO_SHORT, "Nonce too short"));
            }
            if (nonceBytes.length > 500) {
                return Task.forException(new IntegrityServiceException(NONCE_TOO_LONG, "Nonce too long"));
            }
            try {
                JSONObject details = new JSONObject()
                        .put("requestPackageName", packageName)
                        .put("nonce", request.nonce())
                        .put("timestampMillis", System.currentTimeMillis());
                String verdict = new JSONObject().put("requestDetails", details).toString();
                String token = Base64.encodeToString(verdict.getBytes("UTF-8"),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                return Task.forResult(new IntegrityTokenResponse(token));
            } catch (JSONException | java.io.UnsupportedEncodingException e) {
                return Task.forException(new IntegrityServiceException(-100, e.getMessage()));
            }
        };
    }
}
