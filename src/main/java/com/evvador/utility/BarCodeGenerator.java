/*
 * Turns a text payload into a barcode Bitmap with ZXing. The public generate method left-pads
 * short EAN-13 content with zeros, encodes it into a BitMatrix and hands the matrix to
 * BarcodeEncoder for rendering, returning null when encoding fails. A second, private path encodes
 * with an optional character-set hint and paints the matrix pixel by pixel into an RGB_565 bitmap.
 * guessAppropriateEncoding decides whether that hint is set.
 */
package com.evvador.utility;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.EnumMap;
import java.util.Map;

public class BarCodeGenerator {

    public static final String TAG = "BarCodeGenerator";

    private final static int WHITE = 0xFFFFFFFF;
    private final static int BLACK = 0xFF000000;

    public static Bitmap generate(String data, BarcodeFormat format, int widthPx, int heightPx) {
        final com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
        final Bitmap bitmap;
        BitMatrix bm;
        try {

            // pad EAN-13 content with leading zeros up to 12 digits
            if (format == BarcodeFormat.EAN_13 && data.length() < 12) {
                // Number of zeros needed. For data "123" this is 9, and nine inserts at index 0
                // give "000000000123". Content of 12 or more characters is left unchanged.
                int i = 12 - data.length();
                StringBuilder sb = new StringBuilder(data);
                for (int i2 = 0; i2< i; i2++)
                    sb.insert(0,"0");

                data = sb.toString();
            }

            // The requested width is multiplied by ten before encoding, so widthPx 40 asks ZXing
            // for a 400-pixel-wide matrix; the height is passed as is.
            bm = writer.encode(data, format, widthPx*10, heightPx);

            final BarcodeEncoder encoder = new BarcodeEncoder();
            bitmap = encoder.createBitmap(bm);
        } catch (WriterException e) {
            // Encoding failures are printed and reported to the caller as a null bitmap, so
            // callers must check the result.
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        Bitmap bitmap;
        if (contents == null) {
            return null;
        } else {
            // A non-null result becomes a CHARACTER_SET hint; otherwise hints stay null and the
            // writer uses its default character set.
            String encoding = guessAppropriateEncoding(contents);
            Map<EncodeHintType, Object> hints = null;
            if (encoding != null) {
                hints = new EnumMap(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
            }

            MultiFormatWriter writer = new MultiFormatWriter();

            BitMatrix result;
            // Content that the chosen format rejects surfaces as IllegalArgumentException and
            // becomes a null bitmap, while a WriterException still propagates to the caller.
            try {
                result = writer.encode(contents, format, width, height, hints);
            } catch (IllegalArgumentException e) {
                return null;
            }

            int width2 = result.getWidth();
            int height2 = result.getHeight();
            int[] pixels = new int[width2 * height2];

            for(int y = 0; y < height2; ++y) {
                int offset = y * width2;

                for(int x = 0; x < width2; ++x) {
                    // -16777216 is 0xFF000000 (opaque black) for set modules and -1 is 0xFFFFFFFF
                    // (opaque white) for the rest. The pixels are stored row by row, so the index
                    // is y * width2 + x.
                    pixels[offset + x] = result.get(x, y) ? -16777216 : -1;
                }
            }

            bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
            return bitmap;
        }
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        // Any character above 255 lies outside ISO-8859-1, so one such character is enough to ask
        // for UTF-8. Text entirely within 0 to 255 returns null.
        for(int i = 0; i < contents.length(); ++i) {
            if (contents.charAt(i) > 255) {
                return "UTF-8";
            }
        }

        return null;
    }
}
