/*
 * Binds video entries to thumbnail rows, each showing duration, an optional highlighted title and
 * a selection icon. Thumbnails come through Glide from the content URI on Android 10 and later, or
 * from a MediaStore mini thumbnail fetched by image id on older releases. onViewRecycled clears
 * each request when a row is reused. The title appears only while a keyword is set, with every
 * case-insensitive match drawn in bold red, and in multi-select mode the icon shows whether the
 * video's path is a key in the map given by setSelectedVideoMap. Taps on the row layout go to the
 * ItemClickListener with the row position.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvavio.R;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;

import java.util.LinkedHashMap;
import java.util.List;

public class SelectVideoAdapter extends RecyclerView.Adapter<SelectVideoAdapter.ViewHolder> {
    /**
     * Read by position without a null check, so it must be non-null.
     */
    List<VideoInfoBean> videoList;
    /**
     * Used for every Glide request and, on older releases, for the content resolver.
     */
    private Context context;
    private ItemClickListener clickListener;
    /**
     * setKeyword only stores the value; rows show the new highlight after they are rebound.
     */
    String keyword;
    boolean multiSelect;
    /**
     * Keyed by video path; only key presence matters, and null means nothing is checked.
     */
    LinkedHashMap<String, VideoInfoBean> selectedVideoMap;

    public <T> SelectVideoAdapter(Context context, List<VideoInfoBean> list, boolean isMultiSelect) {
        this.context = context;
        this.videoList = list;
        this.multiSelect = isMultiSelect;


    }

    /**
     * Builds a copy of fullText with bold red spans over each occurrence of keyword, found by
     * lowercasing both strings so matching ignores case; keyword must be non-empty, which
     * onBindViewHolder checks first.
     */
    private SpannableString highlightMatch(String fullText, String keyword) {
        SpannableString spannable = new SpannableString(fullText);

        // 不区分大小写匹配
        String lowerFullText = fullText.toLowerCase();
        String lowerKeyword = keyword.toLowerCase();

        int start = 0;
        int index;

        // indexOf searches from start, so each pass finds the next occurrence after the previous
        // match.
        while ((index = lowerFullText.indexOf(lowerKeyword, start)) >= 0) {
            // 设置红色文字
            spannable.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    index,
                    index + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // 设置加粗
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    index,
                    index + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // Skipping the whole match means matches never overlap: for text "aaaa" and keyword
            // "aa", matches are found at 0 and 2, giving two spans rather than three.
            start = index + keyword.length();
        }

        return spannable;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        VideoInfoBean video = videoList.get(i);
        // Set before the try block, so the duration still shows if thumbnail or title binding
        // throws.
        viewHolder.duration.setText(MediaUtils.formatDuration(video.getDuration(), "HH.mm.ss"));
        try {
            // Rows without a URI string skip the thumbnail and hide the title and selection icon.
            if (FileUtils.isNotEmpty(video.getUriString())) {
                // From Android 10 the row loads straight from the content URI; older releases take
                // the MediaStore thumbnail path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //Android 10及以上
                    if (video.getUriString() != null) {
                        // The request is sized to 300 by 300 and caches the source data on disk,
                        // and the placeholder shows until the image loads.
                        Glide.with(context).load(Uri.parse(video.getUriString()))
                                .override(300, 300)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.mipmap.icon_recording_video_120x120)
                                .into(viewHolder.thumbnail);
                    }
                } else {
                    //旧版本
                    Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), video.getImgId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
                    // The bitmap fetched by image id goes through Glide so it gets the same sizing
                    // and placeholder as the URI path.
                    Glide.with(context).load(thumbnail)
                            .override(300, 300)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.mipmap.icon_recording_video_120x120)
                            .into(viewHolder.thumbnail);
                }
                //高亮关键字
                if (FileUtils.isNotEmpty(keyword)) {
                    // With the title "Holiday Clip" and the keyword "clip", the span covers
                    // characters 8 to 12 of the original title.
                    SpannableString spannable = highlightMatch(video.getTitle(), keyword);
                    viewHolder.title.setText(spannable);
                    viewHolder.title.setVisibility(View.VISIBLE);
                } else {
                    // GONE here also hides text bound for an earlier keyword on a recycled holder.
                    viewHolder.title.setVisibility(View.GONE);
                }
                if (multiSelect) {
                    //多选
                    viewHolder.selectIcon.setVisibility(View.VISIBLE);
                    // Both icons are set explicitly so a recycled holder never keeps another
                    // video's checked state.
                    if (selectedVideoMap != null && selectedVideoMap.containsKey(video.getPath())) {
                        viewHolder.selectIcon.setImageResource(R.mipmap.icon_recording_check_24x24);
                    } else {
                        viewHolder.selectIcon.setImageResource(R.mipmap.icon_recording_uncheck_24x24);
                    }
                } else {
                    //隐藏选择图标
                    viewHolder.selectIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                // Resets what a recycled holder may still show from a video that did have a URI.
                viewHolder.title.setVisibility(View.GONE);
                viewHolder.selectIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Any failure in the try block is only logged, so one bad entry does not stop the list
            // from binding, though that row may be partly updated.
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_select, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public void onViewRecycled(ViewHolder viewHolder) {
        // Cancels any pending load and frees the image so a reused holder does not flash the
        // previous video's thumbnail.
        Glide.with(context).clear(viewHolder.thumbnail);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    /**
     * Keeps the caller's map, so later additions and removals show on the next bind.
     */
    public void setSelectedVideoMap(LinkedHashMap<String, VideoInfoBean> map) {
        this.selectedVideoMap = map;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView thumbnail;
        RelativeLayout itemLayout;
        public TextView duration;
        public TextView title;
        public ImageView selectIcon;

        public ViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.video_thumbnail);
            this.itemLayout = view.findViewById(R.id.item_layout);
            this.duration = view.findViewById(R.id.video_duration);
            this.title = view.findViewById(R.id.video_title);
            this.selectIcon = view.findViewById(R.id.check_icon);
            // Only the item layout forwards clicks; the callback gets that layout view and the row
            // position.
            this.itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener must be set before any tap, and getAbsoluteAdapterPosition can be
            // RecyclerView.NO_POSITION (-1) during layout changes.
            SelectVideoAdapter.this.clickListener.onItemClick(view, getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
