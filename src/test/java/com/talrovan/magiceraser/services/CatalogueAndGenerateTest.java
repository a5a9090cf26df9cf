/*
 * Exercises the style, frame-template and background-template catalogues and image generation
 * against a local server provided by the base class. Each test starts an asynchronous call and
 * records its outcome in an AtomicReference. It then waits, either with await or by idling the
 * main looper, until a result arrives. Some tests change an endpoint's reply with server.open or
 * stop the server to force network failures. Others clear the static cachedTemplates field so that
 * the next fetch has to go to the server.
 */
package com.talrovan.magiceraser.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.talrovan.magiceraser.models.AiStyle;
import com.talrovan.magiceraser.models.BackgroundItem;
import com.talrovan.magiceraser.models.FrameTemplateGroup;
import com.talrovan.magiceraser.models.GenerateError;
import com.talrovan.magiceraser.models.GenerateParams;
import com.talrovan.magiceraser.models.ImageResult;
import com.talrovan.magiceraser.standin.Endpoint;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The catalogues (styles, frames, background templates) and image generation, against the stand-in server. */
public class CatalogueAndGenerateTest extends StandInTestBase {

    /**
     * Puts either the style list or the error into one reference, so callers tell success from
     * failure by the result's type; await blocks until one callback has fired.
     */
    private Object fetchStyles() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AiStyleService.getInstance().fetchStyles(new AiStyleService.StylesCallback() {
            @Override
            public void onSuccess(List<AiStyle> styles) {
                result.set(styles);
            }

            @Override
            public void onError(Exception error) {
                result.set(error);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void stylesAreKeptThreeDaysThenFetchedAgain() throws Exception {
        // a style without its picture ends like a failed fetch, and nothing is kept
        byte[] catalogue;
        // Keeps the real catalogue bytes so that later requests can be answered with them.
        try (InputStream in = getClass().getResourceAsStream("/standin/static/imagen_style_templates.json")) {
            catalogue = in.readAllBytes();
        }
        AtomicBoolean broken = new AtomicBoolean(true);
        // getAndSet(false) returns true only on the first call, so the first request gets a style
        // with no picture and every later request gets the saved catalogue.
        server.open("/imagen_style_templates.json", call -> broken.getAndSet(false)
                ? Endpoint.Reply.json(200, "[{\"key\":\"watercolor\",\"name\":\"Watercolor\"}]")
                : new Endpoint.Reply(200, "application/json", catalogue));
        assertTrue(fetchStyles() instanceof JSONException);

        // Since nothing was kept from the broken reply, this call reaches the server again and
        // gets the full catalogue.
        List<?> styles = (List<?>) fetchStyles();
        assertEquals(3, styles.size());
        assertEquals("watercolor", ((AiStyle) styles.get(0)).getValue());

        // With the server stopped, a successful third call can only come from the kept copy.
        server.stop();
        assertEquals(3, ((List<?>) fetchStyles()).size());

        // Backdates the stored time by 3×24×60×60×1000 = 259,200,000 ms plus 1 ms, just past three
        // days. The kept list is then stale, and the fetch goes to the stopped server and fails.
        activity.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit()
                .putLong("ai_generate_timestamps", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 1).commit();
        assertTrue(fetchStyles() instanceof Exception);
    }

    @Test
    public void frameTemplatesGroupTheCataloguesCollections() throws Exception {
        AtomicReference<List<FrameTemplateGroup>> result = new AtomicReference<>();
        FrameTemplateService.load(activity, new FrameTemplateService.FrameTemplateCallback() {
            @Override
            public void onGroups(List<FrameTemplateGroup> groups) {
                result.set(groups);
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        await(() -> result.get() != null);

        // Index 1 is the second group in catalogue order; its one template's file name is expected
        // to resolve against the server's base URL.
        FrameTemplateGroup effects = result.get().get(1);
        assertEquals("Effect", effects.getKey());
        assertEquals(1, effects.getTemplateCount());
        assertEquals(server.getBaseUrl() + "/media-frames/templates/effect_glow.json", effects.getTemplates().get(0).getUrl());
    }

    @Test
    public void backgroundTemplatesLoadOrComeBackEmpty() throws Exception {
        AtomicReference<List<BackgroundItem>> result = new AtomicReference<>();
        TemplateRepository.fetchTemplates(activity, result::set);
        await(() -> result.get() != null);
        assertEquals(2, result.get().size());

        // a template without its image comes back empty too
        setStatic(TemplateRepository.class, "cachedTemplates", null);
        server.open("/background_templates.json", call -> Endpoint.Reply.json(200, "[{\"thumb_url\":\"t.png\"}]"));
        // await waits for a non-null value, so the old list must be cleared or the wait would end
        // at once.
        result.set(null);
        TemplateRepository.fetchTemplates(activity, result::set);
        await(() -> result.get() != null);
        assertEquals(0, result.get().size());

        setStatic(TemplateRepository.class, "cachedTemplates", null);
        // With the server stopped, a network failure is also expected to come back as an empty
        // list rather than an error.
        server.stop();
        result.set(null);
        TemplateRepository.fetchTemplates(activity, result::set);
        await(() -> result.get() != null);
        assertEquals(0, result.get().size());
    }

    /**
     * Generates with fixed parameters and polls for up to 20 s of wall time. Each pass advances
     * the main looper's clock by one second, so delayed deliveries can fire. Returns the bitmap or
     * the GenerateError, or null if neither arrived in time.
     */
    private Object generate(String prompt) throws Exception {
        GenerateParams params = new GenerateParams();
        params.setPrompt(prompt);
        params.setStyle("watercolor");
        params.setResolution("96x64");
        params.setAdvancedSummary("Light:Soft,");
        params.setVersion("flux");
        AtomicReference<Object> result = new AtomicReference<>();
        AiStyleService.getInstance().generateImage(activity, params, new AiStyleService.GenerateCallback() {
            @Override
            public void onImage(Bitmap bitmap) {
                result.set(bitmap);
            }

            @Override
            public void onFailure(GenerateError error) {
                result.set(error);
            }
        });
        long end = System.currentTimeMillis() + 20_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void generateDrawsTheImageNoSoonerThanFiveSeconds() throws Exception {
        GenerateParams params = new GenerateParams();
        params.setPrompt("a red boat");
        params.setResolution("96x64");
        AtomicReference<Bitmap> result = new AtomicReference<>();
        AiStyleService.getInstance().generateImage(activity, params, new AiStyleService.GenerateCallback() {
            @Override
            public void onImage(Bitmap bitmap) {
                result.set(bitmap);
            }

            @Override
            public void onFailure(GenerateError error) {
            }
        });
        // For about 2 s of wall time only tasks already due are run, since idleMainLooper() with
        // no argument does not move the looper clock forward; a delayed image therefore cannot
        // arrive yet.
        long end = System.currentTimeMillis() + 2_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull(result.get());

        // Moving the looper clock forward five seconds releases the delayed delivery, and the
        // bitmap has the 96x64 size asked for.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(96, result.get().getWidth());
        assertEquals(64, result.get().getHeight());
    }

    @Test
    public void aGenerateCancelledWhileItWaitsDrawsNothing() {
        AtomicReference<Object> result = new AtomicReference<>();
        // Builds the request directly, so the test can deliver a response and cancel it without
        // any network; result::set serves as both the success and the error listener.
        ImageRequest request = new ImageRequest("https://ai.example/generate", result::set, result::set);
        request.deliverResponse(new ImageResult(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // The cancel comes after delivery but before the delayed post has run, so the image must
        // be dropped and result stays null even after 5 s of looper time.
        request.cancel();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(result.get());
    }

    @Test
    public void unsafeAnswersMapToGenerateErrors() throws Exception {
        // Each prompt is expected to draw a different reply from the server, which must map to the
        // matching GenerateError; a blank prompt maps to UNKNOWN_ERROR.
        assertEquals(GenerateError.NON_SAFE_PROMPT, generate("a naked statue"));
        assertEquals(GenerateError.NON_SAFE_IMAGE, generate("blood moon"));
        assertEquals(GenerateError.UNKNOWN_ERROR, generate(" "));
    }
}
