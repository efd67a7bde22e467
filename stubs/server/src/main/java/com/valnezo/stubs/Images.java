package com.valnezo.stubs;

// Part of the stand-in for the SDK's API server and ad network: the GIF and PNG files their URLs
// name (/img/<name>.gif|.png), made in memory as solid images of one colour derived from the name.

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class Images {
    private Images() {
    }

    /** The colour of the image called name, as 0xRRGGBB. */
    public static int colorOf(String name) {
        float hue = (name.hashCode() & 0xffff) / 65536f;
        return Color.HSBtoRGB(hue, 0.6f, 0.9f) & 0xffffff;
    }

    /** format is "gif" or "png". */
    public static byte[] render(String name, String format, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = colorOf(name);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("no ImageIO writer for " + format);
        }
        return out.toByteArray();
    }
}
