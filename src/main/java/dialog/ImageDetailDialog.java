/*
 * Opens an image file in a full-screen dialog, decoding it down-sampled so that a large photo fits
 * in memory. The file name and the image's original pixel size are shown beneath, and a tap on the
 * image or the text dismisses the dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvavio.audiocut.R;

import java.io.File;

/** Shows an image file full screen with its name and pixel size; a tap closes it. */
public class ImageDetailDialog extends Dialog {

    private final String path;

    public ImageDetailDialog(Context context, String path) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_detail);

        ImageView iv_image = findViewById(R.id.iv_image);
        TextView tv_info = findViewById(R.id.tv_info);

        // Reads the size first, then decodes at most about twice the screen size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int max = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
        int sample = 1;
        // Doubles the sample until both sides fit. On a 1080×2340 screen max is 4680, so a
        // 6000×4000 image decodes with sample 2 at 3000×2000.
        while (width / sample > max || height / sample > max) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        iv_image.setImageBitmap(bitmap);

        String name = new File(path).getName();
        // If the bounds pass could not read the file, the size is not positive, the loop never ran
        // and the bitmap is null, so only the name is shown.
        tv_info.setText(width > 0 ? name + "  " + width + "×" + height : name);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        iv_image.setOnClickListener(close);
        tv_info.setOnClickListener(close);
    }
}
