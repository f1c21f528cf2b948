package com.calvodex.adssp.server.util.file;

import java.awt.image.BufferedImage;
import java.io.File;

import org.json.JSONObject;

/**
 * Sizes of uploaded images.
 */
public class ImageUtil {

    /** The largest width or height of an uploaded image that is read at all. */
    private static final long MAX_DIMENSION = 10000L;

    /**
     * The pixel size of the image as ImageWidth and ImageHeight. A file that is no image, or is
     * larger than 10000 pixels either way, throws.
     */
    public static JSONObject getImageDimension(File imageFile) throws Exception {
        BufferedImage image = com.adventnet.iam.security.ImageUtil.getBufferedImageWithDimensionsCheck(imageFile, MAX_DIMENSION);
        JSONObject dimension = new JSONObject();
        dimension.put("ImageWidth", image.getWidth());
        dimension.put("ImageHeight", image.getHeight());
        return dimension;
    }
}
