/*
 * Stand-in for the CropImageView of the android-image-cropper library, which no registry here
 * serves. It has only the members that this app calls: it shows the image, keeps its flips and
 * turns, and cuts the largest centred window of the fixed aspect ratio out of it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    Bitmap original;
    Bitmap image;
    final Matrix matrix = new Matrix();
    boolean fixedAspectRatio;
    int aspectRatioX = 1, aspectRatioY = 1;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUriAsync(final Uri uri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("CropImageView", "can't load " + uri, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                original = bitmap;
                matrix.reset();
                update();
            }
        }.execute();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
    }

    public void setAspectRatio(int x, int y) {
        aspectRatioX = x;
        aspectRatioY = y;
    }

    public void flipImageHorizontally() {
        matrix.postScale(-1, 1);
        update();
    }

    public void rotateImage(int degrees) {
        matrix.postRotate(degrees);
        update();
    }

    /**
     * The library's crop window can be dragged and resized by the user, and getCroppedImage
     * follows it. This stub has no window or touch handling, so the cut never depends on the user.
     */
    public Bitmap getCroppedImage() {
        if (image == null) {
            return null;
        }
        int w = image.getWidth(), h = image.getHeight();
        if (fixedAspectRatio) {
            if ((long) w * aspectRatioY > (long) h * aspectRatioX) {
                w = h * aspectRatioX / aspectRatioY;
            } else {
                h = w * aspectRatioY / aspectRatioX;
            }
        }
        return Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
    }

    void update() {
        if (original != null) {
            image = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            setImageBitmap(image);
        }
    }
}
