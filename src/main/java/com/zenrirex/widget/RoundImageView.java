/*
 * Shows its image as a circle whose diameter is the view's width. toCircle scales the source to
 * cover a size-by-size square, centres it and masks it with a filled circle. setImageBitmap
 * converts at once when the width is known; otherwise onDraw converts the current BitmapDrawable
 * on the next draw. Every image setter clears the rounded flag and a finished conversion sets it,
 * so an image is converted only once.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {

    private boolean rounded;

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * The shorter side is scaled to size and the longer side keeps the aspect ratio. Example: a
     * 100x200 bitmap with size 50 gives w 50, h 100 and top -25, so dst runs from 0,-25 to 50,75
     * and the middle of the image is kept.
     */
    public static Bitmap toCircle(Bitmap bitmap, int size) {
        int w, h;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            w = size;
            h = (int) (w / ((float) bitmap.getWidth() / bitmap.getHeight()));
        } else {
            h = size;
            w = (int) (h / ((float) bitmap.getHeight() / bitmap.getWidth()));
        }
        if (bitmap.getWidth() != size || bitmap.getHeight() != size) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
        }
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(circle);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        int r = size / 2;
        // With SRC_IN below, bitmap pixels land only inside this circle, so the corners stay
        // transparent.
        canvas.drawCircle(r, r, r, paint);
        Rect src = new Rect(0, 0, w, h);
        int left = (size - w) / 2;
        int top = (size - h) / 2;
        Rect dst = new Rect(left, top, size - left, size - top);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return circle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!rounded) {
            Drawable drawable = getDrawable();
            int w = getWidth();
            if (w > 0 && drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    // Rounds a mutable ARGB_8888 copy and recycles that copy afterwards.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap circle = toCircle(bitmap, w);
                    // Calls the superclass setter so that this class's setImageBitmap does not run
                    // toCircle a second time.
                    super.setImageBitmap(circle);
                    bitmap.recycle();
                    rounded = true;
                }
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        rounded = false;
        int w = getWidth();
        // Before layout the width is 0, so the bitmap is kept as is and onDraw rounds it later.
        if (w > 0 && bitmap != null) {
            Bitmap circle = toCircle(bitmap, w);
            super.setImageBitmap(circle);
            rounded = true;
        } else {
            super.setImageBitmap(bitmap);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        rounded = false;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        rounded = false;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        rounded = false;
        super.setImageURI(uri);
    }

}
