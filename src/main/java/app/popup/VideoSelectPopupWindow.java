/*
 * Shows the chosen videos as a full-width list that slides up from below and rests with its bottom
 * edge on an anchor view. initViews builds the adapter once from the given list and selection map
 * and forwards item taps to the caller's listener. showAnchored measures the content, computes the
 * position and animates it in. updateSelection removes an item, resizes the list and moves the
 * window. dismiss runs a slide-down before the real dismissal; the dismissing flag blocks repeat
 * calls during it and is reset when the animation ends or on the next show.
 */
package app.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.R;
import com.solvavio.adapter.SelectedVideoPopupAdapter;
import com.solvavio.bean.VideoInfoBean;

import java.util.LinkedHashMap;
import java.util.List;

public class VideoSelectPopupWindow extends PopupWindow {

    private Activity activity;
    private View contentView;
    private RecyclerView recyclerView;
    private SelectedVideoPopupAdapter adapter;

    private List<VideoInfoBean> videoList;
    /**
     * Reassigned only by updateSelection; the adapter keeps the map it received in initViews.
     */
    private LinkedHashMap<String, VideoInfoBean> selectedVideos;
    private VideoSelectListener listener;

    /**
     * Kept by showAnchored for refreshPosition; null until the first show, which makes
     * refreshPosition a no-op.
     */
    private View anchorView;
    /**
     * True only while the slide-out animation runs.
     */
    private boolean dismissing;

    public interface VideoSelectListener {
        void onVideoSelected(VideoInfoBean video);
    }

    public VideoSelectPopupWindow(Activity activity,
            List<VideoInfoBean> videoList,
            LinkedHashMap<String, VideoInfoBean> selectedVideos,
            VideoSelectListener listener) {
        super(activity);
        this.activity = activity;
        this.videoList = videoList;
        this.selectedVideos = selectedVideos;
        this.listener = listener;
        initViews();
    }

    /**
     * Rounds to the nearest pixel: 70 dp at density 1.5 is 105.0 and stays 105, while 70 dp at
     * density 2.625 is 183.75 and becomes 184.
     */
    private int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Measures at exactly the screen width with unbounded height so the measured height matches
     * the current list, then puts the bottom edge on the anchor's top. Example: an anchor at 1500
     * and content 500 tall give y 1000; content taller than 1500 is clamped to y 0.
     */
    private int[] calculateLocation(View anchorView) {
        int screenWidth = getScreenWidth();
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        int x = 0; // 左侧对齐
        int y = location[1] - contentView.getMeasuredHeight(); // 显示在锚点视图上方

        // 防止顶部越界
        if (y < 0)
            y = 0;

        return new int[] { x, y };
    }

    private int getScreenWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private void initViews() {
        Context context = activity;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_window_selected_list, null);

        recyclerView = contentView.findViewById(R.id.selected_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        adapter = new SelectedVideoPopupAdapter(context, videoList, selectedVideos);
        adapter.setListener(new SelectedVideoPopupAdapter.VideoSelectListener() {
            @Override
            public void onVideoClick(VideoInfoBean video) {
                if (listener != null) {
                    listener.onVideoSelected(video);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // The list height is set before the first measure, so calculateLocation works with the
        // capped value.
        adjustListHeight(recyclerView);

        setContentView(contentView);
        // Zero turns off the window animation, so only the translationY animations in showAnchored
        // and dismiss move the content.
        setAnimationStyle(0); // 使用自定义动画
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setWidth(getScreenWidth());
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // Focus, outside touches and a background let a back press or an outside tap close the
        // popup through the overridden dismiss.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Skips work before the first show or once hidden; otherwise it measures again and gives
     * update the new height so the window stays above the anchor.
     */
    private void refreshPosition() {
        if (anchorView == null || !isShowing()) {
            return;
        }
        int[] location = calculateLocation(anchorView);
        update(location[0], location[1], getScreenWidth(), contentView.getMeasuredHeight());
    }

    /**
     * Height is the item count times a fixed 70 dp row, not the rows' measured size; a null or
     * empty list gives 0.
     */
    private void adjustListHeight(RecyclerView listView) {
        int itemCount = videoList == null ? 0 : videoList.size();
        int itemHeight = dpToPx(70);
        int desiredHeight = itemHeight * itemCount;

        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int maxHeight = (int) (screenHeight * 0.40f); // 屏幕高度的 2/5
        // The upper limit: 40% of the screen minus 18 dp, but never less
        // than one 70 dp row. At density 2.0 and a 1600 px screen, a row is 140 and the limit is
        // 640 - 36 = 604. So 3 rows give 420, and 5 rows are cut from 700 to 604.
        int heightLimit = Math.max(itemHeight, maxHeight - dpToPx(18));

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = Math.min(desiredHeight, heightLimit);
        listView.setLayoutParams(layoutParams);
    }

    /**
     * While showing, slides the content down by its laid-out height, or by its measured height
     * before layout, for 160 ms, then really dismisses; when hidden it dismisses immediately.
     */
    @Override
    public void dismiss() {
        if (dismissing) {
            return;
        }

        if (contentView != null && isShowing()) {
            // Set first so an outside tap or back press during the slide returns early instead of
            // starting it again.
            dismissing = true;
            int distance = contentView.getHeight() > 0
                    ? contentView.getHeight()
                    : contentView.getMeasuredHeight();
            contentView.animate()
                    .translationY(distance)
                    .setDuration(160)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Detaches this callback from the view's shared animator so later
                            // animations do not trigger it.
                            contentView.animate().setListener(null);
                            // Reset before the real dismiss so a later call is not blocked by a
                            // stale flag.
                            dismissing = false;
                            // Goes straight to PopupWindow.dismiss; the override would only start
                            // another animation.
                            VideoSelectPopupWindow.super.dismiss();
                        }
                    })
                    .start();
            return;
        }

        super.dismiss();
    }

    /**
     * Order matters: the adapter drops the item, adjustListHeight recomputes from videoList's
     * current size, then refreshPosition measures again and calls update.
     */
    public void updateSelection(VideoInfoBean videoToRemove,
            LinkedHashMap<String, VideoInfoBean> newSelectedVideos) {
        this.selectedVideos = newSelectedVideos;
        adapter.removeVideo(videoToRemove);
        adjustListHeight(recyclerView);
        refreshPosition();
    }

    public void showAnchored(View anchorView) {
        if (anchorView == null) {
            return;
        }
        this.anchorView = anchorView;
        // Cleared so a popup closed earlier can close again normally.
        dismissing = false;
        setWidth(getScreenWidth());

        int[] location = calculateLocation(anchorView);
        int x = location[0];
        int y = location[1];

        // Starts one measured height below its place, using the measure from calculateLocation, so
        // the 160 ms animation slides it up to translation 0.
        contentView.setTranslationY(contentView.getMeasuredHeight());
        showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
        // Clearing the listener keeps an end callback left from a dismiss animation from firing
        // after this slide-in.
        contentView.animate()
                .translationY(0)
                .setDuration(160)
                .setListener(null)
                .start();
    }
}
