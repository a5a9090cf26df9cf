/*
 * Sends each kind of server job (upload, inpaint, expand and quota) through NetworkQueueManager to
 * the base class's server and checks the decoded reply. enqueueWithAuth signs in first when
 * needed, while add sends a request as it stands, which the token test uses to provoke 401s. One
 * AtomicReference serves as both success and error listener, so a test waits until it is set and
 * then casts it; an error reply makes that cast throw.
 */
package com.talrovan.magiceraser.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.volley.VolleyError;
import com.talrovan.magiceraser.models.ExpandResponse;
import com.talrovan.magiceraser.models.InpaintResult;
import com.talrovan.magiceraser.models.Quota;
import com.talrovan.magiceraser.models.TaskId;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** Each server job through the real Volley queue against the stand-in server. */
public class NetworkJobsTest extends StandInTestBase {

    /**
     * Builds a w by h ARGB image filled with one colour.
     */
    private static Bitmap image(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Both listeners store into result, so a failed upload makes the cast to TaskId throw.
     */
    private String upload(Bitmap bitmap) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        NetworkQueueManager.getInstance().enqueueWithAuth(activity,
                new UploadRequest(bitmap, "free", 95, result::set, result::set));
        await(() -> result.get() != null);
        return ((TaskId) result.get()).getId();
    }

    @Test
    public void uploadSignsInAndReturnsTheImageId() throws Exception {
        String id = upload(image(64, 48, Color.RED));

        // Upload was sent with enqueueWithAuth, which signed in first, so a session now exists.
        assertTrue(AuthManager.getInstance().hasSession());
        // The returned id is 36 characters long, the length of a hyphenated UUID string.
        assertEquals(36, id.length());
    }

    @Test
    public void inpaintFillsTheMaskedPixelsFromAroundThem() throws Exception {
        Bitmap source = image(40, 40, Color.rgb(200, 30, 30));
        // Paints a 10 by 10 black square at 15..24; the mask's white square at 13..26 covers it
        // with a 2-pixel margin.
        for (int y = 15; y < 25; y++) for (int x = 15; x < 25; x++) source.setPixel(x, y, Color.BLACK);
        String id = upload(source);
        Bitmap mask = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int y = 13; y < 27; y++) for (int x = 13; x < 27; x++) mask.setPixel(x, y, Color.WHITE);

        AtomicReference<Object> result = new AtomicReference<>();
        NetworkQueueManager.getInstance().enqueueWithAuth(activity,
                new InpaintRequest(id, source, mask, false, result::set, result::set));
        await(() -> result.get() != null);

        InpaintResult inpaint = (InpaintResult) result.get();
        // Inpainting gives a new image id, not the uploaded one.
        assertNotEquals(id, inpaint.getImageId());
        int middle = inpaint.getBitmap().getPixel(20, 20);
        // The centre, formerly black, must come back reddish, filled from the red around the mask.
        assertTrue("middle was " + Integer.toHexString(middle), Color.red(middle) > 150 && Color.green(middle) < 80);
        // A pixel outside the mask is left unchanged.
        assertEquals(source.getPixel(2, 2), inpaint.getBitmap().getPixel(2, 2));
    }

    @Test
    public void expandFillsTheNewAreaFromTheEdges() throws Exception {
        Bitmap canvas = image(40, 20, Color.BLACK);
        Bitmap mask = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                // The left half is opaque green, and the right half is marked white in the mask as
                // the area to fill.
                if (x < 20) canvas.setPixel(x, y, Color.rgb(20, 180, 40));
                else mask.setPixel(x, y, Color.WHITE);
            }
        }
        AtomicReference<Object> result = new AtomicReference<>();
        NetworkQueueManager.getInstance().enqueueWithAuth(activity,
                new ExpandRequest(canvas, mask, 2, result::set, result::set));
        await(() -> result.get() != null);

        ExpandResponse response = (ExpandResponse) result.get();
        // Two variants were requested, so two images come back.
        assertEquals(2, response.getImages().size());
        Bitmap composed = response.getImages().get(1).getComposed();
        // x = 35 lies in the masked half, and green above 120 means it was filled from the green
        // edge.
        assertTrue(Color.green(composed.getPixel(35, 10)) > 120);
        // The unmasked left half is kept unchanged in the composed image.
        assertEquals(canvas.getPixel(5, 5), composed.getPixel(5, 5));
    }

    @Test
    public void quotaCountsTheSessionsJobs() throws Exception {
        upload(image(16, 16, Color.BLUE));
        AtomicReference<Object> result = new AtomicReference<>();
        NetworkQueueManager.getInstance().enqueueWithAuth(activity,
                new QuotaRequest("https://gateway.inpaint-service.example/quota_v1", result::set, result::set));
        await(() -> result.get() != null);

        Quota quota = (Quota) result.get();
        // This session has run one job, the upload, so one unit of the limit is used.
        assertEquals(quota.getLimit() - 1, quota.getRemaining());
        assertTrue(quota.getResetAtMs() > System.currentTimeMillis());
    }

    @Test
    public void requestWithoutOrWithExpiredTokenGets401ThenSignsInAgain() throws Exception {
        AtomicReference<Object> noToken = new AtomicReference<>();
        // add skips sign-in, so the request carries no token and the server answers 401.
        NetworkQueueManager.getInstance().add(new UploadRequest(image(8, 8, Color.RED), "free", 90, noToken::set, noToken::set));
        await(() -> noToken.get() != null);
        assertEquals(401, ((VolleyError) noToken.get()).networkResponse.statusCode);

        // Shortens token lifetime to 3 seconds so expiry can be observed in the test.
        server.setTokenTtlSeconds(3);
        upload(image(8, 8, Color.RED));
        String oldToken = AuthManager.getInstance().getSessionToken();
        // Waiting 3.1 s lets the 3 s token lapse, after which AuthManager reports no token.
        Thread.sleep(3100);
        assertNull(AuthManager.getInstance().getSessionToken());

        AtomicReference<Object> stale = new AtomicReference<>();
        UploadRequest staleRequest = new UploadRequest(image(8, 8, Color.RED), "free", 90, stale::set, stale::set);
        // Sends the expired token explicitly, which the server rejects with 401.
        staleRequest.setAuthToken(oldToken);
        NetworkQueueManager.getInstance().add(staleRequest);
        await(() -> stale.get() != null);
        assertEquals(401, ((VolleyError) stale.get()).networkResponse.statusCode);

        // Restores a long token lifetime so the last upload signs in again and gets a different
        // token.
        server.setTokenTtlSeconds(3600);
        assertNotNull(upload(image(8, 8, Color.RED)));
        assertNotEquals(oldToken, AuthManager.getInstance().getSessionToken());
    }
}
