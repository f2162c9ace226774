/*
 * An ImageView that can show its android:src bitmap flipped left-right, top-bottom or both, as
 * chosen by the mirrorDirectionX and mirrorDirectionY attributes of the MirroredImageView
 * styleable. The constructors that take attributes decode the src resource and scale it by -1 on
 * each chosen axis. They then replace the view's image with the result. The context-only
 * constructor does no mirroring.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.galvanor.muslimakundaligi.R;

public class MirrorImageView extends ImageView {

	static String		TAG		= "MirrorImageView";
	/**
	 * One-entry attribute list, so index 0 of the TypedArray is android:src.
	 */
	static int[]		ATTRS	= { android.R.attr.src };

	public MirrorImageView(Context context) {
		super(context);
	}

	public MirrorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MirrorImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
		// -1 means no src was given; then nothing is mirrored and the array is just recycled at
		// the end.
		int resId = typedArray.getResourceId(0, -1);
		Log.d(TAG, "preInit");
		if (resId != -1) {
			// The first array is recycled before the variable is reused, and the final recycle
			// covers whichever array is live, so each is recycled exactly once.
			typedArray.recycle();
			typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.MirroredImageView);
			boolean mirrorDirectionX = typedArray.getBoolean(R.styleable.MirroredImageView_mirrorDirectionX, false);
			boolean mirrorDirectionY = typedArray.getBoolean(R.styleable.MirroredImageView_mirrorDirectionY, false);

			/* Create the mirrored image */

			/* First get an appropriate resource... */
			Resources res = context.getResources();

			Bitmap backImage = BitmapFactory.decodeResource(res, resId);

			Matrix matrix = new Matrix();
			// For example, X true and Y false gives preScale(-1, 1), a left-right flip; both false
			// gives an unflipped copy.
			matrix.preScale(mirrorDirectionX ? -1 : 1,
					mirrorDirectionY ? -1 : 1);

			// Makes a new bitmap from the whole source with the matrix applied; false turns off
			// filtering.
			Bitmap mirroredBitmap = Bitmap.createBitmap(backImage, 0, 0,
					backImage.getWidth(), backImage.getHeight(), matrix, false);
			/* ... and now apply the mirrored bitmap to the view */
			setImageBitmap(mirroredBitmap);
			Log.d(TAG, "initSuccessfull");
		}
		typedArray.recycle();

	}
}
