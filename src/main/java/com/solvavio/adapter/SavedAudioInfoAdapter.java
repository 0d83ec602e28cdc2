/*
 * Lists saved audio files with name, duration, size, type and date, a playing indicator and an
 * optional bottom action bar. Clicks and long clicks from the row and its parts are forwarded to
 * one ItemInteractionListener. Selection is kept as a set of file paths, separate from the list,
 * so it does not depend on row positions. toggleSelection flips one path and rebinds its row, and
 * leaving edit mode through setEditMode empties the set. Each bind reads editMode, the path set
 * and the bean's playing and bottom-bar flags, so rebinding any row restores its full visible
 * state.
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

import app.media.MediaUtils;
import com.solvavio.audiocut.R;
import com.solvavio.bean.SavedAudioInfoBean;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 音频文件列表 适配器
 */
public class SavedAudioInfoAdapter extends RecyclerView.Adapter<SavedAudioInfoAdapter.ViewHolder> {
    List<SavedAudioInfoBean> items;
    private ItemInteractionListener listener;
    private boolean editMode; // 是否处于编辑模式
    /**
     * Because selection is keyed by path, a path stays selected after the list is reordered or
     * replaced through setItems. Two items with the same path always show the same check state.
     */
    private final Set<String> selectedPaths = new HashSet<>(); // 记录已勾选的路径

    public <T> SavedAudioInfoAdapter(Context context, List<SavedAudioInfoBean> items) {
        this.items = items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        LinearLayout contentLayout;  // 相关内容布局
        LinearLayout bottomLayout;  // 底部布局

        LinearLayout shareLayout;  // 分享布局
        LinearLayout editLayout; // 编辑布局
        LinearLayout removeLayout; // 删除布局
        LinearLayout moreLayout; // 更多布局

        public TextView nameText; // 名称
        public TextView durationText; // 时长
        public TextView sizeText; // 大小
        public TextView suffixText; // 后缀
        public TextView dateText; // 时间

        ImageView checkIcon; // 选择图标
        public AVLoadingIndicatorView loadingView; // 音频播放时loading

        public ViewHolder(View view) {
            super(view);
            contentLayout = view.findViewById(R.id.layout_content);
            bottomLayout = view.findViewById(R.id.layout_bottom);

            shareLayout = view.findViewById(R.id.layout_share);
            editLayout = view.findViewById(R.id.layout_edit);
            removeLayout = view.findViewById(R.id.layout_remove);
            moreLayout = view.findViewById(R.id.layout_more);

            loadingView = view.findViewById(R.id.avi_playing);
            nameText = view.findViewById(R.id.tv_name);
            durationText = view.findViewById(R.id.tv_duration);
            sizeText = view.findViewById(R.id.tv_size);
            suffixText = view.findViewById(R.id.tv_suffix);
            dateText = view.findViewById(R.id.tv_date);
            checkIcon = view.findViewById(R.id.iv_check);
            // The root and the content layout get both click and long-click. Share, edit, remove
            // and more get clicks only. All of them reach the same listener, which tells them
            // apart by the view it receives.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            contentLayout.setOnClickListener(this);
            contentLayout.setOnLongClickListener(this);
            shareLayout.setOnClickListener(this);
            editLayout.setOnClickListener(this);
            removeLayout.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Without a listener, taps are ignored rather than failing.
            if (listener != null) {
                listener.onItemClick(view, getAbsoluteAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                listener.onItemLongClick(view, getAbsoluteAdapterPosition());
            }
            // Returns true even when no listener is set, so a long press is always consumed.
            return true;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SavedAudioInfoBean item = items.get(position);
        holder.nameText.setText(item.getDisplayNameNoSuffix());
        holder.durationText.setText(MediaUtils.formatDuration(item.getDuration(), "HH.mm.ss"));
        holder.sizeText.setText(MediaUtils.formatFileSize(item.getSize()));
        holder.suffixText.setText(item.getSuffix().toUpperCase());
        holder.dateText.setText(MediaUtils.formatTime(item.getAddDate(), "yyyy-MM-dd HH:mm"));
        // The check icon and the suffix swap places: edit mode shows the check and hides the
        // suffix, and normal mode does the reverse.
        holder.checkIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.suffixText.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // The icon follows the path set, so a holder rebound for another item never shows a stale
        // check.
        holder.checkIcon.setImageResource(selectedPaths.contains(item.getPath()) ? R.mipmap.ic_audio_checked : R.mipmap.ic_audio_unchecked);
        if (item.isPlaying()) { // 播放音乐时动画显示
            holder.loadingView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space so the row does not shift when playback starts
            // or stops. The bottom bar below uses GONE and collapses instead.
            holder.loadingView.setVisibility(View.INVISIBLE);
        }
        if (item.isShowLayoutBottom()) {
            holder.bottomLayout.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_saved_audio_info, parent, false);
        return new ViewHolder(view);
    }

    public void setListener(ItemInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only swaps the reference and does not notify, so the caller must refresh the list. Selected
     * paths are kept.
     */
    public void setItems(List<SavedAudioInfoBean> items) {
        this.items = items;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Turning edit mode off drops every selection, while turning it on keeps the set. All rows
        // are rebound because each row's check and suffix visibility depends on the flag.
        if (!editMode) {
            selectedPaths.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    public ArrayList<String> getSelectedPaths() {
        // Returns a copy, so changes made by the caller do not touch the set. The order comes from
        // the HashSet and is not defined.
        return new ArrayList<>(selectedPaths);
    }

    /**
     * Toggling the same path twice leaves it unselected. A position outside 0 to count - 1, such
     * as -1, only updates the set and triggers no rebind.
     */
    public void toggleSelection(String path, int position) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else {
            selectedPaths.add(path);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public interface ItemInteractionListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
