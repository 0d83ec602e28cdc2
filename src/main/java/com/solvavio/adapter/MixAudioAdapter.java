/*
 * Shows each mix track as a row with a two-thumb range bar and passes the user's edits to a
 * MixItemListener. onBindViewHolder loads the bean's name, start and end progress and start and
 * end times into the bar, then attaches a drag-range listener. That listener writes the chosen
 * range back into the holder and forwards it, with the row's current position, to the listener
 * given through setListener. The constructor keeps a reference to the caller's list, so onItemMove
 * and onItemDismiss reorder and shrink that same list, and the row count follows it. setListener
 * must run before the user touches a row, because every callback calls the listener without a null
 * check.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.TimeFormatter;
import com.solvavio.audiocut.AudioMixActivity;
import com.solvavio.audiocut.R;
import com.solvavio.bean.MixInfoBean;
import com.widget.rangeseekbar.DragRangeSeekBar;
import com.widget.rangeseekbar.OnDragRangeChangedListener;

import java.util.Collections;
import java.util.List;

import itemtouch.ItemTouchAdapter;

public class MixAudioAdapter extends RecyclerView.Adapter<MixAudioAdapter.ViewHolder> implements ItemTouchAdapter {
    /**
     * Backing list shared with the caller. Every position passed to the listener is an index into
     * it.
     */
    List<MixInfoBean> mixInfos;
    private MixItemListener listener;

    public <T> MixAudioAdapter(Context context, List<MixInfoBean> mixInfos, long duration) {
        this.mixInfos = mixInfos;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Swapping the list before notifying keeps the data order equal to the on-screen order, so
        // later binds and reported positions match what the user sees.
        Collections.swap(mixInfos, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removing first makes getItemCount already one smaller when RecyclerView runs the removal
        // animation, so the count and the animation agree.
        mixInfos.remove(position);
        notifyItemRemoved(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView expandButton;
        public TextView nameText; // 名字
        public DragRangeSeekBar rangeSeekBar; // 音频进度条
        /**
         * Latest float values from the range bar. They are kept on the holder because the listener
         * receives the holder and may read the current range from it.
         */
        public float startProgress;
        public float endProgress;
        /**
         * Truncated int forms of the progress values, the same numbers that are formatted into the
         * indicator labels.
         */
        public int startPos;
        public int endPos;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.layout_normal);
            expandButton = itemView.findViewById(R.id.iv_expand);
            nameText = itemView.findViewById(R.id.tv_mix_name);
            TextView startTimeText = itemView.findViewById(R.id.tv_index);
            TextView endTimeText = itemView.findViewById(R.id.tv_edit_name);
            rangeSeekBar = itemView.findViewById(R.id.rsb_mix_range);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MixInfoBean mixInfo = mixInfos.get(position);

        holder.container.setVisibility(View.VISIBLE);
        holder.nameText.setText(mixInfo.getDisplayNameNoSuffix());
        // The max and the range are both set to AudioMixActivity.playbackScale, so the bean's
        // start and end progress are read on that scale.
        holder.rangeSeekBar.setMaxProgress(AudioMixActivity.playbackScale);
        holder.rangeSeekBar.setProgress(
                mixInfo.getStartProgress(), mixInfo.getEndProgress());
        holder.rangeSeekBar.setRange(0, AudioMixActivity.playbackScale, 0);

        holder.rangeSeekBar.getLeftSeekBar().setThumbDrawableId(R.mipmap.ic_mix_thumb);
        holder.rangeSeekBar.getRightSeekBar().setThumbDrawableId(R.mipmap.ic_mix_thumb);
        // The initial labels come from the bean's stored times and use the same "- time +" frame
        // that onRangeChanged writes later, so a rebind looks like a fresh drag result.
        holder.rangeSeekBar.getLeftSeekBar().setIndicatorText("- " + TimeFormatter.formatWithMillis(mixInfo.getStartTimeInt()) + " +");
        holder.rangeSeekBar.getRightSeekBar().setIndicatorText("- " + TimeFormatter.formatWithMillis(mixInfo.getEndTimeInt()) +  " +");
        holder.rangeSeekBar.setOnDragRangeChangedListener(new OnDragRangeChangedListener() {
            @Override
            public void onRangeSeek(DragRangeSeekBar view, boolean isLeft) {
                // The position is read when the event fires, not taken from the bind-time
                // position, so after moves or removals the listener gets the row's current index.
                listener.onRangeDragged(view, holder.getAbsoluteAdapterPosition(), isLeft, holder);
            }

            @Override
            public void onRangeChanged(DragRangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                holder.startProgress = leftValue;
                holder.endProgress = rightValue;

                // The cast truncates, so 1234.9 becomes 1234. The label, the holder fields and the
                // listener all receive this same int, so all three agree.
                int startPos = (int) leftValue;
                int endPos = (int) rightValue;
                String startTimeText = TimeFormatter.formatWithMillis(startPos);
                String endTimeText = TimeFormatter.formatWithMillis(endPos);
                holder.startPos = startPos;
                holder.endPos = endPos;
                holder.rangeSeekBar.getLeftSeekBar().setIndicatorText("- " + startTimeText + " +");
                holder.rangeSeekBar.getRightSeekBar().setIndicatorText("- " + endTimeText + " +");
                listener.onRangeChanged(holder.getAbsoluteAdapterPosition(), startPos, startTimeText, endPos, endTimeText);
            }

            @Override
            public void onStartTrackingTouch(DragRangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(DragRangeSeekBar view, boolean isLeft) {
            }
        });

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder.getAbsoluteAdapterPosition(), holder);
            }
        };
        // 超过1个音频时才显示该按钮
        if (mixInfos != null && mixInfos.size() > 1) {
            holder.expandButton.setVisibility(View.VISIBLE);
            holder.expandButton.setOnClickListener(l);
        } else {
            holder.expandButton.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout params are resolved against it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mix_audio, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    public void setListener(MixItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mixInfos.size();
    }

    /**
     * onItemClick comes only from the expand button. onRangeDragged comes from onRangeSeek.
     * onRangeChanged receives the truncated ints together with their formatted text.
     */
    public interface MixItemListener {
        void onItemClick(View view, int position, MixAudioAdapter.ViewHolder holder);

        void onRangeDragged(View view, int position, boolean isDraggingLeft, MixAudioAdapter.ViewHolder holder);

        /**
         * 进度条范围改变
         */
        void onRangeChanged(int position, int startTime, String startTimeText, int endTime, String endTimeText);
    }
}
