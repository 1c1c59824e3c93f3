/*
 * Scales a bitmap by separate width and height factors into a new filtered bitmap; 0.5 and 2 halve
 * its width and double its height.
 */
package com.brimetro.slots.free;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

	public Bitmap resizeBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight)
	{
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
