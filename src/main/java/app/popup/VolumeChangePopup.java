/*
 * Volume bottom sheet with a list of MixInfoBean rows driven by PopupChangeVolumeAdapter. When a
 * single MixInfoBean is also passed, an extra card with its own seek bar appears above the list.
 * The card and the list report through the same VolumeChangeListener, and the card passes -1 as
 * the first argument. The activity is dimmed while the popup is built. The dismiss listener
 * restores the window and then calls OnDismissCallback.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.adapter.PopupChangeVolumeAdapter;
import com.solvavio.bean.MixInfoBean;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.rangeseekbar.OnRangeChangedListener;

import java.util.List;

/**
 * Volume Adjustment List PopupWindow
 */
public class VolumeChangePopup extends PopupWindow {

    /**
     * Called from the dismiss listener without a null check, so the callback passed in must be
     * non-null.
     */
    public interface OnDismissCallback {
        void onDismissed();
    }


    private Context context;
    private Activity activity;
    private View contentView;
    TextView titleView;
    RecyclerView recyclerView;

    ImageView closeButton;
    CardView cardView;
    PopupChangeVolumeAdapter adapter;
    List<MixInfoBean> dataList;
    /**
     * When non-null, this item turns on the top card with its own volume bar. When null, the card
     * is left as the layout defines it and that bar gets no listener.
     */
    MixInfoBean mixInfoBean;              //Cached data item
    OnDismissCallback dismissCallback;
    /**
     * Shared by the list adapter and the card's bar. It must be non-null whenever the card is
     * shown, because the bar calls it unchecked.
     */
    PopupChangeVolumeAdapter.VolumeChangeListener itemClickListener;
    RangeSeekBar volumeSeekBar;


    public VolumeChangePopup(Activity context,
                                  OnDismissCallback dismissCallback,
                                  PopupChangeVolumeAdapter.VolumeChangeListener itemClickListener,
                                  List<MixInfoBean> items,
                                  MixInfoBean mixInfoBean) {
        super(context);
        this.context = context;
        this.activity = context;
        this.dismissCallback = dismissCallback;
        this.itemClickListener = itemClickListener;
        this.dataList = items;
        this.mixInfoBean = mixInfoBean;
        initView();
    }

    /**
     * Initialize views and configure the popup window
     */
    private void initView() {
        // Inflate content view
        contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.libmediafile_popup_window_volume, null);

        // Find views
        recyclerView = contentView.findViewById(R.id.recycler_volume_list);
        cardView = contentView.findViewById(R.id.card_audio_edit);
        closeButton = contentView.findViewById(R.id.btn_cancel);
        titleView = contentView.findViewById(R.id.tv_edit_title);
        volumeSeekBar = contentView.findViewById(R.id.rb_select_volume);


        //Set volume
        if(mixInfoBean != null){
            // The card's title comes from the cached item.
            cardView.setVisibility(View.VISIBLE);
            titleView.setText(mixInfoBean.getTitle());
            // The range and tick labels come from static values on PopupChangeVolumeAdapter, so
            // the card's scale is defined in the same place as the adapter's.
            volumeSeekBar.setRange(0,PopupChangeVolumeAdapter.maxProgress,1.0f);
            // The thumb starts in the middle of the range, labelled 0dB.
            volumeSeekBar.setProgress(PopupChangeVolumeAdapter.maxProgress/2);
            volumeSeekBar.setTickMarkTextArray(PopupChangeVolumeAdapter.tickMarks);
            volumeSeekBar.setIndicatorText("0dB");

            volumeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    // The slider value becomes decibels by truncating and subtracting 20: 25.0
                    // gives +5, 12.7 gives 12 − 20 = −8, and 20.0 gives 0.
                    int db = (int)leftValue-20;

                    //Set positive/negative
                    String showText = db <= 0 ? String.valueOf(db) : "+"+db;

                    //Set unit
                    showText = showText+"dB";
                    // Zero and negative values print as they are and positive values get a leading
                    // plus, so 5 shows "+5dB", −8 shows "-8dB" and 0 shows "0dB". The listener is
                    // then called with (-1, db) for every reported change, because isFromUser is
                    // not checked.
                    view.setIndicatorText(showText);

                    //Callback
                    itemClickListener.onVolumeChanged(-1,db);
                }

                // Only value changes are used by the card's bar; the seek and tracking callbacks
                // do nothing.
                @Override
                public void onRangeSeek(RangeSeekBar view, boolean isLeft) {

                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
            });
        }

        // Setup RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter receives the same listener the card uses, so both report volume changes
        // through one object.
        adapter = new PopupChangeVolumeAdapter(context, dataList);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        //Setup close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button only dismisses the popup; the dismiss listener below handles
                // restoring the window and notifying the caller.
                dismiss();
            }
        });

        // PopupWindow configuration
        setContentView(contentView);
        setAnimationStyle(R.style.PopupAnimBottom);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        //Dim background
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Dimming starts at build time; the dismiss listener below is the only place it is
        // cleared.
        lp.alpha = 0.4f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);

        setTouchable(true); // Set be touched
        setFocusable(true);

        setBackgroundDrawable(new BitmapDrawable());

        // Touch outside to dismiss
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An ACTION_UP above pop_layout's top dismisses the popup, and every touch
                // reaching the root is consumed by returning true.
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        // Close listener
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restore background
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // The window is restored before dismissCallback runs, so the caller sees the
                // activity undimmed in onDismissed.
                lp.alpha=1f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(lp);

                // Notify the caller
                dismissCallback.onDismissed();
            }
        });

    }
}
