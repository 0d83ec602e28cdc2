/*
 * Binds separation output beans to rows with a stem label, a file name and size, a check mark, a
 * play icon and a seek bar. A full bind sets the label, the info and the seek maximum, then runs
 * the three partial binders. Payload binds run only the binders named by the PAYLOAD_ keys
 * declared here, and AudioPreviewAdapter reads the same keys. Row and play-icon taps both go to
 * onItemClick. On drag release the dragged-to time is stored in the bean, then reported through
 * onProgressChanged.
 */
package com.solvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioSeparationBean;

import java.util.List;

import app.media.MediaUtils;
import app.media.TimeFormatter;

/**
 * The stems a separation produced, each with a check mark, a play button (separation_iv_play) and
 * a seek bar. The screen plays the files itself and refreshes single parts of a row with
 * notifyItemChanged(position, PAYLOAD_...); AudioPreviewAdapter reads the same payloads.
 */
public class AudioSeparationResultAdapter extends RecyclerView.Adapter<AudioSeparationResultAdapter.ViewHolder> {
    /** The check mark changed */
    public static final String PAYLOAD_CHECKED = "checked";
    /** Playing or paused changed */
    public static final String PAYLOAD_PLAY_STATE = "playState";
    /** The playing time moved */
    public static final String PAYLOAD_PROGRESS = "progress";

    /** The caller's list, kept by reference */
    List<AudioSeparationBean> items;
    /**
     * Stays null until setOnItemActionListener is called. Taps and drag starts are then ignored,
     * but a release still writes the bean.
     */
    private OnItemActionListener actionListener;

    public AudioSeparationResultAdapter(Context context, List<AudioSeparationBean> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_separation_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioSeparationBean item = items.get(position);
        // The bean's type is mapped to a display label through stemLabel.
        holder.labelText.setText(stemLabel(item.getType()));
        String path = item.getPath();
        // The file name is the text after the last '/'. A path with no '/' gives lastIndexOf -1,
        // so substring(0) keeps the whole path, and a null path gives an empty name. For example,
        // "/x/out/vocals.wav" gives "vocals.wav".
        String fileName = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        holder.infoText.setText(fileName + "  " + MediaUtils.formatFileSize(item.getSize()));
        // The maximum has to be set before bindProgress, or the SeekBar clamps the progress to its
        // old maximum.
        holder.progressBar.setMax((int) item.getDuration());
        bindChecked(holder, item);
        bindPlayState(holder, item);
        bindProgress(holder, item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // With no payloads, as for a new row or a plain notifyItemChanged, the whole row is
        // rebound.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        AudioSeparationBean item = items.get(position);
        // Merged payloads are each applied in turn, and unknown ones are ignored.
        for (Object payload : payloads) {
            if (PAYLOAD_CHECKED.equals(payload)) {
                bindChecked(holder, item);
            } else if (PAYLOAD_PLAY_STATE.equals(payload)) {
                bindPlayState(holder, item);
            } else if (PAYLOAD_PROGRESS.equals(payload)) {
                bindProgress(holder, item);
            }
        }
    }

    /**
     * The label the separation screen offered for this stem, e.g. "人声分离" for its stem name.
     */
    private String stemLabel(String type) {
        // The loop runs over separationLabels but also indexes stemNames, so both arrays must have
        // the same length and matching order. For example, "accomp" maps to index 1, "伴奏提取". A
        // type that is not listed, such as "drums", falls through and is shown as it is.
        for (int i = 0; i < MyApplication.separationLabels.length; i++) {
            if (MyApplication.stemNames[i].equals(type)) {
                return MyApplication.separationLabels[i];
            }
        }
        return type;
    }

    private void bindChecked(ViewHolder holder, AudioSeparationBean item) {
        holder.checkIcon.setImageResource(item.isCheck() ? R.drawable.ic_row_checked : R.drawable.ic_row_unchecked);
    }

    private void bindPlayState(ViewHolder holder, AudioSeparationBean item) {
        holder.playIcon.setImageResource(item.isPlaying() ? R.drawable.ic_row_pause : R.drawable.ic_row_play);
    }

    private void bindProgress(ViewHolder holder, AudioSeparationBean item) {
        // The thumb and the time text both come from getPlayingTimeLong.
        holder.progressBar.setProgress((int) item.getPlayingTimeLong());
        holder.timeText.setText(TimeFormatter.formatDurationMillis(item.getPlayingTimeLong())
                + "/" + TimeFormatter.formatDurationMillis(item.getDuration()));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {
        ImageView checkIcon; // 选中
        TextView labelText; // 分离类型
        TextView infoText; // 文件名 大小
        SeekBar progressBar; // 播放进度
        TextView timeText; // 播放时间
        ImageView playIcon; // 播放/暂停

        public ViewHolder(View view) {
            super(view);
            checkIcon = view.findViewById(R.id.separation_item_check);
            labelText = view.findViewById(R.id.separation_item_name);
            infoText = view.findViewById(R.id.separation_item_info);
            progressBar = view.findViewById(R.id.separation_item_progress);
            timeText = view.findViewById(R.id.separation_item_time);
            playIcon = view.findViewById(R.id.separation_iv_play);
            view.setOnClickListener(this);
            playIcon.setOnClickListener(this);
            progressBar.setOnSeekBarChangeListener(this);
        }

        /**
         * A tap on the play icon reports the icon, a tap elsewhere the row.
         */
        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (actionListener != null && position != RecyclerView.NO_POSITION) {
                actionListener.onItemClick(view, position);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user update the text here, and the bean waits for the release. A
            // progress rebind during a drag moves the thumb back.
            if (fromUser) {
                timeText.setText(TimeFormatter.formatDurationMillis(progress)
                        + "/" + TimeFormatter.formatDurationMillis(seekBar.getMax()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Reports the drag start without a position. The release names the row.
            if (actionListener != null) {
                actionListener.onStartTrackingTouch(seekBar);
            }
        }

        /**
         * Stores the dragged-to time in the row's bean, then reports the row, whose playback the
         * screen starts from that time.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int position = getAdapterPosition();
            // A row that is being removed has no position, so its drag is dropped without writing
            // any bean.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The bean is updated before the listener runs, so a progress rebind it triggers shows
            // the new time.
            items.get(position).setPlayingTimeLong(seekBar.getProgress());
            if (actionListener != null) {
                // The release is reported as onProgressChanged on this adapter's listener, whereas
                // AudioPreviewAdapter reports it as onSeekChanged.
                actionListener.onProgressChanged(seekBar, position);
            }
        }
    }

    public interface OnItemActionListener {
        void onItemClick(View view, int position);

        /** The user let go of the row's seek bar at position */
        void onProgressChanged(SeekBar seekBar, int position);

        void onStartTrackingTouch(SeekBar seekBar);
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }
}
