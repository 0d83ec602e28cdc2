/*
 * Builds a custom toast view in code, a light grey rounded box with padding around black text, and
 * shows it centered on the screen for the given duration.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

    private static View createToastView(Context context, String msg) {
        float radius = ToastUtil.dpToPx(context, 6);
        // The array holds an x and y radius for each of the four corners, so all corners get the
        // same 6 dp rounding.
        RoundRectShape rect = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
        ShapeDrawable bg = new ShapeDrawable(rect);
        bg.getPaint().setColor(Color.argb(255, 240, 240, 240));
        bg.getPaint().setStyle(Paint.Style.FILL);
        bg.getPaint().setAntiAlias(true);
        // setFlags replaces all paint flags, leaving only anti-aliasing set.
        bg.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(ToastUtil.dpToPx(context, 24), ToastUtil.dpToPx(context, 12), ToastUtil.dpToPx(context, 24), ToastUtil.dpToPx(context, 12));
        layout.setBackground(bg);
        TextView tv = new TextView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        // The size is in sp, the TextView default unit.
        tv.setTextSize(14);
        tv.setText(msg);
        // Adds 4 dp between lines, with a multiplier of 1 so the normal line height is kept.
        tv.setLineSpacing(ToastUtil.dpToPx(context, 4), 1);
        tv.setTextColor(Color.BLACK);
        layout.addView(tv);
        return layout;
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel; for example 6 dp at density 2.75
     * gives 16.5 plus 0.5, which is 17.
     */
    private static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static void showLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    public static void show(Context context, String msg, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(createToastView(context, msg));
        toast.show();
    }

}
