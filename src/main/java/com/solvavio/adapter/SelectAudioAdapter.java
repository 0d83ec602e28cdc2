/*
 * Lists audio files for picking, marking the one being played and optionally showing a check icon
 * per row. Three fields set by the host drive each bind: selectedPath picks the row with the play
 * icon and loading animation, selectedItems decides which rows look checked, and keyword turns
 * case-insensitive matches in the name red. None of these setters notify, so the host must refresh
 * the rows it wants redrawn. Clicks on the row, its menu area and, when checks are shown, its
 * check area all go to a single AudioItemListener callback.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.LinkedHashMap;
import java.util.List;

import app.media.MediaUtils;

public class SelectAudioAdapter extends RecyclerView.Adapter<SelectAudioAdapter.ViewHolder> {

    // 存放的数据
    List<AudioInfoBean> items;
    /**
     * The search text; when empty, names are shown without highlighting.
     */
    String keyword;

    private AudioItemListener itemListener;
    /**
     * Path of the playing file, compared with each item's path on bind.
     */
    String selectedPath;
    /**
     * Keyed by file path; only the keys are read here.
     */
    LinkedHashMap<String, AudioInfoBean> selectedItems;
    /**
     * Fixed at construction, because the ViewHolder also reads it to decide whether the check area
     * takes clicks.
     */
    boolean showCheck;

    // 构造方法
    public <T> SelectAudioAdapter(Context context, List<AudioInfoBean> items, boolean showCheck) {
        this.items = items;
        this.showCheck = showCheck;
    }

    // 用于渲染item的布局
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_audio, parent, false);
        return new ViewHolder(view);
    }

    // 用于设置或绑定数据
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AudioInfoBean item = items.get(position);

        holder.durationText.setText(MediaUtils.formatDuration(item.getDuration(), "HH.mm.ss"));
        holder.sizeText.setText(MediaUtils.formatFileSize(item.getSize()));
        // A missing suffix shows the literal text "null" instead of throwing.
        holder.suffixText.setText(item.getSuffix() != null ? item.getSuffix().toUpperCase() : "null");
        holder.dateText.setText(MediaUtils.formatTime(item.getAddDate(), "yyyy.MM.dd"));
        // 正在播放的设置暂停动画
        if (FileUtils.isNotEmpty(selectedPath) && selectedPath.equals(item.getPath())) {
            // The playing row gets the play_file icon and a visible animation. Other rows use
            // INVISIBLE rather than GONE, so the layout does not shift when playback moves.
            holder.checkIcon.setImageResource(R.mipmap.play_file);
            holder.loadingView.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setImageResource(R.mipmap.pause_file);
            holder.loadingView.setVisibility(View.INVISIBLE);
        }
        // 搜索字段高亮
        if (FileUtils.isNotEmpty(keyword)) {
            // Only reached when FileUtils.isNotEmpty(keyword) holds; highlightMatches advances by
            // keyword length after each match.
            SpannableString highlighted = highlightMatches(item.getDisplayNameNoSuffix(), keyword);
            holder.nameText.setText(highlighted);
        } else {
            holder.nameText.setText(item.getDisplayNameNoSuffix());
        }
        // 是否选择状态
        if (showCheck) {
            // The select icon is shown and set only when showCheck is true.
            holder.selectIcon.setVisibility(View.VISIBLE);
            // A null map counts as nothing selected.
            if (selectedItems != null && selectedItems.containsKey(item.getPath())) {
                holder.selectIcon.setImageResource(R.mipmap.subsection_point);
            } else {
                holder.selectIcon.setImageResource(R.mipmap.check_normal);
            }
        }
    }

    /**
     * 搜索时，用于高亮匹配到的字段
     */
    private SpannableString highlightMatches(String text, String keyword) {
        // Matches do not overlap. For "Rock rock" and "rock", the spans cover 0 to 4 and 5 to 9,
        // then the search from 9 returns -1. For "aaa" and "aa" only 0 to 2 is marked.
        SpannableString spannableString = new SpannableString(text);
        int start = 0;
        int index = indexOfIgnoreCase(text, keyword, start);
        while (index >= 0) {
            // Indices are found by comparing the original text char by char, ignoring case, so
            // they always fit the original text.
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.RED), // 高亮颜色为红色
                    index,
                    index + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // Restarting after the match rather than at index + 1 is what prevents overlapping
            // spans.
            start = index + keyword.length();
            index = indexOfIgnoreCase(text, keyword, start);
        }
        return spannableString;
    }

    private static int indexOfIgnoreCase(String text, String keyword, int from) {
        // The last start tried is text.length() - keyword.length(), so a keyword longer than the
        // text makes no comparison and returns -1.
        for (int i = from; i <= text.length() - keyword.length(); i++) {
            // regionMatches with ignoreCase compares character by character, so "ROCK" matches
            // "rock".
            if (text.regionMatches(true, i, keyword, 0, keyword.length())) {
                return i;
            }
        }
        return -1;
    }

    // item的个数
    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(AudioItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    public void setSelectedItems(LinkedHashMap<String, AudioInfoBean> selectedItems) {
        // Stores the caller's map itself, so its later changes show on the next bind.
        this.selectedItems = selectedItems;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        LinearLayout checkLayout, menuLayout, itemLayout;
        public ImageView checkIcon, selectIcon;
        public AVLoadingIndicatorView loadingView;
        public TextView nameText, durationText, sizeText, dateText, suffixText;

        public ViewHolder(View view) {
            super(view);

            checkLayout = view.findViewById(R.id.check_layout);
            menuLayout = view.findViewById(R.id.menu_layout);
            itemLayout = view.findViewById(R.id.item_layout);
            checkIcon = view.findViewById(R.id.status_icon);
            selectIcon = view.findViewById(R.id.select_icon);
            loadingView = view.findViewById(R.id.loading_view);

            nameText = view.findViewById(R.id.name_text);
            durationText = view.findViewById(R.id.duration_text);
            sizeText = view.findViewById(R.id.size_text);
            dateText = view.findViewById(R.id.date_text);
            suffixText = view.findViewById(R.id.suffix_text);

            // The item and menu areas always forward clicks; the check area forwards them only
            // when showCheck is set.
            itemLayout.setOnClickListener(this);
            menuLayout.setOnClickListener(this);

            if (showCheck) { // 仅在可选择时响应勾选区域的点击
                checkLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The listener must be set before rows can be clicked, since it is called without a
            // check. pos is -1 if the row was removed first.
            itemListener.onItemClick(v, this.getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * 自定义监听器接口
     */
    public interface AudioItemListener {
        /**
         * v identifies the area clicked: the item, menu or check layout.
         */
        void onItemClick(View v, int pos);
    }
}
