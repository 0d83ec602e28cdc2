/*
 * Shows one volume slider per mix track. Slider steps 0 to maxProgress map onto -20 to +20 dB,
 * with five labelled tick marks. Each change is reported to a VolumeChangeListener as a whole dB
 * value together with the row's position. Every bind resets the slider to the midpoint and the
 * label to "0dB", so the adapter itself stores no volume per track.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.R;
import com.solvavio.bean.MixInfoBean;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.rangeseekbar.OnRangeChangedListener;

import java.util.List;

/**
 * 改变音量Popup Window页面 Adapter
 */

public class PopupChangeVolumeAdapter extends RecyclerView.Adapter<PopupChangeVolumeAdapter.ViewHolder>{
    List<MixInfoBean> mixInfos;
    private VolumeChangeListener listener;

    // 存储改变音量进度条属性
    public static int maxProgress = 40;
    /**
     * These labels match the values that onRangeChanged produces at progress 0, 10, 20, 30 and 40.
     */
    public static CharSequence[] tickMarks = {"-20dB","-10dB","0dB","+10dB","+20dB"};

    public <T> PopupChangeVolumeAdapter(Context context, List<MixInfoBean> mixInfos) {
        this.mixInfos = mixInfos;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        public TextView nameText; // 名字
        public RangeSeekBar volumeSeekBar; // 音量进度条

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            nameText = itemView.findViewById(R.id.tv_name);
            volumeSeekBar = itemView.findViewById(R.id.rsb_volume);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The range is 0 to maxProgress in steps of 1. The midpoint, 40 / 2 = 20, maps to 0 dB,
        // which matches the "0dB" indicator set below.
        holder.volumeSeekBar.setRange(0, maxProgress, 1);
        holder.volumeSeekBar.setProgress(maxProgress/2);
        holder.volumeSeekBar.setTickMarkTextArray(tickMarks);

        MixInfoBean mixInfo = mixInfos.get(position);
        holder.nameText.setText(mixInfo.getDisplayNameNoSuffix());
        holder.volumeSeekBar.setIndicatorText("0dB");
        holder.volumeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }


            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // The offset of 20 equals half of maxProgress only while maxProgress is 40. For
                // example, progress 35 gives +15, progress 5 gives -15 and progress 20 gives 0.
                int db = (int)leftValue - 20;
                String strDb;
                // Zero and negative values carry their own sign or none, and positive values get a
                // "+". This gives labels such as "+15dB", "-15dB" and "0dB".
                if (db <= 0) {
                    strDb = String.valueOf(db);
                } else {
                    strDb = "+" + db;
                }
                view.setIndicatorText(strDb + "dB");
                // The position is read when the event fires. The listener must already be set,
                // because it is called without a null check.
                listener.onVolumeChanged(holder.getAbsoluteAdapterPosition(), db);
            }

            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {}

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_popup_change_volume, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;
    }

    public void setListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mixInfos.size();
    }

    public interface VolumeChangeListener {
        /**
         * 音量改变
         */
        void onVolumeChanged(int position, int db);
    }
}
