/*
 * Shows the videos chosen so far in a popup list, each row with a thumbnail, its name and a delete
 * icon. loadThumbnail picks the image source for each row and falls back to the placeholder when
 * data is missing or anything throws. onViewRecycled clears the Glide request of a reused row. A
 * tap on the row, its inner layout or the delete icon sends the same video to VideoSelectListener
 * through dispatchSelect. removeVideo drops the first entry whose path matches and animates the
 * removal.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvavio.R;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;

import java.util.LinkedHashMap;
import java.util.List;

public class SelectedVideoPopupAdapter extends RecyclerView.Adapter<SelectedVideoPopupAdapter.ViewHolder> {
    /**
     * The caller's list itself, so removeVideo edits the caller's data; null counts as empty.
     */
    private List<VideoInfoBean> videoList;
    private VideoSelectListener listener;
    /**
     * Used for Glide requests and, on older releases, for the content resolver.
     */
    private final Context context;

    public SelectedVideoPopupAdapter(Context context, List<VideoInfoBean> list, LinkedHashMap<String, VideoInfoBean> selectedVideoMap) {
        this.context = context;
        this.videoList = list;
    }

    /**
     * Chooses among three sources in order: a non-empty URI string loads through Glide on any
     * release; without one, releases before Android 10 fetch the MediaStore mini thumbnail by
     * image id; otherwise the placeholder is set directly.
     */
    private void loadThumbnail(ImageView imageView, VideoInfoBean video) {
        try {
            if (video != null && FileUtils.isNotEmpty(video.getUriString())) {
                // Sized to 120 by 120 with the source data cached on disk, matching the small
                // popup thumbnail.
                Glide.with(context)
                        .load(Uri.parse(video.getUriString()))
                        .override(120, 120)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.mipmap.icon_recording_video_120x120)
                        .into(imageView);
            } else if (video != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Reached only when there is no URI string, and only before Android 10.
                Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), video.getImgId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
                Glide.with(context)
                        .load(thumbnail)
                        .override(120, 120)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.mipmap.icon_recording_video_120x120)
                        .into(imageView);
            } else {
                // Covers a null video and, from Android 10, a video without a URI string.
                imageView.setImageResource(R.mipmap.icon_recording_video_120x120);
            }
        } catch (Exception e) {
            // Any failure in either load path still leaves the row showing the placeholder.
            imageView.setImageResource(R.mipmap.icon_recording_video_120x120);
        }
    }

    /**
     * Shared by all three tap targets so they report identically; with no listener set, the tap
     * does nothing.
     */
    private void dispatchSelect(VideoInfoBean video) {
        if (listener != null) {
            listener.onVideoClick(video);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Read by position with no null check, so entries bound here must be non-null.
        final VideoInfoBean video = videoList.get(position);
        holder.nameText.setText(video.getDisplayNameNoSuffix());
        holder.deleteIcon.setImageResource(R.drawable.icon_recording_delete_32x32);
        // 加载视频缩略图
        loadThumbnail(holder.thumbnail, video);
        // Listeners are replaced on every bind so a recycled holder reports the video it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelect(video);
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelect(video);
            }
        });
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelect(video);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 加载自定义的项视图
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_list, parent, false);
        return new ViewHolder(view);
    }

    public interface VideoSelectListener {
        void onVideoClick(VideoInfoBean video);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (videoList == null) {
            return 0;
        }
        return videoList.size();
    }

    @Override
    public void onViewRecycled(ViewHolder viewHolder) {
        // Cancels the pending load and frees the image so a reused row does not show the previous
        // thumbnail.
        Glide.with(context).clear(viewHolder.thumbnail);
    }

    public void removeVideo(VideoInfoBean videoInfoBean) {
        if (videoList == null || videoInfoBean == null) {
            return;
        }
        // Stops at the first path match, so each duplicate with the same path needs its own call.
        for (int i = 0; i < videoList.size(); i++) {
            VideoInfoBean videoInfo = videoList.get(i);
            if (videoInfo == null) {
                continue;
            }
            // Compares paths, not object identity; the argument's path must be non-null.
            if (videoInfoBean.getPath().equals(videoInfo.getPath())) {
                videoList.remove(i);
                // Notifying the same index lets RecyclerView animate that row out and shift the
                // rows after it.
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void setListener(VideoSelectListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        LinearLayout itemLayout;
        ImageView deleteIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            nameText = itemView.findViewById(R.id.video_name);
            itemLayout = itemView.findViewById(R.id.video_item_layout);
            deleteIcon = itemView.findViewById(R.id.video_delete_icon);
        }
    }
}
