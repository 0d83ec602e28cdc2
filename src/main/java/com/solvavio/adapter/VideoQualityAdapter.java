/*
 * Shows video quality options as cards with name, sample rate, bit rate and channel text, painting
 * the checked option light blue and the rest light grey. Each holder records its row index when
 * bound. A tap on the card passes that recorded index to the ItemClickListener, rather than one
 * asked from RecyclerView at tap time. Checked state lives in the beans, so the caller updates
 * them and notifies the adapter.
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
import com.solvavio.bean.VideoQualityBean;

import java.util.List;

public class VideoQualityAdapter extends RecyclerView.Adapter<VideoQualityAdapter.ViewHolder> {
    /**
     * Read by position without a null check, so it must be non-null.
     */
    List<VideoQualityBean> qualityList;
    private ItemClickListener listener;
    /**
     * Used only to resolve the card background colours.
     */
    private Context context;

    public <T> VideoQualityAdapter(Context context, List<VideoQualityBean> list) {
        this.context = context;
        this.qualityList = list;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        VideoQualityBean quality = qualityList.get(i);
        viewHolder.qualityName.setText(quality.getQualityName());
        viewHolder.sampleRate.setText(quality.getSampleRate());
        viewHolder.bitRate.setText(quality.getBitRate());
        viewHolder.soundChannel.setText(quality.getSoundChannel());
        // Recorded at bind time; if rows move without a rebind, a tap reports the index this
        // holder was last bound at.
        viewHolder.position = i;
        // Both branches set a colour because a recycled card may carry another row's checked
        // state.
        if (quality.isChecked()) {
            viewHolder.card.setCardBackgroundColor(context.getResources().getColor(R.color.light_blue));
        } else {
            viewHolder.card.setCardBackgroundColor(context.getResources().getColor(R.color.md_grey_200));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_quality, viewGroup, false));
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return qualityList.size();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView card;
        public TextView qualityName;
        public TextView sampleRate;
        public TextView bitRate;
        public TextView soundChannel;
        /**
         * Row index from the most recent bind, read by onClick.
         */
        public int position;

        public ViewHolder(View view) {
            super(view);
            this.card = view.findViewById(R.id.card);
            this.qualityName = view.findViewById(R.id.quality_name);
            this.sampleRate = view.findViewById(R.id.sampling_rate);
            this.bitRate = view.findViewById(R.id.sound_rate);
            this.soundChannel = view.findViewById(R.id.sound_channel);
            // Only the card forwards taps.
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener must be set before the first tap.
            VideoQualityAdapter.this.listener.onItemClick(view, position);
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
