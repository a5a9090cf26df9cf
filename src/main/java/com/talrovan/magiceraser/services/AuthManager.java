/*
 * Obtains and caches a server session in two steps. First an integrity token is requested from
 * IntegrityManager with a random nonce, then it is exchanged through a LoginRequest on the shared
 * network queue; success stores the AuthSession, and any login error clears it and becomes an
 * AuthResult. runWhenAuthorized is the UI entry point: with a valid session it posts the action to
 * the UI thread at once, otherwise it calls ensureSession and routes a failure through
 * handleFailure to one of two error dialogs. Integrity failures get text chosen by integrity error
 * code and other failures text chosen by HTTP status; both dialogs offer retry or cancel plus a
 * support email carrying a short detail code. The single instance holds one session and one dialog
 * shared by every caller.
 */
package com.talrovan.magiceraser.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.models.AuthSession;
import com.talrovan.magiceraser.utils.ToastUtil;

import dialogs.AuthErrorDialog;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {
    /**
     * Outcome of ensureSession; the callers in this class check the activity and post to
     * runOnUiThread before touching any dialog.
     */
    public interface AuthCallback {
        void onSuccess(String sessionToken);

        void onFailure(AuthResult result);
    }

    /**
     * Immutable failure description: integrityFailure picks the dialog in handleFailure, and
     * detail is the short code shown to the user and used in the support email.
     */
    final static class AuthResult {
        private final boolean integrityFailure;
        private final int code;
        private final String message;
        private final boolean retryable;
        private final String detail;

        private AuthResult(boolean integrityFailure, int code, String message, boolean retryable, String detail) {
            this.integrityFailure = integrityFailure;
            this.code = code;
            this.message = message;
            this.retryable = retryable;
            this.detail = detail;
        }

        static AuthResult create(int code, String message, boolean retryable, String detail) {
            return new AuthResult(false, code, message, retryable, detail);
        }

        static AuthResult createIntegrityFailure(int code, String message, boolean retryable) {
            // Integrity results always derive their detail from the code, e.g. code -3 gives
            // INTEGRITY_-3.
            return new AuthResult(true, code, message, retryable, integrityCode(code));
        }

        int getCode() {
            return code;
        }

        String getMessage() {
            return message;
        }

        String getDetail() {
            return detail;
        }

        boolean isIntegrityFailure() {
            return integrityFailure;
        }

        boolean isRetryable() {
            return retryable;
        }
    }

    /**
     * The one dialog this manager shows; both show methods return early while it is visible, so
     * error dialogs never stack.
     */
    private Dialog dialog;
    private static AuthManager instance;
    private final IntegrityManager integrity = IntegrityManager.getInstance();
    private final NetworkQueueManager requestQueue = NetworkQueueManager.getInstance();
    /**
     * Replaced on each successful login and set to null on any login error, so hasSession turns
     * false after a failed verification.
     */
    private AuthSession session;

    private AuthManager() {
    }

    // region Auth Handlers
    private void handleSessionSuccess(AuthCallback callback, AuthSession newSession) {
        session = newSession;
        callback.onSuccess(session.getToken());
    }

    private void handleSessionError(AuthCallback callback, VolleyError error) {
        // -1 stands for no HTTP response at all; shouldRetry treats it as retryable and
        // authHttpCode turns it into AUTH_HTTP_-1.
        int statusCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
        String errorMessage = error.getMessage();

        session = null;
        String detail = extractErrorDetail(error);
        // Server-provided detail text wins; otherwise the status becomes the detail, e.g. 503
        // gives AUTH_HTTP_503.
        if (detail == null) {
            detail = authHttpCode(statusCode);
        }
        callback.onFailure(AuthResult.create(statusCode, errorMessage, shouldRetry(statusCode, errorMessage), detail));
    }
    // endregion

    // region Dialog Actions
    private void showIntegrityDialog(Activity activity, Runnable onSuccess) {
        buildIntegrityDialog(activity, onSuccess);
    }

    private void handleIntegrityAction(Activity activity, boolean isIntegrityFailure, Runnable onSuccess, AuthResult result, AuthErrorDialog.Action buttonPressed) {
        // Handles the buttons of the HTTP/auth error dialog: cancel returns to HomeActivity, retry
        // discards the dialog and calls ensureSession again, and any other action sends the
        // support email with the result's detail.
        if (buttonPressed == AuthErrorDialog.Action.CANCEL) {
            goHome(activity);
        } else {
            if (buttonPressed == AuthErrorDialog.Action.RETRY) {
                dismissDialog();
                prepareDialog(activity);

                // Each outcome is dropped if the activity has gone; a new failure goes back
                // through handleFailure, so the user can retry as often as the dialog allows.
                ensureSession(new AuthCallback() {
                    @Override
                    public void onSuccess(String sessionToken) {
                        if (isActivityValid(activity)) {
                            resetDialogState(activity);
                            activity.runOnUiThread(onSuccess);
                        }
                    }

                    @Override
                    public void onFailure(AuthResult result) {
                        if (isActivityValid(activity)) {
                            resetDialogState(activity);
                            activity.runOnUiThread(() -> handleFailure(activity, onSuccess, result));
                        }
                    }
                });
            } else {
                sendSupportEmail(activity, result.getDetail());
            }
        }
    }
    // endregion

    // region Dialogs
    private void showAuthErrorDialog(Activity activity, Runnable onSuccess, AuthResult result) {
        // Avoids building a dialog on an activity that is finishing or destroyed.
        if (!isActivityValid(activity)) return;
        resetDialogState(activity);

        // An error dialog already on screen is left alone rather than replaced.
        if (dialog != null && dialog.isShowing()) return;

        boolean canRetry = result.isRetryable();
        String title = activity.getString(R.string.auth_error_title);
        String message = authErrorMessage(activity, result) + "\n\n" +
                activity.getString(R.string.error_details_label, result.getDetail()) + "\n" +
                activity.getString(R.string.auth_support_contact_copy);

        AuthErrorDialog errorDialog = new AuthErrorDialog(
                activity,
                true,
                title,
                message,
                (AuthErrorDialog.Action buttonPressed) -> handleIntegrityAction(activity, canRetry, onSuccess, result, buttonPressed)
        );
        errorDialog.setNegativeText(R.string.auth_support_button);
        // Only the positive label depends on retryability; the support button is always offered.
        errorDialog.setPositiveText(canRetry ? R.string.auth_retry_button : R.string.cancel_button);
        dialog = errorDialog;
        errorDialog.show();
    }

    /**
     * Handles the buttons of the integrity dialog: cancel returns to HomeActivity with CLEAR_TOP
     * and SINGLE_TOP, retry clears the stored integrity failure and calls ensureSession again, and
     * contact support sends the email with the INTEGRITY_ code.
     */
    private void handleAuthAction(boolean isIntegrityFailure, Activity activity, Runnable onSuccess, String authErrorString, AuthErrorDialog.Action buttonPressed) {
        if (buttonPressed != AuthErrorDialog.Action.CONTACT_SUPPORT) {
            if (buttonPressed == AuthErrorDialog.Action.CANCEL) {
                Intent i = new Intent(activity, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(i);
            } else if (buttonPressed == AuthErrorDialog.Action.RETRY) {
                dismissDialog();
                prepareDialog(activity);
                // Must run before ensureSession, which fails straight away without a new token
                // request while integrity.hasFailed() is true.
                integrity.clearFailure();
                integrity.resetAttempts();

                ensureSession(new AuthCallback() {
                    @Override
                    public void onSuccess(String sessionToken) {
                        if (isActivityValid(activity)) {
                            resetDialogState(activity);
                            activity.runOnUiThread(onSuccess);
                        }
                    }

                    @Override
                    public void onFailure(AuthResult result) {
                        if (isActivityValid(activity)) {
                            resetDialogState(activity);
                            activity.runOnUiThread(() -> handleFailure(activity, onSuccess, result));
                        }
                    }
                });
            }
        } else {
            if (buttonPressed == AuthErrorDialog.Action.CANCEL) {
                Intent i = new Intent(activity.getBaseContext(), HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(i);
            } else if (buttonPressed == AuthErrorDialog.Action.CONTACT_SUPPORT) {
                sendSupportEmail(activity, authErrorString);
            }
        }
    }
    // endregion

    // region Dialog Helpers
    final void resetDialogState(Activity activity) {
    }

    private void prepareDialog(Activity activity) {
    }

    /**
     * Picks the dialog by result type; the integrity dialog reads its code and retryability from
     * IntegrityManager rather than from this result.
     */
    final void handleFailure(Activity activity, Runnable onSuccess, AuthResult result) {
        if (result.isIntegrityFailure()) {
            showIntegrityDialog(activity, onSuccess);
        } else {
            showAuthErrorDialog(activity, onSuccess, result);
        }
    }

    private void buildIntegrityDialog(Activity activity, Runnable onSuccess) {
        if (!isActivityValid(activity)) return;
        resetDialogState(activity);

        if (dialog != null && dialog.isShowing()) return;

        int code = integrity.getErrorCode();
        // no dialog is shown for this error code
        if (code == -9) return;

        boolean canRetry = integrity.isRetryable();
        String title = activity.getString(R.string.auth_error_title);
        String integrityError = integrityCode(code);
        String integrityMessage = integrityErrorMessage(activity, code, canRetry);
        String message = integrityMessage + "\n\n" +
                activity.getString(R.string.error_details_label, integrityError) + "\n" +
                activity.getString(R.string.auth_support_contact_copy);

        AuthErrorDialog errorDialog = new AuthErrorDialog(
                activity,
                true,
                title,
                message,
                (AuthErrorDialog.Action buttonPressed) -> handleAuthAction(canRetry, activity, onSuccess, integrityError, buttonPressed)
        );
        errorDialog.setNegativeText(R.string.auth_support_button);
        errorDialog.setPositiveText(canRetry ? R.string.auth_retry_button : R.string.cancel_button);
        dialog = errorDialog;
        errorDialog.show();
    }

    /**
     * The reference is cleared even when the dialog was already hidden, so a later show call is
     * not blocked by a stale instance.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
    // endregion

    // region Error Reporting
    private String extractErrorDetail(VolleyError error) {
        // Only an HTTP error with a body can carry a detail; for every other error
        // handleSessionError falls back to the status code.
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) return null;

        try {
            // Decoded with the platform default charset; a body that is not a JSON object throws
            // JSONException and yields null.
            String body = new String(error.networkResponse.data);
            JSONObject json = new JSONObject(body);
            String detail = json.optString("detail", null);
            // Blank values count as absent and others are trimmed, e.g. a detail of " expired "
            // yields "expired".
            if (detail != null && !detail.trim().isEmpty()) {
                return detail.trim();
            }
        } catch (JSONException ignored) {
        }

        return null;
    }

    private static String authHttpCode(int httpStatusCode) {
        return "AUTH_HTTP_" + httpStatusCode;
    }

    private String authErrorMessage(Activity activity, AuthResult result) {
        int code = result.getCode();
        // 401 and 403 always get the generic text, whatever the retryable flag says.
        if (code == 401 || code == 403) {
            return activity.getString(R.string.auth_error_message_generic);
        }

        if (!result.isRetryable()) {
            // shouldRetry marks every message with this prefix as not retryable, so such results
            // always reach this branch.
            if (result.getMessage() != null && result.getMessage().startsWith("Error parsing response")) {
                return activity.getString(R.string.auth_error_message_parsing_failure);
            }
            return activity.getString(R.string.auth_error_message_generic);
        }

        return activity.getString(R.string.auth_error_message_retryable);
    }
    // endregion

    // region Token Verification
    private void verifyIntegrityToken(String integrityToken, AuthCallback callback) {
        Request<AuthSession> request = new LoginRequest(
                integrityToken,
                (r) -> handleSessionSuccess(callback, (AuthSession) r),
                (e) -> handleSessionError(callback, e)
        );

        // The first attempt times out after 15 s; the single retry, with multiplier 1.0, doubles
        // that to 30 s.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));

        requestQueue.add(request);
    }
    // endregion

    // region Integrity Error
    private String integrityErrorMessage(Activity activity, int errorCode, boolean canRetry) {
        // Several codes share a text: -100, -17 and -16 give the token-failure message, -15 and -6
        // the services-unavailable one; unlisted codes fall back on canRetry.
        switch (errorCode) {
            case -100:
                return activity.getString(R.string.integrity_error_token_failure);
            case -18:
                return activity.getString(R.string.integrity_error_transient);
            case -17:
            case -16:
                return activity.getString(R.string.integrity_error_token_failure);
            case -15:
                return activity.getString(R.string.integrity_error_play_services_unavailable);
            case -14:
                return activity.getString(R.string.integrity_error_play_store_needs_update);
            case -12:
                return activity.getString(R.string.integrity_error_server_unavailable);
            case -9:
                return activity.getString(R.string.integrity_error_cannot_bind_to_service);
            case -8:
                return activity.getString(R.string.integrity_error_too_many_requests);
            case -7:
                return activity.getString(R.string.integrity_error_app_uid_mismatch);
            case -6:
                return activity.getString(R.string.integrity_error_play_services_unavailable);
            case -5:
                return activity.getString(R.string.integrity_error_app_not_installed);
            case -3:
                return activity.getString(R.string.integrity_error_network_connectivity);
            case -2:
                return activity.getString(R.string.integrity_error_play_store_not_found);
            case -1:
                return activity.getString(R.string.integrity_error_api_not_available);
            default:
                return canRetry ? activity.getString(R.string.integrity_error_message_retryable)
                        : activity.getString(R.string.auth_error_message_generic);
        }
    }

    private static String integrityCode(int errorCode) {
        return "INTEGRITY_" + errorCode;
    }
    // endregion

    // region General Helpers
    final boolean isActivityValid(Activity activity) {
        // Also rejects null, which is what a cleared WeakReference hands the callbacks in
        // runWhenAuthorized.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
    // endregion

    // region Singleton
    public static synchronized AuthManager getInstance() {
        // Created lazily; the method is synchronized so concurrent first calls still share one
        // instance.
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }
    // endregion

    // region Navigation
    private void goHome(Activity activity) {
        Intent i = new Intent(activity, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }
    // endregion

    // region Support Email
    private void sendSupportEmail(Activity activity, String details) {
        // The subject ends with " - " and the detail code, e.g. AUTH_HTTP_503, and the body
        // resource takes the same code as its format argument.
        String subject = activity.getString(R.string.auth_support_email_subject) + " - " + details;
        String body = activity.getString(R.string.auth_support_email_body, details);

        // Subject and body are percent-encoded so spaces and reserved characters survive inside
        // the mailto URI.
        Uri uri = Uri.parse(
                "mailto:admin@inpaint-service.example" +
                        "?subject=" + Uri.encode(subject) +
                        "&body=" + Uri.encode(body)
        );

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // With no app able to handle mailto, a toast is shown instead of starting an intent that
        // nothing can open.
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } else {
            ToastUtil.show(R.string.toast_no_email_app);
        }
    }
    // endregion

    // region Session Checks
    private boolean shouldRetry(int statusCode, String errorMessage) {
        // Rules in order: parse-failure messages never retry; no response (-1), 408 and 429 retry;
        // 401 and 403 do not; any other status retries only from 500 up, e.g. 404 gives false and
        // 502 gives true.
        if (errorMessage != null && errorMessage.startsWith("Error parsing response")) {
            return false;
        }

        if (statusCode < 0) return true;
        if (statusCode == 408 || statusCode == 429) return true;
        if (statusCode == 401 || statusCode == 403) return false;
        return statusCode >= 500;
    }

    /**
     * Validity is delegated to AuthSession, so a stored session can stop counting without being
     * cleared here.
     */
    public boolean hasSession() {
        return session != null && session.isValid();
    }

    public String getSessionToken() {
        return hasSession() ? session.getToken() : null;
    }

    /**
     * Three outcomes in order: a valid cached session answers synchronously on the calling thread;
     * a recorded integrity failure answers synchronously with no network call; otherwise a token
     * is requested and exchanged with the server, answering asynchronously.
     */
    public void ensureSession(AuthCallback callback) {
        if (hasSession()) {
            callback.onSuccess(session.getToken());
            return;
        }

        if (integrity.hasFailed()) {
            callback.onFailure(AuthResult.createIntegrityFailure(integrity.getErrorCode(), "Integrity failed. Manual retry required.", integrity.isRetryable()));
            return;
        }

        // A fresh random UUID serves as the nonce for each token request.
        String nonce = UUID.randomUUID().toString();
        integrity.requestToken(nonce, new IntegrityManager.IntegrityCallback() {
            @Override
            public void onSuccess(String token) {
                // A null or empty token is reported as integrity code -1, not retryable, and the
                // server is never called.
                if (token == null || token.isEmpty()) {
                    callback.onFailure(AuthResult.createIntegrityFailure(-1, "Invalid integrity token", false));
                    return;
                }

                verifyIntegrityToken(token, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(AuthResult.createIntegrityFailure(errorCode, errorMessage, integrity.isRetryable()));
            }
        });
    }

    /**
     * Does nothing for an invalid activity; a recorded integrity failure goes straight to the
     * integrity dialog without a new token request.
     */
    public void runWhenAuthorized(Activity activity, Runnable onSuccess) {
        if (!isActivityValid(activity)) return;

        if (hasSession()) {
            activity.runOnUiThread(onSuccess);
            return;
        }

        if (integrity.hasFailed()) {
            activity.runOnUiThread(() -> showIntegrityDialog(activity, onSuccess));
            return;
        }

        // Held weakly so the activity can be collected while the token request and login run; both
        // callbacks recheck it and drop the result if it is gone.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);

        prepareDialog(activity);

        ensureSession(new AuthCallback() {
            @Override
            public void onSuccess(String sessionToken) {
                Activity validActivity = activityRef.get();
                if (isActivityValid(validActivity)) {
                    resetDialogState(validActivity);
                    validActivity.runOnUiThread(onSuccess);
                }
            }

            @Override
            public void onFailure(AuthResult result) {
                Activity validActivity = activityRef.get();
                if (isActivityValid(validActivity)) {
                    resetDialogState(validActivity);
                    validActivity.runOnUiThread(() ->
                            handleFailureOnUi(validActivity, onSuccess, result)
                    );
                }
            }

            private void handleFailureOnUi(Activity activity, Runnable onSuccess, AuthResult result) {
                AuthManager.this.handleFailure(activity, onSuccess, result);
            }
        });
    }
    // endregion
}
