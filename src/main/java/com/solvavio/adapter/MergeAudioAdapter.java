/*
 * Shows audio tracks to be merged. Each row is backed by the entry at the same index in both
 * audioList and mergeInfoList, so the two lists have to keep the same length and order. In normal
 * mode a row shows a waveform, the play state, a range seek bar for the selected start and end, a
 * single progress seek bar and action buttons, and all of these report to a
 * MergeAudioEventListener. In edit mode a row shows only its index and name, and a touch on the
 * card goes to a MergeAudioTouchListener. The holder carries the current selection in its time and
 * progress fields; the listeners update these fields and pass them along with the holder.
 */
package com.solvavio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.media.TimeFormatter;

import com.solvavio.R;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.MergeInfoBean;
import com.widget.audioview.SimpleAudioWaveView;
import com.widget.rangeseekbar.OnRangeChangedListener;
import com.widget.rangeseekbar.RangeSeekBar;

import java.util.Collections;
import java.util.List;

import itemtouch.ItemTouchAdapter;

//adapter用于关联数据和界面，通过继承RecyclerView.Adapter自定义，其中要泛型绑定ViewHolder
public class MergeAudioAdapter extends RecyclerView.Adapter<MergeAudioAdapter.ViewHolder> implements ItemTouchAdapter  {

    // 数据集：存储所有音频信息的列表，泛型参数为 AudioInfoBean 对象
    // 作用：存储所有音频对象，作为 RecyclerView 的数据源
    List<AudioInfoBean> audioList;

    // 数据集：存储所有合并信息的列表，泛型参数为 MergeInfoBean 对象
    // 作用：存储音频合并相关信息（如起止时间、进度等）
    List<MergeInfoBean> mergeInfoList;

    // 音频项事件监听器
    private MergeAudioEventListener eventListener;

    // 音频项触摸事件监听器
    private MergeAudioTouchListener touchListener;

    // 上下文对象
    private Context context;

    // 编辑模式标志
    boolean editMode;

    // 构造函数，传入上下文、音频列表和合并信息列表
    public <T> MergeAudioAdapter(Context context, List<AudioInfoBean> trackList, List<MergeInfoBean> mergeInfoBeans) {
        // Both lists are kept by reference and read at the same index, so if their sizes differ,
        // binding throws IndexOutOfBoundsException.
        this.context = context;
        audioList = trackList;
        mergeInfoList = mergeInfoBeans;
    }

    // 处理项目移动
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // 交换音频列表中的两个位置的数据项
        Collections.swap(audioList, fromPosition, toPosition);

        // 交换合并信息列表中的两个位置的数据项
        Collections.swap(mergeInfoList, fromPosition, toPosition);

        // 通知适配器项目移动
        notifyItemMoved(fromPosition, toPosition);
        // The two rows show their new numbers; the payload keeps the dragged row's holder.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "index");
    }

    // 处理项目删除
    @Override
    public void onItemDismiss(int position) {
        // 从音频列表中删除指定位置的数据项
        audioList.remove(position);

        // 从合并信息列表中删除指定位置的数据项
        mergeInfoList.remove(position);

        // 通知适配器项目删除
        notifyItemRemoved(position);
    }

    // 绑定视图holder
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onBindViewHolder(MergeAudioAdapter.ViewHolder holder, int position) {
        // Rows are recycled between modes, so each branch sets the visibility of both layouts and
        // either clears or attaches the card's touch listener.
        MergeInfoBean info = mergeInfoList.get(position);
        AudioInfoBean audio = audioList.get(position);
        if(!editMode){
            holder.editLayout.setVisibility(View.VISIBLE);
            holder.sortLayout.setVisibility(View.GONE);
            holder.waveView.addSamples(info.getListShort());
            // The index is one-based: position 0 shows "1.".
            String indexStr = String.valueOf(position + 1);
            holder.indexText.setText(indexStr+".");
            holder.totalTimeText.setText(TimeFormatter.formatDurationMillis(audio.getDuration()));
            long maxDuration = audio.getDuration();
            // setFlags replaces every paint flag with the underline alone, so setAntiAlias is
            // called afterwards to turn anti-aliasing back on.
            holder.startTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            holder.startTimeText.getPaint().setAntiAlias(true);
            holder.startTimeText.getPaint().setColor(context.getResources().getColor(R.color.toolbar_TextColor));
            holder.endTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            holder.endTimeText.getPaint().setAntiAlias(true);
            holder.leftTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            holder.leftTimeText.getPaint().setAntiAlias(true);
            holder.rightTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            holder.rightTimeText.getPaint().setAntiAlias(true);
            // The plain seek bar's max is the track duration; Math.toIntExact throws
            // ArithmeticException when the duration is above Integer.MAX_VALUE.
            holder.progressSeekBar.setMax(Math.toIntExact(maxDuration));

            // 根据播放状态设置播放图标
            if (audio.isPlaying()) {
                holder.playButton.setImageResource(R.drawable.ic_pause_giraffe_yellow);
                holder.waveView.setIsPlaying(true);

            } else {
                holder.waveView.setIsPlaying(false);
                holder.playButton.setImageResource(R.drawable.ic_play_giraffe_yellow);
            }
            holder.startTimeText.setText(info.getStartTime());
            // Each thumb's label shows its time between a minus and a plus sign.
            String timeLeft = "- "+TimeFormatter.formatWithMillis(info.getStartTimeLong())+" +";
            holder.rangeSeekBar.getLeftSeekBar().setIndicatorText(timeLeft);
            String timeRight = "- "+TimeFormatter.formatWithMillis(info.getEndTimeLong())+" +";
            holder.rangeSeekBar.getRightSeekBar().setIndicatorText(timeRight);
            // The selected length is end minus start: start 1500 and end 4000 give 2500.
            holder.durationText.setText(TimeFormatter.formatWithMillis(info.getEndTimeLong()-info.getStartTimeLong()));
            holder.selectedText.setText("（已选 "+TimeFormatter.formatWithMillis(info.getEndTimeLong()-info.getStartTimeLong())+"）");
            holder.endTimeText.setText(info.getEndTime());
            holder.nameText.setText(audio.getDisplayNameNoSuffix());

            // 设置进度条相关参数
            holder.rangeSeekBar.setMaxProgress(Float.valueOf(maxDuration));
            holder.rangeSeekBar.setProgress(info.getStartProgress(), info.getEndProgress());
            holder.rangeSeekBar.setRange(0, maxDuration, 0);
            holder.rangeSeekBar.getLeftSeekBar().setThumbDrawableId(R.drawable.ic_yellow_thumb_default);
            holder.rangeSeekBar.getRightSeekBar().setThumbDrawableId(R.drawable.ic_yellow_thumb_oval);
            // The holder caches the saved selection, so a listener that receives the holder can
            // read it before any drag changes it.
            holder.startTimeMillis = info.getStartTimeLong();
            holder.endTimeMillis = info.getEndTimeLong();
            holder.startProgress = info.getStartProgress();
            holder.endProgress = info.getEndProgress();
            // Listeners are replaced on every bind and capture this bind's audio and holder. The
            // position is read at event time through getAbsoluteAdapterPosition, so a row moved by
            // a drag reports its current index.
            holder.rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeSeek(RangeSeekBar view, boolean isLeft) {
                    eventListener.onRangeSeek(view, holder.getAbsoluteAdapterPosition(), isLeft, holder);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                    eventListener.onRangeDragStart(view, holder.getAbsoluteAdapterPosition(), holder);
                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                    // On release the range bar reports holder.startProgress truncated to int,
                    // together with the track path and the position.
                    int end = (int) holder.startProgress;
                    eventListener.onRangeDragEnd(audio.getPath(), end, holder.getAbsoluteAdapterPosition(), holder);
                }

                @Override
                public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                    // isFromUser is not checked, so every change updates the holder fields and the
                    // texts. min and max are truncated to long: 1234.9 becomes 1234.
                    holder.startProgress = min;
                    holder.endProgress = max;
                    long minL = (long) min;
                    long maxL = (long) max;
                    String start = TimeFormatter.formatWithMillis(minL);
                    String end = TimeFormatter.formatWithMillis(maxL);
                    holder.startTimeMillis = minL;
                    holder.endTimeMillis = maxL;
                    // The current-time label follows the left thumb; progressSeekBar updates the
                    // same label.
                    holder.currentTimeText.setText(TimeFormatter.formatDurationMillis(minL));
                    holder.startTimeText.setText(start);
                    holder.endTimeText.setText(end);
                    holder.durationText.setText(TimeFormatter.formatWithMillis(maxL-minL));
                    holder.selectedText.setText("（已选 "+TimeFormatter.formatWithMillis(maxL-minL)+"）");
                    String timeLeft = "- "+start+" +";
                    holder.rangeSeekBar.getLeftSeekBar().setIndicatorText(timeLeft);
                    String timeRight = "- "+end+" +";
                    holder.rangeSeekBar.getRightSeekBar().setIndicatorText(timeRight);
                    // The listener gets the truncated long values with their formatted strings,
                    // and also the raw float progress in the same form that getStartProgress and
                    // getEndProgress supply on bind.
                    eventListener.onTimeRangeChanged(holder.getAbsoluteAdapterPosition(), minL, start, maxL, end, min, max);
                }
            });

            //进度条单独控制 拖动起点
            holder.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags move the start, so setProgress calls from code leave
                    // startTimeMillis as is; the range bar's thumbs are not moved here.
                    if(fromUser){
                        holder.currentTimeText.setText(TimeFormatter.formatDurationMillis(progress));
                        holder.startTimeMillis = progress;
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    eventListener.onRangeDragStart(seekBar, holder.getAbsoluteAdapterPosition(), holder);
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the seek bar's own progress is passed as the end value of the
                    // drag.
                    eventListener.onRangeDragEnd(audio.getPath(),seekBar.getProgress(), holder.getAbsoluteAdapterPosition(), holder);
                }
            });

            //所有点击事件
            View.OnClickListener onClickListener = new View.OnClickListener() {
                // One shared listener serves all buttons and time labels, and the receiver tells
                // them apart by v.
                @Override
                public void onClick(View v) {
                    eventListener.onItemClick(v, holder.getAbsoluteAdapterPosition(), holder);
                }
            };
            holder.actionLayout.setOnClickListener(onClickListener);
            holder.upButton.setOnClickListener(onClickListener);
            holder.startTimeText.setOnClickListener(onClickListener);
            holder.endTimeText.setOnClickListener(onClickListener);
            holder.downButton.setOnClickListener(onClickListener);
            holder.deleteButton.setOnClickListener(onClickListener);
            holder.leftTimeText.setOnClickListener(onClickListener);
            holder.rightTimeText.setOnClickListener(onClickListener);
            // Clears any touch listener that a recycled holder kept from edit mode, so normal-mode
            // cards do not report touch-downs to touchListener.
            holder.cardView.setOnTouchListener(null);

        }else {
            holder.editLayout.setVisibility(View.GONE);
            holder.sortLayout.setVisibility(View.VISIBLE);
            String indexStr = String.valueOf(position + 1);
            holder.sortIndexText.setText(indexStr+".");
            holder.sortNameText.setText(audio.getDisplayNameNoSuffix());
            // A new listener is attached on each edit-mode bind and captures this holder.
            holder.cardView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (touchListener != null) {
                            // 开始触摸声音条目，将触摸的声音条目交给外部控制
                            touchListener.onItemTouchDown(holder);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the card and its parents
                    // still handle the touch normally.
                    return false;
                }
            });
        }
    }

    // 返回音频列表数据项数量
    @Override
    public int getItemCount() {
        return audioList.size();
    }

    @Override
    public MergeAudioAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // 加载RecyclerView每行的布局文件
        View view =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_mergeaudio_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Callbacks receive the holder so they can read its time and progress fields and update its
     * views directly.
     */
    public interface MergeAudioEventListener {
        void onTimeRangeChanged(int position, long start, String startTime, long end, String endTime, float startProgress, float endProgress);
        void onRangeDragStart(View view,int position, ViewHolder holder);
        void onItemClick(View v, int pos,ViewHolder holder);
        void onRangeDragEnd(String filePath,int end, int position, ViewHolder holder);
        void onRangeSeek(View view,int position, boolean isLeft, ViewHolder holder);
    }

    /**
     * startTimeMillis and endTimeMillis hold long times on the track-duration scale, and
     * startProgress and endProgress hold the range bar's float positions. The bind code and the
     * listeners keep both pairs in step.
     */
    public class ViewHolder extends RecyclerView.ViewHolder  {
        // RecyclerView每项视图的子控件
        TextView selectedText;
        public TextView leftTimeText,rightTimeText,indexText,nameText,startTimeText,endTimeText,durationText,sortIndexText,sortNameText;
        public TextView currentTimeText,totalTimeText;
        public SimpleAudioWaveView waveView;
        public SeekBar progressSeekBar;
        public ImageView playButton,upButton,downButton,deleteButton;
        CardView cardView;
        LinearLayout actionLayout,editLayout;
        RelativeLayout sortLayout;
        public long startTimeMillis,endTimeMillis;
        public float startProgress,endProgress;
        public RangeSeekBar rangeSeekBar;
        public ViewHolder(View itemView) {
            super(itemView);
            // 查找并绑定子控件
            selectedText = itemView.findViewById(R.id.selected_item_mergeaudio_layout);
            leftTimeText = itemView.findViewById(R.id.lefttime_item_mergeaudio_layout);
            rightTimeText = itemView.findViewById(R.id.righttime_item_mergeaudio_layout);
            cardView = itemView.findViewById(R.id.card_item_mergeaudio_layout);
            editLayout = itemView.findViewById(R.id.edit_layout_mergeaudio_layout);
            sortLayout = itemView.findViewById(R.id.sort_layout_mergeaudio_layout);
            playButton = itemView.findViewById(R.id.icon_item_materials_layout);
            upButton = itemView.findViewById(R.id.up_item_mergeaudio_layout);
            downButton = itemView.findViewById(R.id.down_item_mergeaudio_layout);
            deleteButton = itemView.findViewById(R.id.delete_item_mergeaudio_layout);
            actionLayout = itemView.findViewById(R.id.action_layout_item_mergeaudio_layout);
            indexText = itemView.findViewById(R.id.index_item_mergeaudio_layout);
            nameText = itemView.findViewById(R.id.name_item_mergeaudio_layout);
            waveView = itemView.findViewById(R.id.wave_item_mergeaudio_layout);
            sortIndexText = itemView.findViewById(R.id.index_item_sort_mergeaudio_layout);
            sortNameText = itemView.findViewById(R.id.name_item_sort_mergeaudio_layout);
            rangeSeekBar = itemView.findViewById(R.id.rangeseekbar_item_mergeaudio_layout);
            startTimeText = itemView.findViewById(R.id.starttime_item_mergeaudio_layout);
            endTimeText = itemView.findViewById(R.id.endtime_item_mergeaudio_layout);
            durationText = itemView.findViewById(R.id.duration_item_mergeaudio_layout);
            currentTimeText = itemView.findViewById(R.id.currenttime_layout_item_mergeaudio_layout);
            totalTimeText = itemView.findViewById(R.id.totaltime_layout_item_mergeaudio_layout);
            progressSeekBar = itemView.findViewById(R.id.progressbar_item_mergeaudio_layout);
        }
    }

    // 设置音频项触摸事件监听器
    public void setOnTouchDragListener(MergeAudioTouchListener myItemDragListener) {
        // May be null, because the edit-mode touch handler checks for null before calling it.
        this.touchListener = myItemDragListener;
    }

    // 设置音频项事件监听器
    public void setOnItemEventListener(MergeAudioEventListener myItemClickListener) {
        // eventListener is read at event time, so it has to be set before the first user input on
        // a normal-mode row.
        this.eventListener = myItemClickListener;
    }

    public void setEditMode(boolean editMode) {
        // Does not notify the adapter, so rows switch between the edit and sort layouts only when
        // they are next bound.
        this.editMode = editMode;
    }

    // 定义音频项触摸事件监听接口
    public interface MergeAudioTouchListener {
        // 当音频项触摸按下时触发的事件
        void onItemTouchDown(RecyclerView.ViewHolder itemHolder);
    }
}
