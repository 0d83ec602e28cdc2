/*
 * Shows MyMaterialsCutContent items as rows with name, duration, size, uppercase file suffix, a
 * favourite heart and a play state. The play state has three cases, checked in order: downloading
 * shows the download spinner, otherwise playing shows the playing indicator, otherwise the play
 * icon shows. Exactly one of the three is visible. Taps on the left, right, menu and action
 * layouts all go to one MaterialsItemListener with the tapped view and the row position, so the
 * listener tells the targets apart by view.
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

import com.solvavio.R;
import com.solvavio.bean.MyMaterialsCutContent;
import com.solvavio.util.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

//adapter用于关联数据和界面，通过继承RecyclerView.Adapter自定义，其中要泛型绑定ViewHolder

public class MaterialsAdapter extends RecyclerView.Adapter<MaterialsAdapter.ViewHolder> {

    // 数据集：存储我的素材的列表，泛型参数为 MyMaterialsCutContent 对象
    // 作用：存储所有素材对象，作为 RecyclerView 的数据源
    List<MyMaterialsCutContent> materials;

    // 我的素材项点击事件监听器
    private MaterialsItemListener itemListener;

    // 构造函数，传入上下文和素材列表
    public <T> MaterialsAdapter(Context context, List<MyMaterialsCutContent> materialslist) {
        // Held by reference, so flag changes on the items appear only after a notify call rebinds
        // the row.
        this.materials = materialslist;
    }

    // 绑定视图holder
    @Override
    public void onBindViewHolder(MaterialsAdapter.ViewHolder holder, int position) {
        MyMaterialsCutContent content = materials.get(position);
        holder.nameText.setText(content.getContentName());
        String durationStr = content.getMaterialDuration();
        // The duration string is multiplied by 1000 and truncated to long: "12.5" gives 12500. A
        // non-numeric string makes Float.parseFloat throw NumberFormatException. An empty one
        // clears the text so a recycled row keeps no old value.
        if (FileUtils.isNotEmpty(durationStr)) {
            Float durationFloat = Float.parseFloat(durationStr);
            durationFloat = durationFloat * 1000;
            long duration = durationFloat.longValue();
            holder.durationText.setText(MediaUtils.formatDuration(duration, "HH.mm.ss"));
        } else {
            holder.durationText.setText("");
        }
        // 获取当前文件的大小
        long currentSize = content.getMaterialSize();

        // Sizes under 1048576 are multiplied by 1024 before formatting, and larger ones pass
        // unchanged: 500 becomes 512000, while 2000000 stays 2000000.
        if (content.getMaterialSize() < 1048576) {
            // 如果小于 1 MB，将其重新赋值为原始大小乘以 1024
            currentSize = content.getMaterialSize() * 1024L;
        }
        holder.sizeText.setText(MediaUtils.formatFileSize(currentSize));
        // getSuffix has to return a non-null string, since toUpperCase is called on it directly.
        holder.suffixText.setText(content.getSuffix().toUpperCase());
        //收藏图标
        if(content.isSaved()) holder.savedIcon.setImageResource(R.drawable.ic_heart_red);
        else  holder.savedIcon.setImageResource(R.drawable.ic_heart_white);
        //播放or下载or暂停
        if(content.isDowning()) {
            //下载转圈圈
            holder.downloadingIndicator.setVisibility(View.VISIBLE);
            //关闭播放或播放中
            holder.playIcon.setVisibility(View. GONE);
            holder.playingIndicator.setVisibility(View.GONE);
        }else if (content.isPlaying()){
            //下载转圈圈
            holder.downloadingIndicator.setVisibility(View.GONE);
            //关闭播放，显示播放中
            holder.playIcon.setVisibility(View. GONE);
            holder.playingIndicator.setVisibility(View.VISIBLE);
        } else {
            // Neither downloading nor playing, so the plain play icon shows. All three views are
            // set in every branch, so a recycled holder never shows two states at once.
            holder.downloadingIndicator.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View. VISIBLE);
            holder.playingIndicator.setVisibility(View.GONE);
        }
    }

    // 返回素材列表数据项数量
    @Override
    public int getItemCount() {
        return materials.size();
    }

    @Override
    public MaterialsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 加载RecyclerView每行的布局文件
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_materials_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    // 自定义素材项监听器接口
    public interface MaterialsItemListener {
        // 素材项点击事件
        void onItemClick(View view, int position);
    }

    /**
     * Views are looked up once per holder. The four click targets share this holder as their
     * listener, and onClick reads the position at tap time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // RecyclerView每项视图的子控件
        public ImageView playIcon,savedIcon;
        LinearLayout leftLayout,rightLayout;
        public TextView nameText,sizeText,suffixText,durationText;
        LinearLayout menuLayout,actionLayout;
        AVLoadingIndicatorView playingIndicator,downloadingIndicator;
        public ViewHolder(View itemView) {
            super(itemView);

            // 查找并绑定子控件
            playIcon = itemView.findViewById(R.id.icon_item_materials_layout);
            savedIcon = itemView.findViewById(R.id.save_icon_item_materials_layout);
            leftLayout = itemView.findViewById(R.id.top_layout_item_draft_layout);
            rightLayout = itemView.findViewById(R.id.middle_layout_item_draft_layout);
            nameText = itemView.findViewById(R.id.name_item_draft_layout);
            sizeText = itemView.findViewById(R.id.size_item_draft_layout);
            suffixText = itemView.findViewById(R.id.suffix_item_materials_layout);
            menuLayout = itemView.findViewById(R.id.menu_layout_item_materials_layout);
            actionLayout = itemView.findViewById(R.id.action_layout_item_materials_layout);
            durationText = itemView.findViewById(R.id.duration_item_draft_layout);
            playingIndicator = itemView.findViewById(R.id.playing_item_materials_layout);
            downloadingIndicator = itemView.findViewById(R.id.downloading_item_materials_layout);


            // 设置点击事件
            leftLayout.setOnClickListener(this);
            rightLayout.setOnClickListener(this);
            menuLayout.setOnClickListener(this);
            actionLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position may be NO_POSITION during a removal, and itemListener has to be set
            // before the first tap.
            itemListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    // 设置素材项监听器
    public void setItemListener(MaterialsItemListener myItemClickListener) {
        this.itemListener = myItemClickListener;
    }
}
