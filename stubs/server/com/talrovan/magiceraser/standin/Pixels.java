package com.talrovan.magiceraser.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

/** Image coding and the fill that inpaint and expand share: masked pixels take the colour of the pixels around them. */
final class Pixels {
    private Pixels() {
    }

    static BufferedImage decode(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("not an image");
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(image, 0, 0, null);
        return argb;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The mask image (grey level, white = masked) as a flag per pixel of a w x h image, sampled to that size. */
    static boolean[] mask(BufferedImage mask, int w, int h) {
        boolean[] masked = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = mask.getRGB(x * mask.getWidth() / w, y * mask.getHeight() / h);
                masked[y * w + x] = (rgb & 0xFF) >= 128;
            }
        }
        return masked;
    }

    /** A white-on-black image of the mask. */
    static BufferedImage maskImage(boolean[] masked, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < masked.length; i++) out.setRGB(i % w, i / w, masked[i] ? 0xFFFFFF : 0);
        return out;
    }

    /**
     * A copy of the image whose masked pixels are filled from the outside in: each takes the mean of its
     * already known 8 neighbours, in breadth-first order from the unmasked area. Then {@code smoothing}
     * passes of a 3x3 mean over the filled pixels.
     */
    static BufferedImage fill(BufferedImage image, boolean[] masked, int smoothing) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = image.getRGB(0, 0, w, h, null, 0, w);
        boolean[] known = new boolean[w * h];
        boolean[] queued = new boolean[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < px.length; i++) known[i] = !masked[i];
        for (int i = 0; i < px.length; i++) {
            if (!known[i] && hasKnownNeighbour(known, i, w, h)) {
                queue.add(i);
                queued[i] = true;
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            px[i] = mean(px, known, i, w, h);
            known[i] = true;
            forNeighbours(i, w, h, n -> {
                if (!known[n] && !queued[n]) {
                    queued[n] = true;
                    queue.add(n);
                }
            });
        }
        for (int i = 0; i < px.length; i++) if (!known[i]) px[i] = 0xFF808080; // nothing to fill from
        for (int pass = 0; pass < smoothing; pass++) {
            int[] copy = px.clone();
            boolean[] all = new boolean[w * h];
            java.util.Arrays.fill(all, true);
            for (int i = 0; i < px.length; i++) if (masked[i]) px[i] = mean(copy, all, i, w, h);
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    private static boolean hasKnownNeighbour(boolean[] known, int i, int w, int h) {
        boolean[] found = {false};
        forNeighbours(i, w, h, n -> found[0] |= known[n]);
        return found[0];
    }

    private static int mean(int[] px, boolean[] known, int i, int w, int h) {
        long[] sum = new long[5];
        forNeighbours(i, w, h, n -> {
            if (!known[n]) return;
            int c = px[n];
            sum[0] += c >>> 24;
            sum[1] += (c >> 16) & 0xFF;
            sum[2] += (c >> 8) & 0xFF;
            sum[3] += c & 0xFF;
            sum[4]++;
        });
        if (sum[4] == 0) return px[i];
        long k = sum[4];
        return (int) (sum[0] / k << 24 | sum[1] / k << 16 | sum[2] / k << 8 | sum[3] / k);
    }

    private static void forNeighbours(int i, int w, int h, java.util.function.IntConsumer action) {
        int x = i % w;
        int y = i / w;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                int ny = y + dy;
                if ((dx != 0 || dy != 0) && nx >= 0 && ny >= 0 && nx < w && ny < h) action.accept(ny * w + nx);
            }
        }
    }
}
