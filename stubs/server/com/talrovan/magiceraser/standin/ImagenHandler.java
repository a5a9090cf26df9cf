package com.talrovan.magiceraser.standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * POST /imagen_v1?prompt=&style=&resolution=WxH&advanced=&version=, empty body. Draws a PNG computed from the
 * parameters: a gradient and one disc per prompt word, colours and places seeded by the parameters, at the
 * asked resolution (at most 1024 per side). A prompt with a word of the prompt filter's list: 460; one with a
 * word whose picture the image filter refuses: 461. No prompt or a bad resolution: 400.
 */
final class ImagenHandler implements Endpoint {
    private static final List<String> UNSAFE_PROMPT = List.of("nude", "naked", "nsfw", "porn");
    private static final List<String> UNSAFE_IMAGE = List.of("blood", "gore", "corpse");

    @Override
    public Reply handle(Call call) throws Exception {
        String prompt = call.query.getOrDefault("prompt", "").trim();
        if (prompt.isEmpty()) return Reply.error(400, "Empty prompt");
        String[] words = prompt.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        for (String word : words) {
            if (UNSAFE_PROMPT.contains(word)) return Reply.error(460, "Prompt is not safe");
        }
        for (String word : words) {
            if (UNSAFE_IMAGE.contains(word)) return Reply.error(461, "Generated image is not safe");
        }
        String[] size = call.query.getOrDefault("resolution", "1024x1024").split("x");
        int w;
        int h;
        try {
            w = Integer.parseInt(size[0]);
            h = Integer.parseInt(size[1]);
        } catch (RuntimeException e) {
            return Reply.error(400, "Bad resolution");
        }
        if (w < 1 || h < 1 || w > 1024 || h > 1024) return Reply.error(400, "Resolution out of range");

        Random random = new Random((prompt + "|" + call.query.get("style") + "|" + call.query.get("advanced")
                + "|" + call.query.get("version")).hashCode());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(random.nextInt(0xFFFFFF)), w, h, new Color(random.nextInt(0xFFFFFF))));
        g.fillRect(0, 0, w, h);
        for (String word : words) {
            if (word.isEmpty()) continue;
            int r = Math.max(2, Math.min(w, h) * (2 + word.length()) / 40);
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.fillOval(random.nextInt(w) - r / 2, random.nextInt(h) - r / 2, r, r);
        }
        g.dispose();
        return new Reply(200, "image/png", Pixels.png(image));
    }
}
