package com.synotro.parleylib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Determines the best sampleSize for an image, calculates and returns the image
     *
     * @param uri The URI of the image
     * @return The optimized bitmap to transmit over the internet
     */
    public static Bitmap getAcceptableBitmap(Uri uri) {
        Bitmap bitmap = getResizedBitmap(uri);
        return rotateToTheRightOrientation(uri.getPath(), bitmap);
    }

    /**
     * The first decode reads only the size; the second decodes at the chosen sample size, so the
     * full image is never held in memory.
     */
    private static Bitmap getResizedBitmap(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, 1024);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(uri.getPath(), options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, Integer maxSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images with both sides at most maxSize keep sample size 1. For 4000x3000 with 1024, the
        // ratios round to 4 and 3, so 3 is taken; 12,000,000 / 9 is under the 2,097,152 cap, so it
        // stays 3.
        if (height > maxSize || width > maxSize) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) maxSize);
            final int widthRatio = Math.round((float) width / (float) maxSize);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory of the device.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = maxSize * maxSize * 2;

            // For a 8000x1000 panorama the ratios are 8 and 1; 8,000,000 / 1 is over the cap, so
            // the loop stops at 2, when 8,000,000 / 4 falls below it.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    private static Bitmap rotateToTheRightOrientation(String imagePath, Bitmap bitmap) {
        Bitmap rotatedBitmap = bitmap;
        try {
            // Orientation is read from the file, since a decoded bitmap carries no EXIF data.
            // Flipped orientations are not handled and pass through unrotated.
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
            }
            if (rotationAngle != 0) {

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                Matrix matrix = new Matrix();
                matrix.preRotate(rotationAngle);
                // Rotating by 90 or 270 swaps the width and height of the result.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally means any failure yields the unrotated bitmap rather than an
            // exception.
            return rotatedBitmap;
        }
    }

    /**
     * Caches the Bitmap in the default location under the give filename
     *
     * @param bitmap   The bitmap to cache
     * @param fileName The file name to save the Bitmap with
     */
    public static void cacheBitmap(Bitmap bitmap, String fileName) {
        FileOutputStream fileOutputStream = null;
        String file_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        try {
            File dir = new File(file_path + Constants.CHATMESSAGES_DIRNAME);

            // Any existing file of the same name is deleted and replaced, so a name maps to one
            // image.
            dir.mkdirs();
            File outFile = new File(dir, fileName);
            if (outFile.exists()) {
                outFile.delete();
            }

            outFile.createNewFile();
            fileOutputStream = new FileOutputStream(outFile);
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap retrieveCachedBitmap(String fileName) {
        String file_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        // Returns null if the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(file_path + Constants.CHATMESSAGES_DIRNAME + "/" + fileName);
    }

    public static String getCachedImageLocation(String fileName) {
        String file_path = "file://" + Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        return file_path + Constants.CHATMESSAGES_DIRNAME + "/" + fileName;
    }

    public static void removeCachedImage(String path) {
        new File(path).delete();
    }

}
