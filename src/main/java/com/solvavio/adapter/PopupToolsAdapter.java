/*
 * Lists tool entries as an icon and a name inside a popup. A tap on a row's card is passed, with
 * the row's current position, to a ToolClickListener. The entry whose value is "DELETE" gets the
 * highlight text color. All other entries get the text colors the row had when it was created.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.R;
import com.solvavio.bean.ToolsPopupBean;

import java.util.List;

/**
 * 工具PopupWindow Adapter
 *
 */

public class PopupToolsAdapter extends RecyclerView.Adapter<PopupToolsAdapter.ViewHolder> {
    /**
     * Kept only to look up the highlight color from resources during binding.
     */
    private Context context;
    List<ToolsPopupBean> tools;
    private ToolClickListener listener;

    public <T> PopupToolsAdapter(Context context, List<ToolsPopupBean> tools) {
        this.context = context;
        this.tools = tools;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        public ImageView iconView;
        public TextView nameText; // 名字
        ColorStateList defaultTextColors;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            nameText = itemView.findViewById(R.id.tv_name);
            // Captured when the holder is created, before any bind has changed the color, so the
            // layout's original colors can be restored later.
            defaultTextColors = nameText.getTextColors();
            iconView = itemView.findViewById(R.id.iv_tool_icon);
            // Only the card is clickable. The listener has to be set before the first tap.
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onToolClick(view, getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ToolsPopupBean tool = tools.get(position);
        holder.nameText.setText(tool.getName());
        holder.iconView.setImageResource(tool.getIconResId());
        // Putting the constant first makes a null value compare false, so such entries get the
        // default colors. The else branch restores those defaults so that a holder recycled from
        // the delete row does not keep the highlight.
        if ("DELETE".equals(tool.getValue())) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.highlight_color));
        } else {
            holder.nameText.setTextColor(holder.defaultTextColors);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_popup_tools, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;
    }

    public void setListener(ToolClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return tools.size();
    }

    public interface ToolClickListener {
        void onToolClick(View view, int position);
    }

}
