/*
 * Fills a view with its background image repeated left to right, anchored at the right edge. The
 * inflating constructors read android:background themselves and, when it names a resource, replace
 * the background the base View already set with a tiled bitmap. The one-argument constructor keeps
 * plain View behaviour.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class VerticalTiledView extends View {
    public VerticalTiledView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from a layout.
     */
    public VerticalTiledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VerticalTiledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    // Attributes
    static int[] ATTRS = new int[]{
        android.R.attr.background     // [0] background
    };

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // -1 when no background resource is given, in which case the background the base View set
        // is left as is.
        int backImageId = a.getResourceId(0, -1);   // Background image id
        if (backImageId != -1) {
            Resources res = context.getResources();
            // Decoded as a bitmap, so the attribute needs to name an image resource for tiling to
            // apply.
            Bitmap backWaveImage = BitmapFactory.decodeResource(res, backImageId);
            BitmapDrawable backWave = new BitmapDrawable(res, backWaveImage);
            backWave.setTileModeX(Shader.TileMode.REPEAT);     // Left <--> Right
            backWave.setGravity(Gravity.RIGHT);         // Anchor point at right
            // setBackground exists only from API 16, so older versions use the deprecated call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                setBackgroundDrawable(backWave);
            else
                setBackground(backWave);
        }
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Adds no drawing of its own; everything shown comes from the background.
        super.onDraw(canvas);
    }
}
