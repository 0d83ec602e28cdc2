/*
 * Lists text-voice types with the same voice_change_type_item row layout that the voice-change
 * list uses, binding each VoiceTextTypeBean's image resource and name. Each holder keeps the
 * position from its last bind. A tap on the row root sends that position to the
 * VoiceTextItemClickListener set through setClickListener.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.R;
import com.solvavio.bean.VoiceTextTypeBean;

import java.util.List;

public class VoiceTextTypeAdapter extends RecyclerView.Adapter<VoiceTextTypeAdapter.ViewHolder> implements View.OnClickListener {

    List<VoiceTextTypeBean> types ;


    private VoiceTextItemClickListener clickListener;


    public <T> VoiceTextTypeAdapter(Context context, List<VoiceTextTypeBean> types) {

        this.types = types;

    }

    @Override
    public void onClick(View view) {

    }

    // (2) 加载Item特定的视图，并返回ViewHolder
    @Override
    public VoiceTextTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 获取Item的视图
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_change_type_item, parent, false);
        // 返回ViewHolder实例
        return new ViewHolder(view);
    }


    // (3) 在每个Item即将出现时调用，已经动态指定了data和position，可以将数据绑定到视图上
    @Override
    public void onBindViewHolder(VoiceTextTypeAdapter.ViewHolder holder, int position) {
        VoiceTextTypeBean voiceTextTypeBean = types.get(position);
        holder.icon.setImageResource(voiceTextTypeBean.getPicResId());
        holder.label.setText(voiceTextTypeBean.getName());
        // onClick reads this value instead of asking RecyclerView, so the reported index is the
        // one from this holder's latest bind.
        holder.position = position;

    }

    // (5) 只需要重写即可，
    @Override
    public int getItemCount() {
        return types.size();
    }


    // (1) 继承RecyclerView.ViewHolder, 创建函数，用于加载特定的视图
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public RelativeLayout root;

        public ImageView icon;
        public TextView label;
        public int position;

        public ViewHolder(View itemView) {
            // itemView由RecyclerView提供，直接传递给基类构造即可
            super(itemView);
            root = itemView.findViewById(R.id.item_root);
            icon = itemView.findViewById(R.id.item_icon);
            label = itemView.findViewById(R.id.item_label);
            // The row root is the only view given a click listener; long presses are never wired
            // to onLongClick.
            root.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The listener is called without a null check, so setClickListener must run before the
            // list can be tapped.
            clickListener.onItemClick(view,position);
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }

    }

    /**
     * 创建一个回调接口
     */
    public interface VoiceTextItemClickListener {
        void onItemClick(View v, int position);
    }

    /*
     * 此方法用于设置点击回调事件
     * */
    public void setClickListener(VoiceTextItemClickListener voiceChangeItemClickListener) {
        this.clickListener = voiceChangeItemClickListener;
    }


}
