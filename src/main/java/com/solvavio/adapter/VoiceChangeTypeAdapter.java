/*
 * Lists voice-change types as icon-and-label rows from voice_change_type_item and reports which
 * row was tapped. onBindViewHolder copies each bean's image resource and name into the holder and
 * records the bound position there. A tap on the row's root layout then passes that recorded
 * position to the listener given through setClickListener.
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

import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.VoiceChangeTypeBean;

import java.util.List;

public class VoiceChangeTypeAdapter extends RecyclerView.Adapter<VoiceChangeTypeAdapter.ViewHolder> implements View.OnClickListener {

    List<VoiceChangeTypeBean> types ;


    private VoiceChangeItemClickListener clickListener;


    public <T> VoiceChangeTypeAdapter(Context context, List<VoiceChangeTypeBean> types) {

        this.types = types;

        MyApplication.getInstance();

    }

    @Override
    public void onClick(View view) {

    }

    // (2) 加载Item特定的视图，并返回ViewHolder
    @Override
    public VoiceChangeTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 获取Item的视图
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_change_type_item, parent, false);
        // 返回ViewHolder实例
        return new ViewHolder(view);
    }


    // (3) 在每个Item即将出现时调用，已经动态指定了data和position，可以将数据绑定到视图上
    @Override
    public void onBindViewHolder(VoiceChangeTypeAdapter.ViewHolder holder, int position) {
        VoiceChangeTypeBean voiceChangeTypeBean = types.get(position);
        holder.icon.setImageResource(voiceChangeTypeBean.getPicResId());
        holder.label.setText(voiceChangeTypeBean.getName());
        // Stored so the holder's onClick can report it; it is overwritten on each bind, so it
        // always holds the index from the last time this holder was bound.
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
            // The root layout is the only clickable view. The holder also implements
            // OnLongClickListener, but it is never registered, so long presses do not reach
            // onLongClick.
            root.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The recorded bind position is reported rather than asking RecyclerView.
            // clickListener must be set before any tap, since it is called without a null check.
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
    public interface VoiceChangeItemClickListener {
        void onItemClick(View v, int position);
    }

    /*
     * 此方法用于设置点击回调事件
     * */
    public void setClickListener(VoiceChangeItemClickListener voiceChangeItemClickListener) {
        this.clickListener = voiceChangeItemClickListener;
    }


}
