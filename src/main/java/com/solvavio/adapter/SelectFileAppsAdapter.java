/*
 * Shows one list mixing audio files and folders, each row holding both a file layout and a folder
 * layout and showing one of them depending on isFile. File rows show the same details as the audio
 * picker, with a play icon and animation for the file matching selectedPath and a check icon when
 * showCheck is set. Folder rows load an icon from an app resource id through Fresco and use the
 * name and date to tell a normal folder from a parent entry or a missing folder. Every click goes
 * to FileAppsItemListener with the absolute adapter position, and the clicked view tells which
 * area was hit.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solvavio.audiocut.R;
import com.solvavio.bean.AppsFileInfoBean;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.LinkedHashMap;
import java.util.List;

import app.media.MediaUtils;

public class SelectFileAppsAdapter extends RecyclerView.Adapter<SelectFileAppsAdapter.ViewHolder> {

    // 存放的数据
    List<AppsFileInfoBean> items;
    private FileAppsItemListener itemListener;
    /**
     * Path of the playing file; compared with each file row's path.
     */
    String selectedPath;
    /**
     * Keyed by file path; looked up with each file row's path.
     */
    LinkedHashMap<String, AudioInfoBean> selectedItems;
    boolean showCheck;

    // 构造方法
    public <T> SelectFileAppsAdapter(Context context, List<AppsFileInfoBean> items, boolean showCheck) {
        this.items = items;
        this.showCheck = showCheck;
    }

    // 用于渲染item的布局
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_fileapps, parent, false);
        return new ViewHolder(view);
    }

    // 用于设置或绑定数据
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppsFileInfoBean item = items.get(position);

        // The other layout is hidden on every bind, because a recycled holder may have shown the
        // other kind of entry.
        if (item.isFile) { // 文件
            holder.fileLayout.setVisibility(View.VISIBLE);
            holder.folderLayout.setVisibility(View.GONE);
            holder.nameText.setText(item.getDisplayNameNoSuffix());
            holder.durationText.setText(MediaUtils.formatDuration(item.getDuration(), "HH.mm.ss"));
            holder.sizeText.setText(MediaUtils.formatFileSize(item.getSize()));
            // A missing suffix shows the literal text "null".
            holder.suffixText.setText(item.getSuffix() != null ? item.getSuffix().toUpperCase() : "null");
            holder.dateText.setText(MediaUtils.formatTime(item.getAddDate(), "yyyy.MM.dd"));
            // 正在播放的设置暂停动画
            if (FileUtils.isNotEmpty(selectedPath) && selectedPath.equals(item.getPath())) {
                holder.statusIcon.setImageResource(R.mipmap.play_file);
                // The playing row shows the check area even when showCheck is false, so its
                // animation is visible.
                holder.checkLayout.setVisibility(View.VISIBLE);
                holder.loadingView.setVisibility(View.VISIBLE);
            } else {
                holder.statusIcon.setImageResource(R.mipmap.pause_file);
                holder.loadingView.setVisibility(View.GONE);
                holder.checkLayout.setVisibility(View.GONE);
            }
            // 是否选择状态
            if (showCheck) {
                // Runs after the playback branch, so with showCheck set the check area stays
                // visible on every file row; for example, a row that is not playing is hidden at
                // first, then shown here.
                holder.checkLayout.setVisibility(View.VISIBLE);
                holder.selectIcon.setVisibility(View.VISIBLE);
                if (selectedItems != null && selectedItems.containsKey(item.getPath())) {
                    holder.selectIcon.setImageResource(R.mipmap.subsection_point);
                } else {
                    holder.selectIcon.setImageResource(R.mipmap.check_normal);
                }
            }
        } else { // 文件夹
            holder.fileLayout.setVisibility(View.GONE);
            holder.folderLayout.setVisibility(View.VISIBLE);
            Uri imageUri = Uri.parse("res://com.solvavio.audiocut/" + item.getImageId());
            holder.thumbnail.setImageURI(imageUri);

            // An empty name marks the parent entry: it shows "..." with "返回上级" and no arrow, and
            // INVISIBLE keeps the arrow's space.
            if (FileUtils.isEmpty(item.getDisplayNameNoSuffix())) {
                holder.folderNameText.setText("...");
                holder.folderInfoText.setText("返回上级");
                holder.arrowIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.folderNameText.setText(item.getDisplayNameNoSuffix());
                // An add date of 0 is taken to mean the folder does not exist: it shows "目录不存在"
                // and hides the arrow.
                if (item.getAddDate() != 0L) {
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                    holder.folderInfoText.setText(MediaUtils.formatTime(item.getAddDate(), "yyyy.MM.dd"));
                } else {
                    holder.folderInfoText.setText("目录不存在");
                    holder.arrowIcon.setVisibility(View.INVISIBLE);
                }
            }
        }


    }

    // item的个数
    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(FileAppsItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        LinearLayout checkLayout, itemLayout, backLayout;
        public ImageView statusIcon, selectIcon, arrowIcon;
        RelativeLayout folderLayout, fileLayout;
        public AVLoadingIndicatorView loadingView;
        public TextView nameText, durationText, sizeText, dateText, suffixText, folderNameText, folderInfoText;
        public SimpleDraweeView thumbnail;

        public ViewHolder(View view) {
            super(view);

            selectIcon = view.findViewById(R.id.select_icon);
            arrowIcon = view.findViewById(R.id.arrow_icon);
            folderLayout = view.findViewById(R.id.folder_layout);
            fileLayout = view.findViewById(R.id.file_layout);
            backLayout = view.findViewById(R.id.menu_layout);

            thumbnail = view.findViewById(R.id.folder_image);
            folderNameText = view.findViewById(R.id.folder_name_text);
            folderInfoText = view.findViewById(R.id.folder_info_text);

            checkLayout = view.findViewById(R.id.check_layout);
            itemLayout = view.findViewById(R.id.item_layout);
            statusIcon = view.findViewById(R.id.status_icon);
            loadingView = view.findViewById(R.id.loading_view);

            nameText = view.findViewById(R.id.name_text);
            durationText = view.findViewById(R.id.duration_text);
            sizeText = view.findViewById(R.id.size_text);
            dateText = view.findViewById(R.id.date_text);
            suffixText = view.findViewById(R.id.suffix_text);

            // The view with id menu_layout is kept as backLayout and always forwards clicks, as do
            // the item and folder layouts.
            if (showCheck) { // 仅在可选择时响应勾选区域的点击
                checkLayout.setOnClickListener(this);
            }
            backLayout.setOnClickListener(this);
            itemLayout.setOnClickListener(this);
            folderLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The absolute position counts rows across the whole RecyclerView adapter, and is -1
            // if the row is no longer bound. The listener must be set before any click, since it
            // is called without a check.
            itemListener.onItemClick(v, this.getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * 自定义监听器接口
     */
    public interface FileAppsItemListener {
        /**
         * v is the clicked area (check, back, item or folder layout), so one callback serves every
         * row type.
         */
        void onItemClick(View v, int pos);
    }
}
