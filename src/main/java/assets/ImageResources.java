/*
 * Draws each control image on demand as a 48 by 48 pixel ARGB bitmap holding one anti-aliased
 * shape in an opaque colour. Every getter calls shape, so each call returns a new bitmap.
 */
package assets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Placeholder art drawn in code: one solid shape per image, its colour telling the control and
 * its state apart.
 */
public final class ImageResources {
    private static final int SIZE = 48;
    private static final int CIRCLE = 0, SQUARE = 1, TRIANGLE = 2;

    private ImageResources() {
    }

    /** A red circle. */
    public static Bitmap getCloseButtonBitmap() {
        return shape(CIRCLE, 0xFFD32F2F);
    }

    /** A green triangle: the video is paused, a click plays it. */
    public static Bitmap getPlayBitmap() {
        return shape(TRIANGLE, 0xFF43A047);
    }

    /** An amber square: the video plays, a click pauses it. */
    public static Bitmap getPauseBitmap() {
        return shape(SQUARE, 0xFFFFA000);
    }

    /** A blue circle. */
    public static Bitmap getReplayBitmap() {
        return shape(CIRCLE, 0xFF1E88E5);
    }

    /** A white square: sound on. */
    public static Bitmap getSoundOnBitmap() {
        return shape(SQUARE, 0xFFFFFFFF);
    }

    /** A grey square: sound off. */
    public static Bitmap getSoundOffBitmap() {
        return shape(SQUARE, 0xFF757575);
    }

    /** A purple circle marking a 360 video. */
    public static Bitmap getIcon360Bitmap() {
        return shape(CIRCLE, 0xFF8E24AA);
    }

    private static Bitmap shape(int kind, int color) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // A margin of SIZE / 8, which is 6 px, on every side: the circle is centred at 24 with
        // radius 18, and the square spans 6 to 42.
        int m = SIZE / 8;
        if (kind == CIRCLE) {
            canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f - m, paint);
        } else if (kind == SQUARE) {
            canvas.drawRect(m, m, SIZE - m, SIZE - m, paint);
        } else {
            // A right-pointing triangle from the top left (6, 6) through the right middle (42, 24)
            // to the bottom left (6, 42). Any kind other than CIRCLE or SQUARE draws it.
            Path path = new Path();
            path.moveTo(m, m);
            path.lineTo(SIZE - m, SIZE / 2f);
            path.lineTo(m, SIZE - m);
            path.close();
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }
}
