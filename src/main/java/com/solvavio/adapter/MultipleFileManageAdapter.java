/*
 * Lists saved audio files in one of two layouts, chosen by editMode. The normal row shows name,
 * duration, size, type, date and a check icon. The edit row shows a 1-based number, the name and a
 * drag handle. In edit mode, a touch-down on the handle calls DragStartListener.onDragStart. Moves
 * and removals then arrive through onItemMove and onItemDismiss, which change the shared list and
 * rebind the affected rows so their numbers stay right. setEditMode only stores the flag, so rows
 * switch layout only once the caller refreshes the list.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaUtils;
import com.solvavio.audiocut.R;
import com.solvavio.bean.SavedAudioInfoBean;

import java.util.Collections;
import java.util.List;

import itemtouch.ItemTouchAdapter;

/**
 * 多音频文件管理 Adapter
 */
public class MultipleFileManageAdapter extends RecyclerView.Adapter<MultipleFileManageAdapter.ViewHolder> implements ItemTouchAdapter {
    /**
     * The caller's list, held by reference. Swaps and removals made here change it directly.
     */
    List<SavedAudioInfoBean> files;
    private ItemClickListener clickListener;
    private DragStartListener touchListener;
    /**
     * Read on every bind. Changing it has no visible effect until the rows are bound again.
     */
    boolean editMode; // 是否是编辑模式

    public <T> MultipleFileManageAdapter(Context context, List<SavedAudioInfoBean> files) {
        this.files = files;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moving from 2 to 5 swaps those two entries and rebinds positions 2 to 5, a count of 4.
        // The three-argument onBindViewHolder is not overridden, so the payload still leads to a
        // full bind, which rewrites the index text.
        Collections.swap(files, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // The two rows show their new numbers; the payload keeps the dragged row's holder.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "index");
    }

    @Override
    public void onItemDismiss(int position) {
        // With 5 rows and position 1 removed, the size becomes 4 and the rebind covers positions 1
        // to 3, a count of 4 - 1 = 3. Removing the last row gives a count of 0.
        files.remove(position);
        notifyItemRemoved(position);
        // The rows below move up one place, so their numbers are shown again.
        notifyItemRangeChanged(position, files.size() - position, "index");
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView checkIcon; // 选择图标
        ImageView dragHandle; // 拖拽热区
        public TextView nameText; // 名称
        public TextView indexText; // 序号

        public TextView editNameText; // 编辑模式，名称
        public TextView durationText; // 时长
        public TextView sizeText; // 大小
        public TextView suffixText; // 后缀
        public TextView dateText; // 时间

        RelativeLayout normalLayout; // 默认布局
        RelativeLayout editLayout; // 编辑模式布局

        public ViewHolder(View view) {
            super(view);
            CardView cardView = view.findViewById(R.id.card_view);
            checkIcon = view.findViewById(R.id.iv_check);

            dragHandle = view.findViewById(R.id.iv_drag_handle);
            normalLayout = view.findViewById(R.id.layout_normal);
            editLayout = view.findViewById(R.id.layout_edit_mode);
            indexText = view.findViewById(R.id.tv_index);
            editNameText = view.findViewById(R.id.tv_edit_name); // 编辑模式名称

            nameText = view.findViewById(R.id.tv_name);
            durationText = view.findViewById(R.id.tv_duration);
            sizeText = view.findViewById(R.id.tv_size);
            suffixText = view.findViewById(R.id.tv_suffix);
            dateText = view.findViewById(R.id.tv_date);

            // Only the normal layout gets the click listener, so in edit mode, where that layout
            // is GONE, taps do not reach clickListener. The listener has to be set before the
            // first tap.
            normalLayout.setOnClickListener(this);
       }

        @Override
        public void onClick(View view) {
            // The position is taken at tap time, so it stays correct after drags have moved the
            // row.
            clickListener.onItemClick(view, getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SavedAudioInfoBean file = files.get(position);
        if (!editMode) {
            viewHolder.nameText.setText(file.getDisplayNameNoSuffix());
            viewHolder.durationText.setText(MediaUtils.formatDuration(file.getDuration(), "HH.mm.ss"));
            viewHolder.sizeText.setText(MediaUtils.formatFileSize(file.getSize()));
            // getSuffix must not return null here, because toUpperCase is called on it directly.
            viewHolder.suffixText.setText(file.getSuffix().toUpperCase());
            viewHolder.dateText.setText(MediaUtils.formatTime(file.getAddDate(), "MM-dd HH:mm"));
            if (file.isChecked()) {
                viewHolder.checkIcon.setImageResource(R.mipmap.ic_manage_checked);
            } else {
                viewHolder.checkIcon.setImageResource(R.mipmap.ic_manage_unchecked);
            }
            // Clearing the handle's listener stops a holder recycled from edit mode from starting
            // a drag while in normal mode.
            viewHolder.dragHandle.setOnTouchListener(null);
            viewHolder.normalLayout.setVisibility(View.VISIBLE);
            viewHolder.editLayout.setVisibility(View.GONE);
        } else {
            viewHolder.normalLayout.setVisibility(View.GONE);
            viewHolder.editLayout.setVisibility(View.VISIBLE);
            // The number is position + 1, so the first row shows "1.".
            viewHolder.indexText.setText(String.valueOf(position + 1) + ".");
            viewHolder.editNameText.setText(file.getDisplayNameNoSuffix());
            // 设置监听
            viewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Only ACTION_DOWN starts a drag. Every path returns false, so the touch is
                    // never consumed here.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (touchListener != null) {
                            touchListener.onDragStart(viewHolder);
                            return false;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multiple_file_manage, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
    @Override
    public int getItemCount() {
        return files.size();
    }

    public void setTouchListener(DragStartListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface DragStartListener {
        /**
         * Called when a view is requesting a start of a drag.
         *
         * @param viewHolder The holder of the view to drag.
         */
        void onDragStart(RecyclerView.ViewHolder viewHolder);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
