/*
 * Binds MainFunctionBean entries to rows that show a title and an icon, and reports taps on a
 * row's layout to a MainFunctionItemListener with the row's adapter position.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.R;
import com.solvavio.bean.MainFunctionBean;

import java.util.List;

//adapter用于关联数据和界面，通过继承RecyclerView.Adapter自定义，其中要泛型绑定ViewHolder

public class MainFunctionAdapter extends RecyclerView.Adapter<MainFunctionAdapter.ViewHolder> {

    // 数据集：存储功能项的列表，泛型参数为 MainFunctionBean 对象
    // 作用：存储所有功能对象，作为 RecyclerView 的数据源
    List<MainFunctionBean> items;

    // 功能项点击事件监听器
    private MainFunctionItemListener itemListener;

    // 构造函数，传入上下文和功能列表
    public <T> MainFunctionAdapter(Context context, List<MainFunctionBean> data) {
        // The list is kept by reference, so entries the caller adds later show only after a notify
        // call.
        this.items = data;
    }

    // 绑定视图holder
    @Override
    public void onBindViewHolder(MainFunctionAdapter.ViewHolder holder, int position) {
        MainFunctionBean item = items.get(position);
        holder.titleText.setText(item.getTitle());
        // getImageId is used directly as the resource id passed to setImageResource.
        holder.iconImage.setImageResource(item.getImageId());
    }

    // 返回功能列表数据项数量
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MainFunctionAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 加载RecyclerView每行的布局文件
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_mf_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    // 自定义功能项监听器接口
    public interface MainFunctionItemListener {
        // 功能项点击事件
        void onItemClick(View view, int position);
    }

    /**
     * Only itemLayout is registered for clicks, so taps that land outside it are not reported.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // RecyclerView每项视图的子控件
        public ImageView iconImage;
        public TextView titleText;
        LinearLayout itemLayout;
        public ViewHolder(View itemView) {
            super(itemView);

            // 查找并绑定子控件
            itemLayout = itemView.findViewById(R.id.layout_item_mf_layout);
            titleText = itemView.findViewById(R.id.title_item_mf_layout);
            iconImage = itemView.findViewById(R.id.img_icon_item_mf_layout);

            // 设置item布局的点击
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it stays current after rows move; it can be
            // NO_POSITION while a row is being removed. itemListener has to be set through
            // setItemListener before the first tap.
            itemListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    // 设置功能项监听器
    public void setItemListener(MainFunctionItemListener myItemClickListener) {
        // Holders read this field on each tap, so it can be set or replaced after the adapter is
        // attached.
        this.itemListener = myItemClickListener;
    }
}
