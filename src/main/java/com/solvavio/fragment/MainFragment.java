/*
 * Builds the home screen of an audio tool: a banner slideshow filled from server data fetched on a
 * worker thread, a row of shortcut cards, and a three-column grid of feature entries that each
 * start an activity, usually by way of a file or video picker. Every entry except retry and more
 * first checks write-storage permission. Without it, a permission dialog opens, and it sends the
 * user to the settings page after a permanent denial. The record entry launches an external
 * recorder with request code 100, and its WAV result returns through onActivityResult. When the
 * saved format is mp3, that WAV is converted with FFmpeg before preview. Worker-thread and FFmpeg
 * results reach the views only as messages to the shared handler: 1 for loaded data, 2 for a
 * failed load, 3 for a finished conversion.
 */
package com.solvavio.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cafe.adriel.androidaudiorecorder.AndroidAudioRecorder;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;
import cafe.adriel.androidaudiorecorder.model.AudioType;

import com.google.gson.Gson;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.toast.ToastUtils;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;
import com.solvavio.adapter.MainFunctionAdapter;
import com.solvavio.audiocut.AudioCutActivity;
import com.solvavio.audiocut.AudioFadeActivity;
import com.solvavio.audiocut.AudioFormatConvertActivity;
import com.solvavio.audiocut.AudioMergeActivity;
import com.solvavio.audiocut.AudioMixActivity;
import com.solvavio.audiocut.AudioReduceNoiseActivity;
import com.solvavio.audiocut.AudioReverbActivity;
import com.solvavio.audiocut.AudioSeparationActivity;
import com.solvavio.audiocut.AudioSpeedPitchActivity;
import com.solvavio.audiocut.AudioToVideoActivity;
import com.solvavio.audiocut.AudioVolumeActivity;
import com.solvavio.audiocut.HelpItemsActivity;
import com.solvavio.audiocut.MakeEmptyAudioActivity;
import com.solvavio.audiocut.MaterialsActivity;
import com.solvavio.audiocut.MusicTagActivity;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.PreviewActivity;
import com.solvavio.audiocut.R;
import com.solvavio.audiocut.SelectFileActivity;
import com.solvavio.audiocut.SelectVideoActivity;
import com.solvavio.audiocut.TtsActivity;
import com.solvavio.audiocut.VideoFormatConvertActivity;
import com.solvavio.audiocut.VideoToGifActivity;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.BannerGalleryBean;
import com.solvavio.bean.MainFunctionBean;
import com.solvavio.bean.ServerAppDataBean;
import com.solvavio.util.FileUtils;
import com.widget.imageslides.ImageSlideshow;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dialog.MessageDialog;

import app.media.FfmpegAudioArgs;
import app.media.RegexUtils;

/**
 * Views are bound once into rootView, which outlives view recreation, so every view field keeps
 * pointing at that single inflated layout.
 */
public class MainFragment extends Fragment {
    /**
     * Set to the host activity in onCreate, so it is null before then; dialogs, intents and
     * permission checks all use it.
     */
    Context context;
    ImageSlideshow bannerSlideshow;
    /**
     * Written by the loadAppData worker thread and read on the handler's thread only after message
     * 1 arrives.
     */
    ServerAppDataBean appData;
    /**
     * Kept so the banner click listener can map a clicked position back to its bean.
     */
    List<BannerGalleryBean> bannerList;
    View rootView;
    MainFunctionAdapter functionAdapter;
    RecyclerView functionList;
    List<MainFunctionBean> functionItems;
    TextView moreView;
    MessageDialog loadingDialog;
    ImageView retryButton;
    CardView formatConvertCard;
    CardView cutCard;
    CardView mergeCard;
    CardView mixCard;
    CardView videoExtractCard;
    CardView editCard;
    MyApplication app;
    /**
     * Set by startRecording before the recorder opens and read again in onActivityResult when
     * request 100 returns.
     */
    String recordPath;
    /**
     * The most recent storage permission dialog; onActivityResult dismisses it once permission has
     * been granted from the settings page.
     */
    MessageDialog permissionDialog;
    /**
     * False until the first permanent denial has switched the dialog to its settings wording;
     * after that, a permanent denial opens the settings page instead.
     */
    boolean jumpedToSettings;
    /**
     * Attaches an empty arguments bundle; nothing in this class reads arguments.
     */
    public static MainFragment newInstance() {

        Bundle args = new Bundle();

        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Shows a warning dialog with the given message. Its confirm button requests
     * WRITE_EXTERNAL_STORAGE and its cancel button only dismisses it. The dialog stays open after
     * a denial, so the user can confirm again.
     */
    public void  showPermissionDialog(final String message) {
        permissionDialog = new MessageDialog(context,MessageDialog.WARNING_TYPE).setTitleText("授予存储权限")
                .setContentText(message).setConfirmText("授权").setCancelText("取消")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(final MessageDialog clickedDialog) {
                        XXPermissions.with(context).permission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermissionCallback() {
                    @Override
                        public void onDenied(List<String> list, boolean neverAsk) {
                        // A temporary denial is ignored and leaves the dialog unchanged. On the
                        // first permanent denial, the dialog is rewritten to point at settings and
                        // the flag is set. On a later permanent denial, after the user taps the
                        // relabelled button, the app's permission settings page opens, and its
                        // return is handled in onActivityResult.
                        if(neverAsk){
                            if(jumpedToSettings){
                                XXPermissions.startPermissionActivity(MainFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }else{
                                permissionDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
                                permissionDialog.setConfirmText("设置");
                                permissionDialog.changeAlertType(MessageDialog.WARNING_TYPE);
                                jumpedToSettings = true;
                            }
                        }
                    }

                    @Override
                        public void onGranted(List<String> list, boolean allGranted) {
                        // The application's storage setup runs as soon as the grant arrives, just
                        // as it does on return from the settings page.
                        permissionDialog.dismiss();
                        app.initStorageDirs();
                    }
                });
                    }
                })
                        .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog clickedDialog) {
                        clickedDialog.dismiss();
                    }
                });
        // Neither back nor an outside touch closes it; only its two buttons do.
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1025: returning from the permission settings page
        if(requestCode==1025){
            // The permission is re-checked here rather than read from resultCode. If it is still
            // denied, nothing happens and the dialog stays as it was.
            if (XXPermissions.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                app.initStorageDirs();
                if(permissionDialog!=null){
                    permissionDialog.dismiss();
                }
            }
        }else {
            // Request code 100 is the one startRecording passes to the recorder.
            if (requestCode == 100) {
                if (resultCode == Activity.RESULT_OK) {
                    File recFile = new File(recordPath);
                    // A missing or zero-length recording is dropped without any message.
                    if (recFile.exists() && recFile.length() > 0) {
                        // The preferred save format defaults to mp3 when it was never set, so a
                        // fresh install converts every recording. Any other stored value opens the
                        // WAV directly in the preview.
                        String savedFormat = app.getPrefs().getString(MyApplication.saveFormatKey, "mp3");
                        if ("mp3".equals(savedFormat)) {
                            showLoadingDialog("正在处理录音", false);
                            // Message code 3 routes the result to the handler branch that opens
                            // the preview, and true makes the WAV get deleted after conversion.
                            convertWavToMp3(recordPath, 3, true);
                        } else {
                            AudioInfoBean audioBean = new AudioInfoBean();
                            audioBean.setAddDate(System.currentTimeMillis());
                            audioBean.setPath(recordPath);
                            Intent intent = new Intent(getActivity(), PreviewActivity.class);
                            intent.putExtra("AudioInfoBean", audioBean);
                            startActivity(intent);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    ToastUtils.show("录音取消");
                }
            } else {
                // Codes other than 1025 and 100 go to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here, so context is already set when onCreateView builds the grid and its
        // adapter.
        context = getActivity();
        app = MyApplication.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView survives between onCreateView calls, so binding, grid setup and the first data
        // load happen only on the first call; later calls return the same tree.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            bindViews(rootView);
            setupFunctionList();
            // A reused view may still be attached to the previous container, and Android allows a
            // view only one parent, so it is detached before being returned. Any error from the
            // removal is ignored.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                try {
                    parent.removeView(rootView);
                } catch (Exception e) {
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The slideshow is released with the fragment rather than with its view, in line with
        // rootView being reused across view recreation.
        if(bannerSlideshow!=null){
            bannerSlideshow.release();
        }
        super.onDestroy();
    }
    /**
     * Returns true when the audio directory does not exist or is writable, and false only for an
     * existing directory that cannot be written. The path checked is the one ensureDirectory
     * returns for MyApplication.audioDir.
     */
    public boolean isStorageWritable() {
        java.io.File cacheDir = new java.io.File(FileUtils.ensureDirectory(MyApplication.audioDir));
        return !cacheDir.exists() || cacheDir.canWrite();
    }

    public void dismissLoadingDialog() {
        // Does nothing when no loading dialog exists or it is already hidden, so every handler
        // branch can call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    /**
     * Runs FFmpeg asynchronously to write an MP3 beside the WAV, then reports back through the
     * handler with the given message code. The output path replaces ".wav" with ".mp3", so rec.wav
     * becomes rec.mp3 in the same directory. On success the message carries the MP3 path in obj.
     * On cancel or error obj stays null, which the code-3 branch shows as a failure toast.
     */
    public void convertWavToMp3(String wavPath, final int handlerMsg, final boolean isDeleteWav) {
        final String mp3Path = wavPath.replace(".wav", ".mp3");
        String[] commands = FfmpegAudioArgs.buildAudioArgs(wavPath, mp3Path, String.valueOf(16000), null, null, null);
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        // The source WAV is deleted only after FFmpeg finishes and only when the
                        // caller asked for it; a failed or cancelled run keeps it.
                        if (isDeleteWav) {
                            FileUtils.deleteFile(wavPath);
                        }
                        // The result is posted to the handler, which moves it onto its own looper
                        // before any dialog or activity is touched.
                        Message msg = new Message();
                        msg.what = handlerMsg;
                        msg.obj = mp3Path;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {

                    }

                    @Override
                    public void onCancel() {
                        handler.sendEmptyMessage(handlerMsg);
                    }

                    @Override
                    public void onError(String message) {
                        handler.sendEmptyMessage(handlerMsg);
                    }
                });
    }

    /**
     * Fetches the server app data on a new thread with signed query parameters, parses it with
     * Gson into appData, and posts message 1 on success. An empty response or any exception,
     * including a parse error, falls through to message 2, which shows the retry button.
     */
    public void loadAppData(){
        new Thread(){
            @Override
            public void run() {
                try{
                    String appDataUrl = "https://service.example/audiocut/app_data.jsp?"+app.buildSignedParams(null);
                    String message = FileUtils.getString(appDataUrl,"utf-8");
                    if(FileUtils.isNotEmpty(message)){
                        Gson gson = new Gson();
                        appData = gson.fromJson(message,ServerAppDataBean.class);
                        handler.sendEmptyMessage(1);
                        // Returning here skips the failure message below, so each call sends
                        // exactly one of message 1 or message 2.
                        return;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                handler.sendEmptyMessage(2);
            }
        }.start();
    }
    /**
     * Fills the slideshow from appData's banner list and wires up clicks. With no data or an empty
     * list it changes nothing, so the views keep their current state. Images are added in list
     * order and committed together, so slide positions match list indexes for the click lookup.
     */
    public void showBanners(){
        if(appData!=null){
            bannerList = appData.getBannerGalleryBeanList();
            if(bannerList!=null&&bannerList.size()!=0){
                retryButton.setVisibility(View.GONE);
                bannerSlideshow.setVisibility(View.VISIBLE);
                for (BannerGalleryBean bean:bannerList){
                    bannerSlideshow.addImageUrl(bean.getPicture());
                }
                bannerSlideshow.commit();
                bannerSlideshow.setOnItemClickListener(new ImageSlideshow.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        BannerGalleryBean bean = bannerList.get(position);
                        String url = bean.getUrl();
                        if(FileUtils.isNotEmpty(url)){
                            // The checks run in this order, so any URL containing "http" opens in
                            // the in-app web page, even a store link served over http. Only URLs
                            // without "http" reach the market and openActivity checks.
                            if (url.contains("http")) {
                                // Signed parameters are appended after '?' when the URL has no
                                // query yet, and after '&' when it does. For example, page?a=1
                                // becomes page?a=1& followed by the parameters.
                                if(!url.contains("?")){
                                    url+="?";
                                    url+=app.buildSignedParams(null);
                                }else{
                                    url+="&";
                                    url+=app.buildSignedParams(null);
                                }
                                Intent intent = new Intent(context, HelpItemsActivity.class);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            }else if(url.contains("market")){
                                // The package name is whatever the pattern captures after id=.
                                // When that is empty, the raw URL is handed to the system as a
                                // view intent instead.
                                String packageName = RegexUtils.extractLastGroup("id=(.*)",url);
                                if(FileUtils.isNotEmpty(packageName)){
                                    FileUtils.openAppMarket(context,packageName);
                                }else{
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                }

                            }else if(url.contains("openActivity")){
                                // The text after openActivity: is taken as a fully qualified class
                                // name, and that class is started with the whole URL as its url
                                // extra. An unknown class is logged, and the click then does
                                // nothing.
                                String className = RegexUtils.extractLastGroup("openActivity:(.*)",url);
                                try {
                                    Class gotoCls =  Class.forName(className);
                                    Intent intent = new Intent(context, gotoCls);
                                    intent.putExtra("url", url);
                                    context.startActivity(intent);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }

    }


    /**
     * Builds the feature grid from three parallel arrays, where index i pairs a title, an icon and
     * a target, so they must stay the same length and order. Targets are activity class names,
     * except the keys ReverseAudio and Record, which the click handler treats specially. The
     * method ends by starting the banner data load.
     */
    public void setupFunctionList(){
        // Sets the banner's slide delay before any images are added to it.
        bannerSlideshow.setDelay(6200);
        String[] itemTexts = new String[]{"在线素材", "人声分离","音量调节","视频转gif","淡入淡出","视频生成",
                "音频倒放","音调音速","空白音频","音频降噪","音频录音","混响音效","音乐标签","视频压缩"};
        String[] targetNames = new String[]{MaterialsActivity.class.getName(), AudioSeparationActivity.class.getName(),AudioVolumeActivity.class.getName(),VideoToGifActivity.class.getName(),AudioFadeActivity.class.getName(),
                AudioToVideoActivity.class.getName(),"ReverseAudio",AudioSpeedPitchActivity.class.getName(),MakeEmptyAudioActivity.class.getName()
                ,AudioReduceNoiseActivity.class.getName(),"Record",AudioReverbActivity.class.getName(),
                MusicTagActivity.class.getName(),VideoFormatConvertActivity.class.getName()};
        int iconPics[] = new int[]{R.mipmap.ic_new_material,R.mipmap.ic_separation,R.mipmap.ic_volume_control,
                R.mipmap.ic_video_to_git,R.mipmap.ic_fade,R.mipmap.ic_audio_to_video,R.mipmap.baseline_6_ft_apart_white_48,
        R.mipmap.ic_play_speed,R.mipmap.ic_empty_audio,R.mipmap.ic_denoise,R.mipmap.ic_record_voice_over_white_48,R.mipmap.ic_room_service_white_48,R.mipmap.ic_music_tag
        ,R.mipmap.ic_video_24px};
        functionItems = new ArrayList<>();
        // The TTS entry is left out only when the channel name contains either of the two listed
        // values and the user is not a VIP. Otherwise it is inserted first, shifting every other
        // item down by one position. Clicks read functionItems by position, so the shift needs no
        // extra handling.
        if(!((MyApplication.channelName.contains("baidu")||MyApplication.channelName.contains("huawei"))&&!app.isVip())){
            functionItems.add(new MainFunctionBean("文字转音",R.mipmap.ic_tts,TtsActivity.class.getName()));
        }
        // itemTexts drives the loop, so a shorter iconPics or targetNames array would throw
        // ArrayIndexOutOfBoundsException here.
        for(int i=0;i<itemTexts.length;++i){
            MainFunctionBean item = new MainFunctionBean(itemTexts[i],iconPics[i],targetNames[i]);
            functionItems.add(item);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context,3);
        functionList.setLayoutManager(gridLayoutManager);
        functionAdapter = new MainFunctionAdapter(context,functionItems);
        functionList.setAdapter(functionAdapter);
        functionAdapter.setItemListener(new MainFunctionAdapter.MainFunctionItemListener() {
            @Override
            public void onItemClick(View holder, int position) {
                MainFunctionBean item = functionItems.get(position);
                String gotoClassName = item.getGotoClassName();
                // The More key passes the storage check because it only shows a toast; the
                // writable-directory check below still applies to it.
                if(XXPermissions.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ||"More".equals(gotoClassName)){
                    // Even with permission granted, an existing but unwritable audio directory
                    // sends the user to the application's storage dialog instead of the feature.
                    if (!isStorageWritable()) {
                        app.showStoragePermissionDialog(getActivity());
                    } else if("ReverseAudio".equals(gotoClassName)){
                        Intent intent = new Intent(context, SelectFileActivity.class);
                        intent.putExtra("goto","ReverseAudio");
                        intent.putExtra("title","音频倒放");
                        startActivity(intent);
                    }else if("Record".equals(gotoClassName)){
                        // Recording also needs microphone permission. Without it, a dialog asks
                        // for it and fires the request with no callback, so the user must tap the
                        // entry again once permission is granted.
                        if(XXPermissions.isGranted(context, Manifest.permission.RECORD_AUDIO)){
                            startRecording();
                        }else{
                            MessageDialog dialog = new MessageDialog(context,MessageDialog.WARNING_TYPE).setTitleText("需要录音权限").setContentText("开始音频录音功能，需要赋予程序录音权限！")
                                    .setConfirmText("开启").
                                            setConfirmClickListener(new MessageDialog.DialogClickListener() {
                                                @Override
                                                public void onClick(MessageDialog clickedDialog) {
                                                    clickedDialog.dismiss();
                                                    XXPermissions.with(context)
                                                            .permission(
                                    Manifest.permission.RECORD_AUDIO
                                    )
                                            .request(null);
                                                }
                                            });
                            // Unlike the storage dialog, this one can be dismissed by touching
                            // outside it.
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();

                        }
                    }else if("More".equals(gotoClassName)){
                        ToastUtils.show("更多功能正在开发中，敬请期待。。。");
                    }
                    else if(TtsActivity.class.getName().equals(gotoClassName)){
                        Intent intent = new Intent(context, TtsActivity.class);
                        startActivity(intent);
                    }
                    else if(MakeEmptyAudioActivity.class.getName().equals(gotoClassName)){
                        Intent intent = new Intent(context, MakeEmptyAudioActivity.class);
                        startActivity(intent);
                    }
                    else if(VideoToGifActivity.class.getName().equals(gotoClassName)){
                        Intent intent = new Intent(context, SelectVideoActivity.class);
                        intent.putExtra("goto",VideoToGifActivity.class.getName());
                        intent.putExtra("selectType","addOne");
                        intent.putExtra("title","视频转gif");
                        startActivity(intent);
                    }
                    else if(VideoFormatConvertActivity.class.getName().equals(gotoClassName)){
                        Intent intent = new Intent(context, SelectVideoActivity.class);
                        intent.putExtra("goto",VideoFormatConvertActivity.class.getName());
                        intent.putExtra("selectType","addOne");
                        intent.putExtra("title","视频压缩");
                        startActivity(intent);
                    }
                    else if(MaterialsActivity.class.getName().equals(gotoClassName)){
                        Intent intent = new Intent(context, MaterialsActivity.class);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, SelectFileActivity.class);
                        intent.putExtra("goto",gotoClassName);
                        intent.putExtra("title",item.getTitle());
                        startActivity(intent);
                    }
                }else{
                    // The dialog text depends on the entry: Record gets a message about saving the
                    // recording locally, and every other entry gets the file-list message.
                    String message = "获取音频文件列表，选择音频后才能下一步操作，需要开启存储权限！";
                    if("Record".equals(gotoClassName)){
                        message = "录音需要保存音频文件在本地存储，需要开启存储权限！";
                    }
                    showPermissionDialog(message);
                }
            }
        });
        loadAppData();
    }
    /**
     * Built along with the fragment, so it runs on the looper of the thread that constructs the
     * fragment; this is where worker and FFmpeg results touch views. Code 1 shows the banners, and
     * code 2 shows the retry state with a toast. Code 3 opens the preview for a converted
     * recording, or reports failure when obj is null.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    dismissLoadingDialog();
                    showBanners();
                    break;
                case 2:
                    // On failure the slideshow is hidden and the retry button shown. A tap on
                    // retry reloads the data and shows a loading dialog, which this branch or
                    // branch 1 later dismisses.
                    retryButton.setVisibility(View.VISIBLE);
                    bannerSlideshow.setVisibility(View.GONE);
                    dismissLoadingDialog();
                    ToastUtils.show("通信异常，加载失败");
                    break;
                case 3:
                    dismissLoadingDialog();
                    if(msg.obj!=null){
                        String mp3Path = String.valueOf(msg.obj);
                        AudioInfoBean audioBean = new AudioInfoBean();
                        audioBean.setAddDate(System.currentTimeMillis());
                        audioBean.setPath(mp3Path);
                        Intent intent = new Intent(getActivity(), PreviewActivity.class);
                        intent.putExtra("AudioInfoBean", audioBean);
                        startActivity(intent);
                    }else{
                        ToastUtils.show("录音处理失败");
                    }
                    break;
            }
        }
    };
    /**
     * Looks up every view in the inflated layout and gives the eight clickable ones the shared
     * clickListener, which tells them apart by identity. It must run before setupFunctionList,
     * which uses functionList and bannerSlideshow.
     */
    public void bindViews(View view){
        moreView = view.findViewById(R.id.cv_more);
        functionList = view.findViewById(R.id.recyclerView);
        retryButton = view.findViewById(R.id.iv_retry);
        formatConvertCard = view.findViewById(R.id.card_format_convert);
        cutCard = view.findViewById(R.id.card_cut);
        mergeCard = view.findViewById(R.id.card_merge);
        mixCard = view.findViewById(R.id.card_mix);
        videoExtractCard = view.findViewById(R.id.card_video_extract);
        bannerSlideshow = view.findViewById(R.id.banner_slideshow);
        editCard = view.findViewById(R.id.card_edit);
        formatConvertCard.setOnClickListener(clickListener);
        cutCard.setOnClickListener(clickListener);
        videoExtractCard.setOnClickListener(clickListener);
        mixCard.setOnClickListener(clickListener);
        mergeCard.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
        moreView.setOnClickListener(clickListener);
        editCard.setOnClickListener(clickListener);
    }
    /**
     * Retry and more work without storage permission, while the six cards need write permission
     * and otherwise show the storage dialog. Each card opens a picker with the target activity in
     * goto and a title. Format convert and edit also pass selectType addAny, and the video extract
     * card passes only a title.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==retryButton){
                // The load starts before the loading dialog is shown. When the handler shares this
                // click's looper, the result message can only be handled after showLoadingDialog
                // below has run, so there is a dialog for branch 1 or 2 to dismiss.
                loadAppData();
                showLoadingDialog("加载中...",false);
            }else if(v==moreView){
                ToastUtils.show("更多功能正在开发中，敬请期待。。。");
            }else{
                if(XXPermissions.isGranted(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    if(v==formatConvertCard){
                        Intent intent = new Intent(context, SelectFileActivity.class);
                        intent.putExtra("goto", AudioFormatConvertActivity.class.getName());
                        intent.putExtra("selectType","addAny");
                        intent.putExtra("title","格式转换");
                        startActivity(intent);
                    }else if(v==mixCard){
                        Intent intent = new Intent(context, SelectFileActivity.class);
                        intent.putExtra("goto", AudioMixActivity.class.getName());
                        intent.putExtra("title","音频混合");
                        startActivity(intent);
                    }else if(v==mergeCard){
                        Intent intent = new Intent(context, SelectFileActivity.class);
                        intent.putExtra("goto", AudioMergeActivity.class.getName());
                        intent.putExtra("title","音频拼接");
                        startActivity(intent);
                    }else if(v==cutCard){
                        Intent intent = new Intent(context, SelectFileActivity.class);
                        intent.putExtra("goto", AudioCutActivity.class.getName());
                        intent.putExtra("title","音频剪辑");
                        startActivity(intent);
                    }else if(v==videoExtractCard){
                        Intent intent = new Intent(context, SelectVideoActivity.class);
                        intent.putExtra("title","视频提音");
                        startActivity(intent);
                    }
                    else if(v==editCard){
                        Intent intent = new Intent(context, SelectFileActivity.class);
                        intent.putExtra("goto", AudioClipsActivity.class.getName());
                        intent.putExtra("title","音频编辑");
                        intent.putExtra("selectType","addAny");
                        startActivity(intent);
                    }
                }else{
                    showPermissionDialog("获取音频文件列表，选择音频后才能下一步操作，需要开启存储权限！");
                }
            }
        }
    };
    /**
     * Starts the recorder for a new, uniquely named WAV in the temp directory and stores its path
     * in recordPath for onActivityResult. It records mono from the microphone at 32000 Hz, starts
     * at once and keeps the screen on. The result comes back to this fragment with request code
     * 100.
     */
    public void startRecording(){
        String fileName = MyApplication.buildUniqueFileName("我的录音","wav");
        recordPath = FileUtils.resolveFilePath(MyApplication.tempDir,fileName);
        AudioChannel channel = AudioChannel.MONO;
        AndroidAudioRecorder.with(this)
                .setFilePath(recordPath)
                .setColor(ContextCompat.getColor(context, R.color.recorder_bg))
                .setBottomColor(ContextCompat.getColor(context, R.color.recorder_bar))
                .setRequestCode(100)
                .setSource(AudioSource.MIC)
                .setFormat(AudioType.WAV)
                .setChannel(channel)
                .setSampleRate(AudioSampleRate.HZ_32000)
                .setAutoStart(true)
                .setKeepDisplayOn(true)
                .setGoTextValue("完成")
                .recordFromFragment();
    }
    /**
     * Replaces any visible loading dialog with a new progress dialog, so loadingDialog tracks only
     * one. Cancelability is set after show; false keeps back from closing it, leaving dismissal to
     * the handler.
     */
    public void showLoadingDialog(String text,boolean cancelAble){
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(getContext(),MessageDialog.PROGRESS_TYPE).setTitleText(text);
        loadingDialog.show();
        loadingDialog.setCancelable(cancelAble);
    }
}
