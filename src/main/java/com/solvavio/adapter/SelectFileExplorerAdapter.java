/*
 * Binds a mixed list of audio files and folders to rows of one layout that holds both a file panel
 * and a folder panel, and shows exactly one of them per row based on isFile. File rows show name,
 * duration, size, upper-cased suffix and date. They mark the row whose path equals currentPath as
 * playing, and in multi-select mode they show a checked or unchecked icon taken from
 * selectedAudioMap. Every click on the select, back, play or folder area goes to the single
 * ItemClickListener with the clicked view and the row position, so the listener tells the areas
 * apart by view and must be set before the first click.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaUtils;

import com.solvavio.R;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.ExplorerFileInfoBean;
import com.solvavio.util.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.LinkedHashMap;
import java.util.List;

public class SelectFileExplorerAdapter extends RecyclerView.Adapter<SelectFileExplorerAdapter.ViewHolder> {
    /**
     * Read by position in onBindViewHolder and sized in getItemCount, so it must be non-null; the
     * adapter keeps the caller's list itself, so the caller's edits show after a notify call.
     */
    List<ExplorerFileInfoBean> fileList;
    /**
     * Path of the file treated as currently playing; a null or empty value leaves every file row
     * in the paused state.
     */
    String currentPath;
    /**
     * Fixed at construction and read in two places: by each bind to show check icons, and by each
     * ViewHolder constructor to decide whether the select area is clickable.
     */
    boolean multiSelect;
    /**
     * Keyed by file path; only key presence is checked, and a null map shows every file unchecked.
     */
    LinkedHashMap<String, AudioInfoBean> selectedAudioMap;
    /**
     * Called without a null check from ViewHolder.onClick, so setClickListener must run before
     * rows can be tapped.
     */
    private ItemClickListener clickListener;

    /**
     * Keeps the list and the multi-select flag; currentPath and selectedAudioMap start null, so no
     * row is playing or checked until they are assigned.
     */
    public <T> SelectFileExplorerAdapter(Context context, List<ExplorerFileInfoBean> list, boolean isMultiSelect) {
        this.fileList = list;
        this.multiSelect = isMultiSelect;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ExplorerFileInfoBean fileInfo = fileList.get(i);
        // Holders are shared between files and folders, so each branch sets both panels'
        // visibility instead of relying on the layout default.
        if (fileInfo.isFile) {
            viewHolder.fileLayout.setVisibility(View.VISIBLE);
            viewHolder.folderLayout.setVisibility(View.GONE);
            //音频文件
            viewHolder.fileName.setText(fileInfo.getDisplayNameNoSuffix());
            viewHolder.duration.setText(MediaUtils.formatDuration(fileInfo.getDuration(), "HH.mm.ss"));
            viewHolder.fileSize.setText(MediaUtils.formatFileSize(fileInfo.getSize()));
            // A suffix of "mp3" shows as "MP3"; a null suffix shows the literal text null.
            viewHolder.suffix.setText(fileInfo.getSuffix() != null ? fileInfo.getSuffix().toUpperCase() : "null");
            viewHolder.fileDate.setText(MediaUtils.formatTime(fileInfo.getAddDate(), "yyyy.MM.dd"));
            // The emptiness check comes first, so a null currentPath never reaches equals; a match
            // shows the play image, the select area and the running indicator.
            if (FileUtils.isNotEmpty(currentPath) && currentPath.equals(fileInfo.getPath())) {
                viewHolder.playIcon.setImageResource(R.mipmap.button_play_32x32);
                viewHolder.selectLayout.setVisibility(View.VISIBLE);
                //播放动画
                viewHolder.loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                // This branch resets the icon, indicator and select area because a recycled holder
                // may still carry the playing state of another file.
                viewHolder.playIcon.setImageResource(R.mipmap.button_pause_32x32);
                viewHolder.loadingIndicator.setVisibility(View.GONE);
                viewHolder.selectLayout.setVisibility(View.GONE);
            }
            //多选
            if (multiSelect) {
                viewHolder.selectLayout.setVisibility(View.VISIBLE);
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                //判断文件是否被选中
                if (selectedAudioMap != null && selectedAudioMap.containsKey(fileInfo.getPath())) {
                    viewHolder.checkIcon.setImageResource(R.mipmap.icon_recording_check_24x24);
                } else {
                    viewHolder.checkIcon.setImageResource(R.mipmap.icon_recording_uncheck_24x24);
                }
            }
        } else {
            viewHolder.fileLayout.setVisibility(View.GONE);
            viewHolder.folderLayout.setVisibility(View.VISIBLE);
            //文件夹
            if (FileUtils.isParentFolder(fileInfo.getDisplayNameNoSuffix())) {
                //返回上一级
                viewHolder.folderName.setText("...");
                viewHolder.folderDate.setText("返回上一级");
                // INVISIBLE rather than GONE keeps the icon's space in the row.
                viewHolder.folderIcon.setVisibility(View.INVISIBLE);
            } else {
                // Restores the icon that a recycled parent-folder row may have hidden.
                viewHolder.folderIcon.setVisibility(View.VISIBLE);
                viewHolder.folderName.setText(fileInfo.getDisplayNameNoSuffix());
                viewHolder.folderDate.setText(MediaUtils.formatTime(fileInfo.getAddDate(), "yyyy.MM.dd"));
            }
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        return new ViewHolder(from.inflate(R.layout.item_file_explorer_select, viewGroup, false));
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Receives the clicked child view, not the row, so one callback can serve the select, back,
     * play and folder areas.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Inner rather than static so its constructor can read multiSelect and its onClick can reach
     * the adapter's clickListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView checkIcon;
        public ImageView folderIcon;
        RelativeLayout folderLayout;
        RelativeLayout fileLayout;
        LinearLayout backLayout;
        public TextView folderName;
        public TextView folderDate;
        LinearLayout selectLayout;
        LinearLayout playLayout;
        public ImageView playIcon;
        public AVLoadingIndicatorView loadingIndicator;
        public TextView fileName;
        public TextView duration;
        public TextView fileSize;
        public TextView suffix;
        public TextView fileDate;

        public ViewHolder(View view) {
            super(view);
            this.checkIcon = view.findViewById(R.id.check_icon);
            this.folderIcon = view.findViewById(R.id.folder_icon);
            this.folderLayout = view.findViewById(R.id.folder_layout);
            this.fileLayout = view.findViewById(R.id.file_layout);
            this.backLayout = view.findViewById(R.id.back_layout);
            ImageView iconView = view.findViewById(R.id.iv_file_icon);
            this.playLayout = view.findViewById(R.id.play_layout);
            this.selectLayout = view.findViewById(R.id.select_layout);
            this.playIcon = view.findViewById(R.id.play_icon);
            this.folderName = view.findViewById(R.id.folder_name);
            this.folderDate = view.findViewById(R.id.folder_date);

            this.loadingIndicator = view.findViewById(R.id.loading_indicator);

            this.fileName = view.findViewById(R.id.file_name);
            this.duration = view.findViewById(R.id.file_duration);
            this.fileSize = view.findViewById(R.id.file_size);
            this.suffix = view.findViewById(R.id.file_suffix);
            this.fileDate = view.findViewById(R.id.file_date);
            //点击选中
            if (multiSelect) {
                this.selectLayout.setOnClickListener(this);
            }
            this.backLayout.setOnClickListener(this);
            //点击播放
            this.playLayout.setOnClickListener(this);
            //进入文件夹
            this.folderLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAbsoluteAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
            // being removed or laid out, and that value is passed on unchanged.
            SelectFileExplorerAdapter.this.clickListener.onItemClick(view, getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves a long press unconsumed.
            return false;
        }
    }
}
