/*
 * Makes sign-in fail with a chosen HTTP status and checks the error dialog that AuthManager shows.
 * failSignIn saves the server's /login endpoint in login and swaps in one that answers with the
 * status. It then asks AuthManager to run a task once authorised, waits for the dialog, and checks
 * that the task did not run. Each test reads the dialog's positive button, then restores or
 * replaces the endpoint and clicks the button.
 */
package com.talrovan.magiceraser.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.standin.Endpoint;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/** Sign-in failures: which HTTP answers offer a retry, and what the dialog's buttons then do. */
public class AuthRulesTest extends StandInTestBase {

    /**
     * The server's original login handler, kept so a retry can be pointed back at it.
     */
    private Endpoint login;

    private Dialog failSignIn(int status) throws Exception {
        login = server.endpoint("/login");
        server.open("/login", call -> Endpoint.Reply.error(status, "refused for the test"));
        AtomicBoolean ran = new AtomicBoolean();
        AuthManager.getInstance().runWhenAuthorized(activity, () -> ran.set(true));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The failed sign-in must not run the guarded task.
        assertTrue(!ran.get());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void serverErrorOffersRetryThatSignsIn() throws Exception {
        Dialog dialog = failSignIn(503);
        Button positive = dialog.findViewById(R.id.auth_error_positive);
        assertEquals(activity.getString(R.string.auth_retry_button), positive.getText().toString());

        // Puts the working login endpoint back so the retry can succeed.
        server.open("/login", login);
        positive.performClick();
        // Retry signs in again, and the wait ends once a session exists.
        await(() -> AuthManager.getInstance().hasSession());
    }

    @Test
    public void unauthorizedOffersOnlyCancelThatGoesHome() throws Exception {
        Dialog dialog = failSignIn(401);
        Button positive = dialog.findViewById(R.id.auth_error_positive);
        assertEquals(activity.getString(R.string.cancel_button), positive.getText().toString());
        assertTrue(dialog.findViewById(R.id.auth_error_message) != null);

        positive.performClick();
        // A 401 allows no retry; Cancel starts HomeActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tooManyRequestsIsRetryableButAMalformedAnswerIsNot() throws Exception {
        Button positive = failSignIn(429).findViewById(R.id.auth_error_positive);
        assertEquals(activity.getString(R.string.auth_retry_button), positive.getText().toString());
        // Dismissing the dialog means the next wait only ends when a new dialog is showing.
        ShadowDialog.getLatestDialog().dismiss();

        // A 200 reply carrying only an access_token counts as malformed, so the dialog offers
        // Cancel instead of Retry.
        server.open("/login", call -> Endpoint.Reply.json(200, "{\"access_token\":\"x\"}"));
        AuthManager.getInstance().runWhenAuthorized(activity, () -> { });
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        positive = ShadowDialog.getLatestDialog().findViewById(R.id.auth_error_positive);
        assertEquals(activity.getString(R.string.cancel_button), positive.getText().toString());
    }
}
