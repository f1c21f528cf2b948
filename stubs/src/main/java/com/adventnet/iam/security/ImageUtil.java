/* Stand-in for the platform's image helpers: size-checked image reading, Base64 images and QR codes (ZXing). */
package com.adventnet.iam.security;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtil {

    private static final int MFA_QR_SIZE = 200;

    /**
     * Reads an image whose width and height are at most maxDimension pixels; the size is read from
     * the header before the pixels are decoded.
     */
    public static BufferedImage getBufferedImageWithDimensionsCheck(File file, long maxDimension) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = input == null ? null : ImageIO.getImageReaders(input);
            if (readers == null || !readers.hasNext()) {
                throw new IAMSecurityException("UNMATCHED_FILE_CONTENT_TYPE");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                if (reader.getWidth(0) > maxDimension || reader.getHeight(0) > maxDimension) {
                    throw new IAMSecurityException("IMAGE_DIMENSIONS_MORE_THAN_ALLOWED");
                }
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    /** Base64 of the image file's bytes; the module names the caller's file-access area. */
    public static String getBase64Image(String imagePath, Enum<?> module) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(imagePath).toPath()));
    }

    /** Writes a PNG QR code of the text as folder/fileName. */
    public static void generateQRCode(String text, String fileName, String folder, int size) throws IOException, WriterException {
        File file = new File(folder, fileName);
        file.getParentFile().mkdirs();
        MatrixToImageWriter.writeToPath(encode(text, size), "PNG", file.toPath());
    }

    /** Base64 of a PNG QR code of the text. */
    public static String getQRImageAsBase64String(String text, int size) throws IOException, WriterException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(encode(text, size), "PNG", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    public static String generateQRCodeForMFA(String code) throws IOException, WriterException {
        return getQRImageAsBase64String(code, MFA_QR_SIZE);
    }

    private static BitMatrix encode(String text, int size) throws WriterException {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }
}
