/*
 * Stand-in for the native face detector behind android.media.FaceDetector, a device facility whose
 * natives are empty under Robolectric. A plain rule on the bitmap's pixels: the skin-coloured ones
 * make one face when there are enough of them. Registered for every run in robolectric.properties.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    float midX, midY, width;

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        long count = 0, sumX = 0, sumY = 0;
        int minX = Integer.MAX_VALUE, maxX = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                if (r > 95 && g > 40 && b > 20 && r - Math.max(g, b) > 15) {
                    count++;
                    sumX += x;
                    sumY += y;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
            }
        }
        if (count * 100 < (long) bitmap.getWidth() * bitmap.getHeight()) {
            return 0;
        }
        midX = (float) sumX / count;
        midY = (float) sumY / count;
        width = maxX - minX + 1;
        return 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) throws Exception {
        set(face, "mMidPointX", midX);
        set(face, "mMidPointY", midY);
        set(face, "mEyesDist", width * 2 / 5);
    }

    static void set(FaceDetector.Face face, String name, float value) throws Exception {
        Field field = FaceDetector.Face.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setFloat(face, value);
    }
}
