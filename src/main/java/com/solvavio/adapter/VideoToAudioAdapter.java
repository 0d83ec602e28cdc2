/*
 * Shows a list of videos in a RecyclerView, one fragment_sub_mine row per VideoInfoBean, and
 * passes taps on a row's image views to a listener set from outside. onBindViewHolder reads the
 * bean at the given position and fills the row's text views, plus an image that Glide loads from
 * the bean. The list is held by reference, so the adapter shows whatever the caller puts in it.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvavio.audiocut.R;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.util.List;

import app.media.MediaUtils;

public class VideoToAudioAdapter extends RecyclerView.Adapter<VideoToAudioAdapter.ViewHolder> {
    private Context context;
    /**
     * Shared with the caller; getItemCount and onBindViewHolder read it directly, so changes made
     * to it need a RecyclerView notify call on this adapter before they show up.
     */
    List<VideoInfoBean> videoList ;
    private  VideoItemClickListener clickListener;


    public <T> VideoToAudioAdapter(Context context, List<VideoInfoBean> videoList) {
        this.context = context;
        this.videoList = videoList;
    }





    // (2) 加载Item特定的视图，并返回ViewHolder
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        // 获取Item的视图
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sub_mine, parent, false);
        // 返回ViewHolder实例
        return new ViewHolder(view);
    }

    // (3) 在每个Item即将出现时调用，已经动态指定了data和position，可以将数据绑定到视图上
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoInfoBean video = videoList.get(position);
        // A file path is used in preference to the content URI; if both are empty, no image load
        // is started for this row.
        if(FileUtils.isNotEmpty(video.getPath())){
            // Both branches load into actionView with the same placeholder and RESOURCE disk
            // caching; only the source (File or parsed Uri) differs.
            Glide.with(context)
                    .load(new File(video.getPath()))
                    .placeholder(R.drawable.ic_absfile_background)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(holder.actionView);
        }else if(FileUtils.isNotEmpty(video.getUriString())){
            Glide.with(context)
                    .load(Uri.parse(video.getUriString()))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.ic_absfile_background)
                    .into(holder.actionView);
        }
        holder.nameText.setText(video.getDisplayNameNoSuffix());
        // Duration, size and add date are turned into text by MediaUtils with the patterns given
        // here; the suffix is shown as stored in the bean.
        holder.durationText.setText(MediaUtils.formatDuration(video.getDuration(),"HH.mm.ss"));
        holder.sizeText.setText(MediaUtils.formatFileSize(video.getSize()));
        holder.dateText.setText(MediaUtils.formatTime(video.getAddDate(),"yyyy-MM-dd HH:mm:ss"));
        holder.suffixText.setText(video.getSuffix());
    }


    // (5) 只需要重写即可，
    @Override
    public int getItemCount() {
        return videoList.size();
    }


    // (1) 继承RecyclerView.ViewHolder, 创建函数，用于加载特定的视图
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
        ImageView actionView,thumbView;
        TextView nameText,durationText,sizeText,dateText,suffixText;


        public ViewHolder(View itemView) {
            // itemView由RecyclerView提供，直接传递给基类构造即可
            super(itemView);
            thumbView = itemView.findViewById(R.id.image_view);
            actionView =itemView.findViewById(R.id.ic_action);
            nameText =itemView.findViewById(R.id.text_view_name);
            durationText =itemView.findViewById(R.id.text_view_duration);
            sizeText =itemView.findViewById(R.id.text_view_size);
            suffixText =itemView.findViewById(R.id.text_view_suffix);
            dateText =itemView.findViewById(R.id.text_view_date);
            // Only the two image views react to taps; the row itself and the text views get no
            // click listener, and onLongClick is never registered.
            thumbView.setOnClickListener(this);
            actionView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows the row's current place in the
            // adapter. setClickListener must already have been called, since the listener is used
            // without a null check.
            clickListener.onItemClick(view,getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }

    }

    /**
     * 创建一个回调接口
     */
    public interface VideoItemClickListener {
        void onItemClick(View v, int position);
    }

    /*
    * 此方法用于设置点击回调事件
    * */
    public void setClickListener(VideoItemClickListener  videoItemClickListener) {
        this.clickListener = videoItemClickListener;
    }






}
