package com.talrovan.magiceraser.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the background-removal service. POST /cutout_v1?user_type=free|pro, body as /upload_v1:
 * 4 bytes [h>>8, w>>8, h&0xFF, w&0xFF], then the image (JPEG). Keeps the image and answers its id
 * (16 raw bytes, a UUID) followed by a PNG mask of the image's size: opaque where the pixel stands
 * out from the background colour (the mean of the border pixels), transparent elsewhere.
 * 400 when the body is not that, 422 when nothing stands out.
 */
final class CutoutHandler implements Endpoint {
    private static final int THRESHOLD = 48;
    private final StandInServer server;

    CutoutHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public Reply handle(Call call) throws Exception {
        if (call.body.length < 5) return Reply.error(400, "Body too short");
        String userType = call.query.getOrDefault("user_type", "free");
        if (!userType.equals("free") && !userType.equals("pro")) return Reply.error(400, "Unknown user_type");
        BufferedImage image;
        try {
            image = Pixels.decode(Arrays.copyOfRange(call.body, 4, call.body.length));
        } catch (Exception e) {
            return Reply.error(400, "Not an image");
        }
        int w = image.getWidth(), h = image.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int c = image.getRGB(x, y);
                r += c >> 16 & 0xFF; g += c >> 8 & 0xFF; b += c & 0xFF; n++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[]{0, w - 1}) {
                int c = image.getRGB(x, y);
                r += c >> 16 & 0xFF; g += c >> 8 & 0xFF; b += c & 0xFF; n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        boolean any = false;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.getRGB(x, y);
                int d = Math.abs((c >> 16 & 0xFF) - br) + Math.abs((c >> 8 & 0xFF) - bg) + Math.abs((c & 0xFF) - bb);
                boolean fg = d > THRESHOLD;
                any |= fg;
                mask.setRGB(x, y, fg ? 0xFFFFFFFF : 0x00000000);
            }
        }
        if (!any) return Reply.error(422, "No foreground found");
        UUID id = server.images.put(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ImageStore.toBytes(id));
        out.write(Pixels.png(mask));
        return Reply.bytes(out.toByteArray());
    }
}
