package app.image;

import android.graphics.Bitmap;
import android.os.Build;

import reference.ResourceReference;

public final class BitmapUtils {
	
	public static boolean loadBitmap(BitmapTransform cb, ResourceReference<Bitmap> dr) {
		if (cb != null && dr != null) {
			Bitmap bitmap = dr.get();
			if (Build.VERSION.SDK_INT >= 12 && cb.modifiesAlpha()) {
				bitmap.setHasAlpha(true);
			}
			cb.transform(bitmap);
			return true;
		}
		return false;
	}
	
}
