package com.calvodex.adssp.server.util;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Image helpers of the product: the size a logo is shown at, besides the platform's Base64 images
 * and QR codes.
 */
public class ImageUtil extends com.adventnet.iam.security.ImageUtil {

    private static final Logger LOGGER = Logger.getLogger(ImageUtil.class.getName());

    /**
     * The size (ImageWidth, ImageHeight) the image is shown at within the box: its own size when
     * it fits, else scaled down to fit, keeping its proportions. Empty when the file is no
     * readable image.
     */
    public static Properties getImageDimension(String imagePath, int maxWidth, int maxHeight) {
        Properties dimension = new Properties();
        try (ImageInputStream input = ImageIO.createImageInputStream(new File(imagePath))) {
            java.util.Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                return dimension;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                double scale = Math.min(1.0, Math.min((double) maxWidth / width, (double) maxHeight / height));
                dimension.put("ImageWidth", Integer.valueOf((int) Math.round(width * scale)));
                dimension.put("ImageHeight", Integer.valueOf((int) Math.round(height * scale)));
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Size of image " + imagePath + " not read", e);
        }
        return dimension;
    }
}
