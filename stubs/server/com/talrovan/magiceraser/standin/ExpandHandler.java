package com.talrovan.magiceraser.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * POST /expand_v1?num_images=1..4, body: [4-byte big-endian length][image (JPEG)][4-byte length][mask image]
 * (grey level >= 128 = the new area to fill). Fills the new area from the image's edges inwards; image i of
 * the answer gets i extra smoothing passes. Answer: num_images times [4-byte length][PNG].
 */
final class ExpandHandler implements Endpoint {
    @Override
    public Reply handle(Call call) throws Exception {
        int count;
        try {
            count = Integer.parseInt(call.query.getOrDefault("num_images", "1"));
        } catch (NumberFormatException e) {
            return Reply.error(400, "Bad num_images");
        }
        if (count < 1 || count > 4) return Reply.error(400, "num_images must be 1 to 4");
        BufferedImage image;
        BufferedImage maskImage;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body));
            image = Pixels.decode(in.readNBytes(in.readInt()));
            maskImage = Pixels.decode(in.readNBytes(in.readInt()));
        } catch (Exception e) {
            return Reply.error(400, "Body is not [length][image][length][mask]");
        }
        boolean[] masked = Pixels.mask(maskImage, image.getWidth(), image.getHeight());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < count; i++) {
            byte[] png = Pixels.png(Pixels.fill(image, masked, i));
            out.writeInt(png.length);
            out.write(png);
        }
        return Reply.bytes(bytes.toByteArray());
    }
}
