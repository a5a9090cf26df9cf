package com.talrovan.magiceraser.standin;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * POST /segment_v1, body: the 16-byte id of an uploaded image, then 4-byte big-endian ints: the photo's width
 * and height on the client, the number of points, and each point (x, y) in those client pixels. Each point
 * selects the region around it whose colour stays near the colour at the point (4-connected fill). Answer: a
 * PNG of the stored image's size, opaque over the selected regions and transparent elsewhere.
 * 400 {"detail"} for an unknown id (the app uploads again) or a bad body.
 */
final class SegmentHandler implements Endpoint {
    private static final int TOLERANCE = 48;
    private final StandInServer server;

    SegmentHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public Reply handle(Call call) throws Exception {
        if (call.body.length < 28) return Reply.error(400, "Body too short");
        BufferedImage image = server.images.get(ImageStore.fromBytes(call.body));
        if (image == null) return Reply.error(400, "Unknown image id");
        ByteBuffer in = ByteBuffer.wrap(call.body, 16, call.body.length - 16);
        int clientW = in.getInt();
        int clientH = in.getInt();
        int count = in.getInt();
        if (clientW <= 0 || clientH <= 0 || count < 0 || in.remaining() != count * 8) {
            return Reply.error(400, "Bad points");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = image.getRGB(0, 0, w, h, null, 0, w);
        boolean[] selected = new boolean[w * h];
        for (int i = 0; i < count; i++) {
            int x = (int) ((long) in.getInt() * w / clientW);
            int y = (int) ((long) in.getInt() * h / clientH);
            if (x >= 0 && y >= 0 && x < w && y < h) fillFrom(px, w, h, x, y, selected);
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < selected.length; i++) out.setRGB(i % w, i / w, selected[i] ? 0xFFFFFFFF : 0);
        return new Reply(200, "image/png", Pixels.png(out));
    }

    private static void fillFrom(int[] px, int w, int h, int x, int y, boolean[] selected) {
        int seed = px[y * w + x];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * w + x);
        selected[y * w + x] = true;
        while (!queue.isEmpty()) {
            int p = queue.poll();
            int px0 = p % w;
            int py0 = p / w;
            int[] next = {px0 > 0 ? p - 1 : -1, px0 < w - 1 ? p + 1 : -1, py0 > 0 ? p - w : -1, py0 < h - 1 ? p + w : -1};
            for (int n : next) {
                if (n >= 0 && !selected[n] && near(px[n], seed)) {
                    selected[n] = true;
                    queue.add(n);
                }
            }
        }
    }

    private static boolean near(int a, int b) {
        return Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)) <= TOLERANCE
                && Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)) <= TOLERANCE
                && Math.abs((a & 0xFF) - (b & 0xFF)) <= TOLERANCE;
    }
}
