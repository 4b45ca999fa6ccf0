package com.synotro.contentmanagerlib.Util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers.
 */
public class BitmapHelper {

    /**
     * Compresses the bitmap as PNG when the type names png, else as JPEG.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, String type) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = type != null && type.toLowerCase().contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        bitmap.compress(format, 100, stream);
        return stream.toByteArray();
    }
}
