/*
 * Shows DraftInfo drafts in a RecyclerView and keeps a multi-selection for an edit mode. Each row
 * shows name, duration, size and update time. In edit mode the arrow is swapped for a check icon,
 * whose image depends on whether the draft's id is in selectedIds. Clicks and long clicks on a row
 * go to the DraftItemListener with the row's adapter position. toggleSelection flips one draft's
 * membership and redraws that row, and leaving edit mode through setEditMode clears the selection
 * and rebinds every row.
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

import app.media.MediaUtils;

import com.huawei.hms.audioeditor.ui.api.DraftInfo;
import com.solvavio.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//adapter用于关联数据和界面，通过继承RecyclerView.Adapter自定义，其中要泛型绑定ViewHolder


public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.ViewHolder> {

    // 数据集：存储草稿信息的列表，泛型参数为 DraftInfo 对象
    // 作用：存储所有草稿对象，作为 RecyclerView 的数据源
    List<DraftInfo> drafts;

    // 草稿项点击事件监听器
    private DraftItemListener itemListener;

    // 编辑模式标志
    private boolean editMode;

    // 选中项ID集合
    private final Set<String> selectedIds = new HashSet<>();

    // 构造函数，传入上下文和草稿列表
    public <T> DraftAdapter(Context context, List<DraftInfo> draftlist) {
        // The list is held by reference, not copied, so changes the caller makes later are read on
        // the next bind but need a notify call to redraw.
        this.drafts = draftlist;
    }

    // 获取选中项数量的方法
    public int getSelectedCount() {
        return selectedIds.size();
    }

    // 获取选中项ID列表
    public List<String> getSelectedIds() {
        // Returns a copy, so callers can keep or change it while the selection changes; its order
        // follows the HashSet, not the row order.
        return new ArrayList<>(selectedIds);
    }

    public boolean isEditMode() {
        return editMode;
    }

    // 绑定视图holder
    @Override
    public void onBindViewHolder(DraftAdapter.ViewHolder holder, int position) {
        DraftInfo info = drafts.get(position);
        holder.nameText.setText(info.getDraftName());
        holder.durationText.setText(MediaUtils.formatDuration(info.getDraftDuration(), "HH.mm.ss"));
        holder.sizeText.setText(MediaUtils.formatFileSize(info.getDraftSize()));
        holder.updateTimeText.setText(MediaUtils.formatTime(info.getDraftUpdateTime(), "MM-dd HH:mm"));
        // Both visibilities are set on every bind because holders are recycled; otherwise a holder
        // last bound in edit mode would keep its check icon.
        holder.arrowIcon.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // Outside edit mode the check icon is hidden, so its image is left as is. Selection is
        // looked up by draft id, not by position.
        if (editMode) {
            boolean isSelected = selectedIds.contains(info.getDraftId());
            int iconRes = isSelected ? R.drawable.ic_yellow_selected : R.drawable.ic_yellow_unselected;
            holder.checkBox.setImageResource(iconRes);
        }
    }

    // 返回草稿列表数据项数量
    @Override
    public int getItemCount() {
        return drafts.size();
    }

    @Override
    public DraftAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 加载RecyclerView每行的布局文件
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_draft_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    // 设置编辑模式
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // 退出编辑模式时清空选择
        if (!editMode) selectedIds.clear();
        // Every row has to rebind to swap the arrow and the check icon, so the whole set is
        // invalidated rather than single items.
        notifyDataSetChanged();
    }

    // 自定义草稿项监听器接口
    public interface DraftItemListener {
        // 草稿项点击事件
        void onItemClick(View view, int position);
        // 草稿项长按事件
        void onItemLongClick(View view, int position);
    }

    /**
     * The holder is registered as listener on the row and on its top, middle and bottom layouts. A
     * tap on any of them reports the same position, and v tells which view was hit.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // RecyclerView每项视图的子控件
        public ImageView arrowIcon;
        public ImageView checkBox;
        public TextView nameText;
        LinearLayout topLayout;
        public TextView durationText;
        public TextView sizeText;
        public TextView updateTimeText;
        LinearLayout bottomLayout;
        LinearLayout middleLayout;
        public ViewHolder(View itemView) {
            super(itemView);

            // 查找并绑定子控件
            arrowIcon = itemView.findViewById(R.id.arrow_icon_item_draft_layout);
            checkBox = itemView.findViewById(R.id.checkbox_item_draft_layout);
            topLayout = itemView.findViewById(R.id.top_layout_item_draft_layout);
            middleLayout = itemView.findViewById(R.id.middle_layout_item_draft_layout);
            nameText = itemView.findViewById(R.id.name_item_draft_layout);
            sizeText = itemView.findViewById(R.id.size_item_draft_layout);
            updateTimeText = itemView.findViewById(R.id.updatetime_item_draft_layout);
            bottomLayout = itemView.findViewById(R.id.bottom_layout_item_draft_layout);
            durationText = itemView.findViewById(R.id.duration_item_draft_layout);

            // 设置点击和长按事件
            topLayout.setOnClickListener(this);
            middleLayout.setOnClickListener(this);
            bottomLayout.setOnClickListener(this);

            // 设置整个item的点击和长按
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // 设置子控件的长按
            topLayout.setOnLongClickListener(this);
            middleLayout.setOnLongClickListener(this);
            bottomLayout.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it stays current after rows move; NO_POSITION,
            // which occurs while a row is being removed, and a missing listener both drop the tap.
            int position = getAdapterPosition();
            if (itemListener != null && position != RecyclerView.NO_POSITION) {
                itemListener.onItemClick(v, position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (itemListener != null && position != RecyclerView.NO_POSITION) {
                itemListener.onItemLongClick(v, position);
                // Returning true consumes the long press, so no click follows it; with no listener
                // or no position, false lets the view handle it normally.
                return true;
            }
            return false;
        }
    }

    // 设置草稿项监听器
    public void setItemListener(DraftItemListener myItemClickListener) {
        this.itemListener = myItemClickListener;
    }

    // 切换选中状态的方法
    public void toggleSelection(String draftId, int position) {
        // With selectedIds {a}, toggling a empties the set and toggling b gives {a, b}. Only the
        // given position is redrawn, so it has to be the row that holds draftId.
        if (selectedIds.contains(draftId)) {
            selectedIds.remove(draftId);
        } else {
            selectedIds.add(draftId);
        }
        notifyItemChanged(position);
    }
}
