/*
 * Shows a list of video format names as cards, painting the checked one light blue and the others
 * white. The checked state lives in the beans themselves, so a caller that changes it must notify
 * the adapter for the colours to update. Taps on a card reach the ItemClickListener with the card
 * view and the row's adapter position.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.R;
import com.solvavio.bean.VideoFormatBean;

import java.util.List;

public class VideoFormatAdapter extends RecyclerView.Adapter<VideoFormatAdapter.ViewHolder> {
    /**
     * Read by position without a null check, so it must be non-null.
     */
    List<VideoFormatBean> formatList;
    private ItemClickListener listener;
    /**
     * Used only to resolve the card background colours.
     */
    private Context context;

    public <T> VideoFormatAdapter(Context context, List<VideoFormatBean> list) {
        this.context = context;
        this.formatList = list;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        VideoFormatBean formatBean = formatList.get(i);
        viewHolder.nameText.setText(formatBean.getName());
        // Both branches set a colour because a recycled card may still show the previous row's
        // checked state.
        if (formatBean.isChecked()) {
            viewHolder.card.setCardBackgroundColor(context.getResources().getColor(R.color.light_blue));
        } else {
            viewHolder.card.setCardBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_format, viewGroup, false));
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return formatList.size();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView card;
        public TextView nameText;

        public ViewHolder(View view) {
            super(view);
            this.card = view.findViewById(R.id.card);
            this.nameText = view.findViewById(R.id.format_name);
            // Only the card forwards taps.
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener must be set before the first tap, and the position can be
            // RecyclerView.NO_POSITION (-1) during layout changes.
            VideoFormatAdapter.this.listener.onItemClick(view, getAbsoluteAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
