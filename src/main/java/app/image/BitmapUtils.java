package app.image;

import android.graphics.Bitmap;
import android.os.Build;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.transformation.BitmapTransformation;

public final class BitmapUtils {
	
	public static boolean loadBitmap(BitmapTransformation cb, CloseableReference<Bitmap> dr) {
		if (cb != null && dr != null) {
			Bitmap bitmap = dr.get();
			if (Build.VERSION.SDK_INT >= 12 && cb.modifiesTransparency()) {
				bitmap.setHasAlpha(true);
			}
			cb.transform(bitmap);
			return true;
		}
		return false;
	}
	
}
