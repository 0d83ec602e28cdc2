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
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.adapter.AudioFolderAdapter;
import com.solvavio.bean.AudioFolderBean;

import java.util.List;

/**
 * Audio Folder Selector PopupWindow
 * <p>
 * Display a list of audio folders and support switching between them.
 */
public class AudioFolderPopup extends PopupWindow {

    private Activity activity;
    private RecyclerView recyclerView;
    private AudioFolderAdapter adapter;
    private List<AudioFolderBean> folders;
    private OnFolderSelectListener listener;
    private String defaultTitle = "音频";
    private View contentView;
    /**
     * Set while an animated dismiss runs, so repeated dismiss calls return at once; cleared when
     * it ends or when the popup is shown again.
     */
    private boolean dismissing;

    /**
     * Folder selection callback interface
     * Notifies when a folder is selected.
     */
    public interface OnFolderSelectListener {
        /**
         * Callback when user clicks a folder.
         *
         * @param folder The folder object currently clicked
         */
        void onFolderSelected(AudioFolderBean folder);
    }

    /**
     * Constructor - Initialize folder selection dialog
     *
     * @param activity Activity context
     * @param folders List of audio folders
     * @param selectedPath Currently selected path
     * @param defaultTitle Default title for unnamed folders
     * @param listener Selection callback
     */
    public AudioFolderPopup(Activity activity, List<AudioFolderBean> folders,
                         String selectedPath, String defaultTitle, OnFolderSelectListener listener) {
        super(activity);
        this.activity = activity;
        this.folders = folders;
        // Overwrites the built-in title, even with null.
        this.defaultTitle = defaultTitle;
        this.listener = listener;
        initView(selectedPath);
    }

    /**
     * Convenience constructor - Without specifying default title (uses the built-in default)
     *
     * @param activity Activity context
     * @param folders List of audio folders
     * @param selectedPath Currently selected path
     * @param listener Selection callback
     */
    public AudioFolderPopup(Activity activity, List<AudioFolderBean> folders,
                         String selectedPath, OnFolderSelectListener listener) {
        // Leaves defaultTitle at its field value, which is already set when initView runs.
        super(activity);
        this.activity = activity;
        this.folders = folders;
        this.listener = listener;
        initView(selectedPath);
    }

    /**
     * Adds 0.5 before truncating, so positive values round to nearest: 5 dp at density 1.5 is 7.5,
     * giving 8.
     */
    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Initialize and build the popup UI.
     * Sets up the RecyclerView, header, adapter, and window properties.
     *
     * @param selectedPath Currently selected folder path
     */
    private void initView(String selectedPath) {
        // Inflate layout
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.libmediafile_popup_window_audio, null);
        contentView = view;

        recyclerView = view.findViewById(R.id.recyclerView);
        ImageView closeButton = view.findViewById(R.id.iv_close);

        // Set up RecyclerView with linear layout
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new AudioFolderAdapter(activity, folders, selectedPath, defaultTitle);
        adapter.setListener(new AudioFolderAdapter.FolderClickListener() {
            @Override
            public void onFolderClick(AudioFolderBean folder) {
                // Notify listener and auto-close
                if (listener != null) {
                    // The listener is told first; the popup then closes with the slide-down
                    // animation.
                    listener.onFolderSelected(folder);
                }
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);

        updateListHeight();

        // Close button click listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Configure popup window properties
        setContentView(view);
        setAnimationStyle(0);   // no window animation; sliding is done on the content view
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Dynamically calculate and update list height based on content.
     * If content is less than max height, use actual content height (no scrolling).
     * If content exceeds max height, limit to max height (scrollable).
     */
    private void updateListHeight() {
        // A null list counts as empty, which gives the list a height of 0.
        int itemCount = folders == null ? 0 : folders.size();
        // Calculate required height for all items
        int needDataHeight = dpToPx(72) * itemCount;

        // Calculate maximum allowed height (55% of screen)
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        int popMax = (int) (screen * 0.55f);
        // 68 dp is left for the rest of the popup, but the list keeps at least one 72 dp row.
        // Example: a 2400 px screen at density 3 gives 1320 - 204 = 1116 px.
        int recyclerMax = Math.max(dpToPx(72), popMax - dpToPx(68));

        // Apply the smaller of required height and max height
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // With those numbers, 3 folders need 648 px and get it; 20 folders need 4320 px and are
        // capped at 1116.
        params.height = Math.min(needDataHeight, recyclerMax);
        recyclerView.setLayoutParams(params);
    }

    /**
     * Override dismiss method to add slide-down animation.
     * Animates the content view to slide down before completely dismissing the popup.
     */
    @Override
    public void dismiss() {
        if(dismissing)return;
        // Not showing or no content: close directly, without animation.
        if (contentView == null || !isShowing()) {
            super.dismiss();
            return;
        }
        dismissing = true;

        // Calculate height for slide-down animation
        int h = contentView.getHeight() > 0 ? contentView.getHeight() : contentView.getMeasuredHeight();
        // Before the first layout the height is 0, so the measured height from showWithAnimation
        // is used; the view slides down by its full height.
        contentView.animate()
                .translationY(h)
                .setDuration(180)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clear the listener so the view's animator no longer holds this popup
                        contentView.animate().setListener(null);
                        // Calls the base dismiss; this class's dismiss would return early because
                        // dismissing is already true.
                        AudioFolderPopup.super.dismiss();
                        dismissing = false;
                    }
                })
                .start();
    }

    /**
     * Display popup with slide-up animation.
     * Measures content, sets initial translation offset, shows popup, and animates to final position.
     *
     * @param anchor Anchor view for positioning the popup at the bottom
     */
    public void showWithAnimation(View anchor) {
        if(anchor == null) return;
        dismissing = false;
        // Measured at full screen width with unbounded height, so the start offset is known before
        // the window lays the view out.
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        // Start below the visible area
        contentView.setTranslationY(contentView.getMeasuredHeight());
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

        // Clears any end listener still attached from a dismiss, so ending this slide-up cannot
        // close the popup.
        contentView.animate()
            .translationY(0)
            .setDuration(180)
            .setListener(null)
            .start();
    }

}
