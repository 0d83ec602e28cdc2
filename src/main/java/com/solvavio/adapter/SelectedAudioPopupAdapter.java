/*
 * Shows the audio items chosen so far in a popup list, each row with its name and a delete icon. A
 * tap on the row, its inner layout or the delete icon reports the same item through
 * AudioSelectListener.onAudioClick, and the listener decides what to do. After that it can call
 * removeAudio, which deletes the first entry with the same path from the list and animates the
 * change.
 */
package com.solvavio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.R;
import com.solvavio.bean.AudioInfoBean;

import java.util.LinkedHashMap;
import java.util.List;

public class SelectedAudioPopupAdapter extends RecyclerView.Adapter<SelectedAudioPopupAdapter.ViewHolder> {
    /**
     * The caller's list itself, so removeAudio changes the caller's data too; null is treated as
     * empty.
     */
    private List<AudioInfoBean> audioList;
    private AudioSelectListener listener;

    public SelectedAudioPopupAdapter(List<AudioInfoBean> list, LinkedHashMap<String, AudioInfoBean> selectedAudioMap) {
        this.audioList = list;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 获取当前位置的音频文件
        final AudioInfoBean audio = audioList.get(position);
        // 设置音频名字
        holder.nameText.setText(audio.getDisplayNameNoSuffix());
        // 设置删除图标
        holder.deleteIcon.setImageResource(R.drawable.icon_recording_delete_32x32);
        // 给条目、布局和删除图标设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after binding still works; with
                // none set, the tap is ignored.
                if (listener != null) {
                    // 通知监听者，选中了该音频
                    listener.onAudioClick(audio);
                }
            }
        });
        // Fresh listeners are attached on every bind, replacing those of the row a recycled holder
        // showed before, so each one reports the audio now displayed.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // 通知监听者，选中了该音频
                    listener.onAudioClick(audio);
                }
            }
        });
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // 通知监听者，选中了该音频
                    listener.onAudioClick(audio);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 加载自定义的项视图
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_list, parent, false);
        return new ViewHolder(view);
    }


    // 音频条目点击回调
    public interface AudioSelectListener {
        void onAudioClick(AudioInfoBean audio);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        if (audioList == null) {
            return 0;
        }
        return audioList.size();
    }

    // 移除音频方法
    public void removeAudio(AudioInfoBean audioInfoBean) {
        // A null list or a null argument does nothing.
        if (audioList == null || audioInfoBean == null) {
            return;
        }
        for (int i = 0; i < audioList.size(); i++) {
            AudioInfoBean audioInfo = audioList.get(i);
            // Null entries are skipped rather than compared.
            if (audioInfo == null) {
                continue;
            }
            // Matching is by path, not by object identity, so a different bean with the same path
            // is removed; the argument's path must be non-null.
            if (audioInfoBean.getPath().equals(audioInfo.getPath())) {
                audioList.remove(i);
                // Notifying the same index after removal lets RecyclerView animate that row out
                // and shift the rest: removing B from [A, B, C] removes and notifies index 1.
                notifyItemRemoved(i);
                // 找到后即可退出
                return;
            }
        }
    }

    // 设置监听器方法
    public void setListener(AudioSelectListener listener) {
        this.listener = listener;
    }

    // ViewHolder类，包含每个视图的引用
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        LinearLayout itemLayout;
        ImageView deleteIcon;
        public ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.audio_name);
            itemLayout = itemView.findViewById(R.id.audio_item_layout);
            deleteIcon = itemView.findViewById(R.id.audio_delete_icon);
        }
    }


}
