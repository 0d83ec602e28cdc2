/*
 * Applies a bitmap transformation in place to a referenced bitmap and returns true; returns false
 * and does nothing when either argument is null.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.Build;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.transformation.BitmapTransformation;

public final class BitmapUtils {
	
	public static boolean loadBitmap(BitmapTransformation transformation, CloseableReference<Bitmap> bitmapRef) {
		if (transformation != null && bitmapRef != null) {
			Bitmap bitmap = bitmapRef.get();
			// setHasAlpha needs API 12 or later, and alpha is set before transforming only when
			// the transformation changes transparency.
			if (Build.VERSION.SDK_INT >= 12 && transformation.modifiesTransparency()) {
				bitmap.setHasAlpha(true);
			}
			transformation.transform(bitmap);
			return true;
		}
		return false;
	}
	
}
