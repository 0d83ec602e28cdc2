/*
 * Shows each queued file as its name above an info line built with MediaUtils, and reports
 * delete-icon taps to the listener by adapter position. Only the delete icon gets a click
 * listener, so tapping anywhere else on the row does nothing here. The adapter never changes the
 * list itself.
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
import com.solvavio.bean.AudioInfoBean;

import java.util.List;

import app.media.MediaUtils;

/**
 * Files waiting for format conversion. Each row shows the name, length, size and format, and a
 * delete icon (iv_del) that is reported to the OnItemDeleteListener; the caller removes the item.
 */
public class AudioFormatConvertAdapter extends RecyclerView.Adapter<AudioFormatConvertAdapter.ViewHolder> {

    /** The caller's list, kept by reference */
    List<AudioInfoBean> files;
    /**
     * Stays null until setOnItemDeleteListener is called, and delete taps are ignored until then.
     */
    private OnItemDeleteListener deleteListener;

    public AudioFormatConvertAdapter(Context context, List<AudioInfoBean> files) {
        this.files = files;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_format_convert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioInfoBean file = files.get(position);
        holder.nameText.setText(file.getDisplayNameNoSuffix());
        // Builds one line from the duration in the mm:ss pattern, the formatted size and the
        // upper-cased path suffix, joined by two spaces.
        holder.infoText.setText(MediaUtils.formatDuration(file.getDuration(), "mm:ss")
                + "  " + MediaUtils.formatFileSize(file.getSize())
                + "  " + file.getSuffixByPath().toUpperCase());
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText; // 名称
        TextView infoText; // 时长 大小 格式
        ImageView deleteIcon; // 删除

        public ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.convert_item_name);
            infoText = view.findViewById(R.id.convert_item_info);
            deleteIcon = view.findViewById(R.id.iv_del);
            deleteIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than bind time, so it stays correct after
            // earlier rows have been removed. NO_POSITION taps are dropped.
            int position = getAdapterPosition();
            if (deleteListener != null && position != RecyclerView.NO_POSITION) {
                deleteListener.onItemDelete(view, position);
            }
        }
    }

    public interface OnItemDeleteListener {
        void onItemDelete(View v, int position);
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }
}
