package com.talrovan.magiceraser.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * POST /inpaint_v7 and /inpaint_pro_v7, body: the 16-byte id of an uploaded (or earlier inpainted) image, then
 * the mask as an image (grey level >= 128 = remove). Fills the masked pixels from the unmasked ones around
 * them (pro: two more smoothing passes) and keeps the result under a new id. Answer: the new id (16 bytes),
 * [4-byte big-endian length][capture PNG: white where pixels changed], [4-byte length][output PNG].
 * 400 {"detail"} for an unknown id (the app uploads again) or a bad mask.
 */
final class InpaintHandler implements Endpoint {
    private final StandInServer server;
    private final boolean pro;

    InpaintHandler(StandInServer server, boolean pro) {
        this.server = server;
        this.pro = pro;
    }

    @Override
    public Reply handle(Call call) throws Exception {
        if (call.body.length <= 16) return Reply.error(400, "Body too short");
        BufferedImage image = server.images.get(ImageStore.fromBytes(call.body));
        if (image == null) return Reply.error(400, "Unknown image id");
        BufferedImage maskImage;
        try {
            maskImage = Pixels.decode(Arrays.copyOfRange(call.body, 16, call.body.length));
        } catch (Exception e) {
            return Reply.error(400, "Mask is not an image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[] masked = Pixels.mask(maskImage, w, h);
        BufferedImage output = Pixels.fill(image, masked, pro ? 2 : 0);
        UUID id = server.images.put(output);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(ImageStore.toBytes(id));
        byte[] capture = Pixels.png(Pixels.maskImage(masked, w, h));
        out.writeInt(capture.length);
        out.write(capture);
        byte[] result = Pixels.png(output);
        out.writeInt(result.length);
        out.write(result);
        return Reply.bytes(bytes.toByteArray());
    }
}
