/*
 * Shows folder beans as rows with a name, an item count and a path, and marks the row that matches
 * the current selection. The caller passes in the list and the selection. Row taps go to the
 * listener together with the tapped bean, not its position. selectedPath is read each time a row
 * is bound, so a changed selection shows only after the rows are rebound.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioFolderBean;

import java.util.List;

/**
 * Folder list of the folder popup. The folder whose path equals selectedPath is marked; the "all"
 * entry is marked when selectedPath is empty.
 */
public class AudioFolderAdapter extends RecyclerView.Adapter<AudioFolderAdapter.ViewHolder> {

    /**
     * The caller's list, kept by reference. When it is null, the list has no rows.
     */
    List<AudioFolderBean> folders;
    /** 当前选中的文件夹路径, empty for all files */
    String selectedPath;
    /** Shown for a folder without a name */
    String defaultTitle;
    /**
     * Stays null until setListener is called, and row taps are ignored until then.
     */
    private FolderClickListener listener;

    public AudioFolderAdapter(Context context, List<AudioFolderBean> folders, String selectedPath, String defaultTitle) {
        this.folders = folders;
        this.selectedPath = selectedPath;
        this.defaultTitle = defaultTitle;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_folder, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioFolderBean folder = folders.get(position);
        String name = folder.getFolderName();
        // A null or empty folder name shows defaultTitle instead.
        holder.nameText.setText(name == null || name.length() == 0 ? defaultTitle : name);
        holder.countText.setText("(" + folder.getAudioCount() + ")");
        // Holders are recycled, so a normal row must set its path line back to VISIBLE after an
        // all-files row has used the holder and set it to GONE.
        if (folder.isAllAudio()) {
            holder.pathText.setVisibility(View.GONE);
        } else {
            holder.pathText.setVisibility(View.VISIBLE);
            holder.pathText.setText(folder.getFolderPath());
        }
        // INVISIBLE hides the check icon but keeps its space in the row.
        holder.checkIcon.setVisibility(isSelected(folder) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With a null or empty selection, only the all-files entry matches. Otherwise a folder matches
     * when its path equals selectedPath, and the all-files entry never matches. For example, ""
     * marks only the all entry, and "/music" marks the folder whose path is "/music".
     */
    private boolean isSelected(AudioFolderBean folder) {
        if (selectedPath == null || selectedPath.length() == 0) {
            return folder.isAllAudio();
        }
        return !folder.isAllAudio() && selectedPath.equals(folder.getFolderPath());
    }

    @Override
    public int getItemCount() {
        return folders == null ? 0 : folders.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText; // 文件夹名
        TextView countText; // 文件数量
        TextView pathText; // 文件夹路径
        ImageView checkIcon; // 选中标记

        public ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.folder_item_name);
            countText = view.findViewById(R.id.folder_item_count);
            pathText = view.findViewById(R.id.folder_item_path);
            checkIcon = view.findViewById(R.id.folder_item_check);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time. While a row is being removed it is NO_POSITION,
            // and that tap is dropped instead of indexing the list.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onFolderClick(folders.get(position));
            }
        }
    }

    public interface FolderClickListener {
        void onFolderClick(AudioFolderBean folder);
    }

    public void setListener(FolderClickListener listener) {
        this.listener = listener;
    }
}
