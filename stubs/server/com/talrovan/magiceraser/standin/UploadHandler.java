package com.talrovan.magiceraser.standin;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.UUID;

/**
 * POST /upload_v1?user_type=free|pro, body: 4 bytes [h>>8, w>>8, h&0xFF, w&0xFF] (the photo's full size),
 * then the image (JPEG). Keeps the image; answers its id as 16 raw bytes (a UUID, big-endian).
 * 400 when the body is not that.
 */
final class UploadHandler implements Endpoint {
    private final StandInServer server;

    UploadHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public Reply handle(Call call) throws Exception {
        if (call.body.length < 5) return Reply.error(400, "Body too short");
        String userType = call.query.getOrDefault("user_type", "free");
        if (!userType.equals("free") && !userType.equals("pro")) return Reply.error(400, "Unknown user_type");
        int h = (call.body[0] & 0xFF) << 8 | (call.body[2] & 0xFF);
        int w = (call.body[1] & 0xFF) << 8 | (call.body[3] & 0xFF);
        BufferedImage image;
        try {
            image = Pixels.decode(Arrays.copyOfRange(call.body, 4, call.body.length));
        } catch (Exception e) {
            return Reply.error(400, "Not an image");
        }
        if (w <= 0 || h <= 0) return Reply.error(400, "Bad size header");
        UUID id = server.images.put(image);
        return Reply.bytes(ImageStore.toBytes(id));
    }
}
