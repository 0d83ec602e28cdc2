/*
 * Lists popup menu entries, each a name with an optional icon. A tap on a row is passed, with the
 * row's current position, to a PopupItemClickListener. An icon id of 0 marks an entry that has no
 * icon.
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

import com.google.android.material.R;
import com.solvavio.bean.PopupWindowBean;

import java.util.List;

/**
 * 弹出框 Adapter
 */

public class PopupWindowAdapter extends RecyclerView.Adapter<PopupWindowAdapter.ViewHolder> {
    List<PopupWindowBean> items;
    private PopupItemClickListener listener;

    public <T> PopupWindowAdapter(Context context, List<PopupWindowBean> items) {
        this.items = items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public RelativeLayout itemLayout;
        public TextView nameText;
        public ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The plain R in this file is the Material library's resource class, so R.id.layout is
            // resolved from its ids. The name, the icon and the row layout use the app's R,
            // written out in full.
            itemLayout = itemView.findViewById(R.id.layout);
            nameText = itemView.findViewById(com.solvavio.audiocut.R.id.tv_item_name);
            iconView = itemView.findViewById(com.solvavio.audiocut.R.id.iv_item_icon);
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onPopupItemClick(view, getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PopupWindowBean item = items.get(position);
        holder.nameText.setText(item.getName());
        // Zero means no icon. GONE removes the icon's space, and setting visibility in both
        // branches keeps a recycled row from showing an old icon.
        if (item.getIconId() != 0) {
            holder.iconView.setImageResource(item.getIconId());
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.solvavio.audiocut.R.layout.item_popup_window, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    public void setListener(PopupItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface PopupItemClickListener {
        void onPopupItemClick(View view, int position);
    }
}
