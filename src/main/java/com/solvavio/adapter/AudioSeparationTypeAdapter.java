/*
 * Shows the stem types that can be chosen, each as a name with a checked or unchecked icon taken
 * from the bean. A row tap is reported to the listener by adapter position, and the adapter never
 * toggles anything itself. A changed check mark shows only after the caller notifies the adapter
 * and the row is rebound.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioSeparationTypeBean;

import java.util.List;

/**
 * The stems a separation can produce, each with a check mark. Taps are reported to the
 * OnItemClickListener; the caller toggles the bean and refreshes.
 */
public class AudioSeparationTypeAdapter extends RecyclerView.Adapter<AudioSeparationTypeAdapter.ViewHolder> {

    /** The caller's list, kept by reference */
    List<AudioSeparationTypeBean> types;
    /**
     * Stays null until setOnItemClickListener is called, and taps are dropped until then.
     */
    private OnItemClickListener clickListener;

    public AudioSeparationTypeAdapter(Context context, List<AudioSeparationTypeBean> types) {
        this.types = types;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_separation_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioSeparationTypeBean type = types.get(position);
        holder.nameText.setText(type.getName());
        // Both icon states are set on every bind, because recycled holders keep the image from
        // their previous row.
        holder.checkIcon.setImageResource(type.isChecked() ? R.drawable.ic_row_checked : R.drawable.ic_row_unchecked);
    }

    @Override
    public int getItemCount() {
        return types == null ? 0 : types.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText; // 名称
        ImageView checkIcon; // 选中

        public ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.separation_type_name);
            checkIcon = view.findViewById(R.id.separation_type_check);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time. NO_POSITION, the value for a row that is being
            // removed, is ignored.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(view, position);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }
}
