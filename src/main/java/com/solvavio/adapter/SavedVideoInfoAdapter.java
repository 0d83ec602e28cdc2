/*
 * Shows saved videos as RecyclerView rows with a cover thumbnail, name, duration, size, format and
 * date, and supports multi-select in the same way as the saved-image list. Covers come from byte
 * arrays already held by each VideoInfoBean rather than from the video file. Selection is a set of
 * file paths, cleared when select mode is turned off and read back through getSelectedPaths.
 * Clicks and long clicks reach the host through VideoItemListener with the row's adapter position.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvavio.audiocut.R;
import com.solvavio.bean.VideoInfoBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.media.MediaUtils;

public class SavedVideoInfoAdapter extends RecyclerView.Adapter<SavedVideoInfoAdapter.ViewHolder> {

    // 存放的数据
    List<VideoInfoBean> items;
    private Context context;
    private VideoItemListener itemListener;
    
    // 多选
    private boolean selectMode = false;
    /**
     * Selected videos by path; a second toggle of the same path removes it.
     */
    private final Set<String> selectedPaths = new HashSet<>();

    // 构造方法
    public <T> SavedVideoInfoAdapter(Context context, List<VideoInfoBean> items) {
        this.context = context;
        this.items = items;
    }

    // 用于渲染item的布局
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_saved_video, parent, false);
        return new ViewHolder(view);
    }

    // 用于设置或绑定数据
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoInfoBean item = items.get(position);

        // 加载缩略图
        if (item.getBytesCover() != null) {
            // The cover is decoded for a fixed 100 by 100 target instead of the view's measured
            // size, which keeps each row's bitmap small.
            Glide.with(context)
                    .load(item.getBytesCover())
                    .override(100, 100)  // 强制指定图片的宽高
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.mipmap.img_default)
                    .into(holder.thumbnail);
        } else {
            // Clearing cancels any earlier load for this recycled view, so a late result cannot
            // overwrite the default image with another video's cover.
            Glide.with(context).clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.mipmap.img_default);
        }

        holder.nameText.setText(item.getDisplayNameNoSuffix());
        // Duration is formatted by MediaUtils with the "HH.mm.ss" pattern.
        holder.durationText.setText(MediaUtils.formatDuration(item.getDuration(), "HH.mm.ss"));
        holder.sizeText.setText(MediaUtils.formatFileSize(item.getSize()));
        String suffix = item.getSuffix();
        // The suffix must be non-null here; "mp4" shows as "MP4".
        holder.suffixText.setText(suffix.toUpperCase());
        holder.dateText.setText(MediaUtils.formatTime(item.getAddDate(), "yyyy-MM-dd HH:mm"));
        holder.checkIcon.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.suffixText.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // Checked state comes from the path set on each bind, not from the holder.
        boolean selected = selectedPaths.contains(item.getPath());
        holder.checkIcon.setImageResource(selected ? R.mipmap.subsection_point : R.mipmap.check_normal);
    }

    // item的个数
    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<VideoInfoBean> items) {
        // No notify call here; the caller must refresh the list, and any selected paths are kept.
        this.items = items;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            selectedPaths.clear();
        }
        // All visible rows switch their check icon and format label, so the whole list is rebound.
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void toggleSelection(String path, int position) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else {
            selectedPaths.add(path);
        }
        // The selection changes even if position is -1 or stale; only the redraw of that row is
        // skipped.
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    public ArrayList<String> getSelectedPaths() {
        // A copy, so later toggles do not change the list already handed out.
        return new ArrayList<>(selectedPaths);
    }

    public void setOnItemClickListener(VideoItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView thumbnail;

        LinearLayout itemLayout, leftLayout, middleLayout, rightLayout;
        public TextView nameText, durationText, sizeText, suffixText, dateText;

        ImageView checkIcon;

        public ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);

            itemLayout = view.findViewById(R.id.content_layout);
            leftLayout = view.findViewById(R.id.left_layout);
            middleLayout = view.findViewById(R.id.middle_layout);
            rightLayout = view.findViewById(R.id.right_layout);

            nameText = view.findViewById(R.id.name_text);
            durationText = view.findViewById(R.id.duration_text);
            sizeText = view.findViewById(R.id.size_text);
            suffixText = view.findViewById(R.id.suffix_text);
            dateText = view.findViewById(R.id.date_text);

            checkIcon = view.findViewById(R.id.check_icon);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            thumbnail.setOnClickListener(this);
            thumbnail.setOnLongClickListener(this);
            itemLayout.setOnClickListener(this);
            itemLayout.setOnLongClickListener(this);

            leftLayout.setOnClickListener(this);
            middleLayout.setOnClickListener(this);
            rightLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemListener != null) {
                // The position is -1 if the row has left the adapter, so the listener must check
                // it.
                itemListener.onItemClick(v, this.getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemListener != null) {
                itemListener.onItemLongClick(v, this.getAdapterPosition());
            }
            // Consuming the long press keeps a click from firing after it.
            return true;
        }
    }

    /**
     * 自定义监听器接口
     */
    public interface VideoItemListener {
        void onItemClick(View v, int pos);
        void onItemLongClick(View v, int pos);
    }
}
