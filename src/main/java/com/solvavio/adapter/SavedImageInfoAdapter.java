/*
 * Shows saved images as RecyclerView rows: each bind loads the thumbnail from the image file with
 * Glide and fills in the name, resolution, size, format and date. Multi-select state lives in the
 * adapter as a set of file paths, not positions, so a selection stays with its file when rows
 * move. The host reacts to ImageItemListener callbacks by calling setSelectMode and
 * toggleSelection, then reads getSelectedCount or getSelectedPaths. setItems only swaps the list,
 * so the caller must notify the adapter afterwards.
 */
package com.solvavio.adapter;

import android.annotation.SuppressLint;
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
import com.solvavio.bean.ImageInfoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import app.media.MediaUtils;

public class SavedImageInfoAdapter extends RecyclerView.Adapter<SavedImageInfoAdapter.ViewHolder> {

    // 存放的数据
    List<ImageInfoBean> items;
    private Context context;
    /**
     * May stay null; clicks are then ignored, though long presses are still consumed.
     */
    private ImageItemListener itemListener;
    
    // 多选
    private boolean selectMode = false;  // 是否处于多选模式
    /**
     * The set holds each path once however often it is added. It is emptied only when select mode
     * is turned off.
     */
    private final Set<String> selectedPaths = new HashSet<>();

    // 构造方法
    public <T> SavedImageInfoAdapter(Context context, List<ImageInfoBean> items) {
        this.context = context;
        this.items = items;
    }

    // 用于渲染item的布局
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the XML layout params apply while
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_saved_image, parent, false);
        return new ViewHolder(view);
    }

    // 用于设置或绑定数据
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImageInfoBean item = items.get(position);

        // 加载缩略图
        Glide.with(context)
                .load(new File(item.getPath()))
                .placeholder(R.mipmap.img_default)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(new DrawableImageViewTarget(holder.thumbnail, true));

        // 分辨率宽x高
        String resolutionTxt = item.getWidth() + "x" + item.getHeight();
        // 显示名称
        holder.nameText.setText(item.getDisplayNameNoSuffix());
        // Width and height are joined with "x", so a 1920 by 1080 image reads "1920x1080".
        holder.resolutionText.setText(resolutionTxt);
        holder.sizeText.setText(MediaUtils.formatFileSize(item.getSize()));
        String suffix = item.getSuffix();
        // The suffix must be non-null here; "jpg" is shown as "JPG".
        holder.suffixText.setText(suffix.toUpperCase());
        holder.dateText.setText(MediaUtils.formatTime(item.getAddDate(), "yyyy-MM-dd HH:mm"));
        // Both visibilities are set on every bind because a recycled holder keeps its previous
        // row's state; in select mode the check icon takes the format label's place.
        holder.checkIcon.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.suffixText.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // Looked up by path on each bind, so a reused row shows the checked icon only for a
        // selected image.
        boolean selected = selectedPaths.contains(item.getPath());
        holder.checkIcon.setImageResource(selected ? R.mipmap.subsection_point : R.mipmap.check_normal);
    }

    // item的个数
    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<ImageInfoBean> items) {
        // Leaves selectedPaths untouched, so selections for paths no longer in the list still
        // count.
        this.items = items;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Turning select mode off drops every selection, while turning it on keeps any existing
        // ones. Every visible row changes its icon visibility, hence the full refresh.
        if (!selectMode) {
            selectedPaths.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Removes the path if present, otherwise adds it. The set changes even when position is out of
     * range, for example -1 from a row that is no longer bound; only the one-row refresh is
     * skipped then.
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

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    public ArrayList<String> getSelectedPaths() {
        // A copy in HashSet iteration order, not list order.
        return new ArrayList<>(selectedPaths);
    }

    public void setOnItemClickListener(ImageItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView resolutionText;

        LinearLayout itemLayout, leftLayout, middleLayout, rightLayout;
        public TextView nameText, sizeText, suffixText, dateText;

        ImageView checkIcon;

        public ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            resolutionText = view.findViewById(R.id.resolution_text);

            itemLayout = view.findViewById(R.id.content_layout);
            leftLayout = view.findViewById(R.id.left_layout);
            middleLayout = view.findViewById(R.id.middle_layout);
            rightLayout = view.findViewById(R.id.right_layout);

            nameText = view.findViewById(R.id.name_text);
            TextView colonText = view.findViewById(R.id.duration_text);
            sizeText = view.findViewById(R.id.size_text);
            suffixText = view.findViewById(R.id.suffix_text);
            dateText = view.findViewById(R.id.date_text);

            checkIcon = view.findViewById(R.id.check_icon);

            // The row, thumbnail and content layout take clicks and long clicks; the three inner
            // layouts take clicks only. The view passed on tells the listener which area was hit.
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
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) if the row was removed
                // before the click was handled, so the listener must check it before indexing
                // items.
                itemListener.onItemClick(v, this.getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemListener != null) {
                itemListener.onItemLongClick(v, this.getAdapterPosition());
            }
            return true;
        }
    }

    /**
     * 自定义监听器接口
     */
    public interface ImageItemListener {
        void onItemClick(View v, int pos);

        void onItemLongClick(View v, int pos);
    }
}
