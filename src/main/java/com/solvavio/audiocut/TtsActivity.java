/*
 * Turns typed text into speech with a chosen voice preset and lets the user save the result as a
 * WAV file. Presets come from a built-in list plus user-made ones kept as JSON in shared
 * preferences; picking one loads its speed, pitch and volume into the seek bars and starts or
 * stops playback. The synthesizer reports through synthHandler, which drives the progress UI and,
 * once the raw PCM file is ready, converts it and passes control to exportHandler to open the
 * preview screen. The synthesizing flag, the single progressDialog slot and the blink timer are
 * shared by both handlers and the click code. Storage permission must be granted before bindViews
 * and setupControls run, and setupControls must run before any synthesis because it creates the
 * synthesizer.
 */
package com.solvavio.audiocut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.R;
import com.solvavio.adapter.VoiceTextTypeAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.VoiceTextTypeBean;
import com.solvavio.util.VoiceUtil;
import com.solvavio.util.FileUtils;
import com.solvavio.util.AudioConverter;
import com.wang.avi.AVLoadingIndicatorView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;

import dialog.MessageDialog;
import pay.InputDialog;
import tts.AsyncSynthesizer;
import tts.FileSaveListener;
import tts.InitConfig;
import tts.SynthMode;
import tts.Synthesizer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TtsActivity extends BaseCloseActivity implements View.OnClickListener {
    /**
     * Becomes true once the dialog has explained a permanent denial; after that, the next
     * permanent denial opens the system settings page.
     */
    boolean rationaleShown;
    /**
     * Position in the seven-colour cycle; starting at -1 makes the first tick land on colour 0.
     */
    int blinkIndex = -1;
    int pitch;
    int volume;
    /**
     * Number of built-in presets at the head of voiceTypes; user-made presets start at this index,
     * so a list position minus builtInCount gives the index in userVoiceTypes.
     */
    int builtInCount;
    int speed;
    protected Synthesizer synthesizer;
    /**
     * Position last clicked in the grid; the delete path uses it to find which entries to remove.
     */
    int selectedIndex = -1;
    ImageView selectedImage;
    /**
     * Position whose icon currently carries the selection overlay; -1 means none.
     */
    int selectedPosition = -1;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Set by MSG_SPEECH_START and cleared by finish, error or stopSynthesis; a click on a preset
     * or the indicator stops playback while it is true and starts it otherwise.
     */
    boolean synthesizing = false;
    LinearLayout controlPanel;
    EditText inputText;
    Button submitButton;
    ImageView clearButton;
    VoiceTextTypeAdapter typeAdapter;
    IndicatorSeekBar speedSeekBar;
    IndicatorSeekBar pitchSeekBar;
    IndicatorSeekBar volumeSeekBar;
    TextView tipText;
    TextView speedLabel;
    TextView pitchLabel;
    TextView volumeLabel;
    RecyclerView typeList;
    VoiceTextTypeBean currentType;
    /**
     * Fixed once in setupControls, so every file saved with the same preset name in this screen
     * instance gets the same path.
     */
    String timeStamp;
    List<VoiceTextTypeBean> voiceTypes;
    List<VoiceTextTypeBean> userVoiceTypes;
    MyApplication app;
    /**
     * Only feeds the hint text here: with 12 characters typed the hint shows 512 - 12 = 500 left.
     */
    int maxLength = 512;
    TextView createButton;
    TextView deleteButton;
    ImageView backButton;
    TextView countHint;
    /**
     * Holds whichever dialog is current (permission, playback start or save); each new dialog
     * overwrites the reference, and the handlers dismiss whatever it points to.
     */
    MessageDialog progressDialog;
    Timer timer;
    /**
     * Path of the last converted WAV, written by synthHandler just before it sends message 1 here.
     */
    public String outputPath = "";
    @SuppressLint({"HandlerLeak"})
    Handler exportHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    progressDialog.setTitleText("正在转码格式...");
                    return;
                case 1:
                    TtsActivity.this.stopBlinkTimer();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A conversion that failed leaves the WAV missing or empty; either case ends
                    // with a failure toast and no preview.
                    File file = new File(outputPath);
                    if (!file.exists() || file.length() <= 0) {
                        ToastUtils.show("生成失败");
                        return;
                    }
                    // The bean goes to the preview screen as an extra and needs only the path,
                    // size and time set here.
                    AudioInfoBean bean = new AudioInfoBean();
                    bean.setAddDate(System.currentTimeMillis());
                    bean.setPath(outputPath);
                    bean.setSize(file.length());
                    Intent intent = new Intent(TtsActivity.this, PreviewActivity.class);
                    intent.putExtra("AudioInfoBean", bean);
                    startActivity(intent);
                    // Asks the media scanner to index the new file so other apps can see it.
                    MediaScannerConnection.scanFile(TtsActivity.this, new String[]{TtsActivity.this.outputPath}, null, null);
                    return;
                default:
                    return;
            }
        }
    };
    @SuppressLint({"HandlerLeak"})
    Handler synthHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FileSaveListener.MSG_FILE_READY:
                    // Output PCM is ready: convert it to a WAV file
                    if (!synthesizing) {
                        // Conversion runs only while synthesizing is false, which means finish,
                        // error or stopSynthesis has already cleared it, or playback never set it.
                        String tempPCMPath = FileUtils.resolveFilePath(MyApplication.tempDir, "output-0.pcm");
                        String targetAudioName = buildFileName();
                        String targetAudioPath = FileUtils.resolveFilePath(MyApplication.tempDir, targetAudioName);
                        exportHandler.sendEmptyMessage(0);
                        // The header values (16000 Hz, one channel, 16 bits) must match the raw
                        // samples the synthesizer wrote, or the WAV plays at the wrong speed or
                        // pitch.
                        AudioConverter.pcmToWav(tempPCMPath, targetAudioPath, 16000, 1, 16);
                        outputPath = targetAudioPath;
                        // The raw PCM is deleted whether or not conversion worked; a failure is
                        // caught later from the WAV's size.
                        FileUtils.deleteFile(tempPCMPath);
                        // Both messages wait in the queue until this handleMessage returns, so the
                        // title change and the dismissal run one after the other.
                        exportHandler.sendEmptyMessage(1);
                        return;
                    }
                    return;
                case FileSaveListener.MSG_SPEECH_START:
                    synthesizing = true;
                    // The dialog cannot be cancelled. Only MSG_SPEECH_PROGRESS, MSG_ERROR, the export
                    // path or stopSynthesis close it.
                    progressDialog = new MessageDialog(TtsActivity.this, MessageDialog.PROGRESS_TYPE).setTitleText("准备合成中...");
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    // Colours the spinner until the first progress message or an error stops it.
                    startBlinkTimer();
                    return;
                case FileSaveListener.MSG_SPEECH_PROGRESS:
                    // On the first progress message the blocking dialog gives way to the small
                    // indicator, which also works as a stop button in onClick.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        stopBlinkTimer();
                        progressDialog.dismiss();
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }
                    // arg1 is the count of characters done so far, shown against the full text
                    // length, for example 35/120.
                    countHint.setText(Html.fromHtml("已合成播放<font color='black'>" + msg.arg1 + "/" + inputText.length() + "</font>个字"));
                    return;
                case FileSaveListener.MSG_SPEECH_FINISH:
                    loadingIndicator.setVisibility(View.GONE);
                    synthesizing = false;
                    return;
                // Clears all playback UI before showing the network warning, so a later click
                // starts playback again instead of stopping it.
                case FileSaveListener.MSG_ERROR:
                    synthesizing = false;
                    stopBlinkTimer();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    loadingIndicator.setVisibility(View.GONE);
                    MessageDialog alertDialog = new MessageDialog(TtsActivity.this, MessageDialog.WARNING_TYPE).setTitleText("失败").setContentText("通信异常，语音合成需要连接网络，请确认网络正常！").setConfirmText("知道了!").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                        public void onClick(MessageDialog messageDialog) {
                            messageDialog.dismiss();
                        }
                    });
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                default:
                    return;
            }
        }
    };
    TextWatcher inputWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Rewrites the counter, clear button and tip on each edit; the branch for length 0 covers
        // every other case, because a length is never negative.
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
                TtsActivity.this.countHint.setText(Html.fromHtml("还可以输入<font color='black'>" + (TtsActivity.this.maxLength - s.length()) + "</font>个字"));
                tipText.setText("点击图标播放/停止");
            } else if (s.length() == 0) {
                TtsActivity.this.countHint.setText(Html.fromHtml("最多可以输入<font color='black'>" + TtsActivity.this.maxLength + "</font>个字"));
                clearButton.setVisibility(View.INVISIBLE);
                tipText.setText("请先在上方输入文字");
            }
        }
    };

    /**
     * Draws the chosen preset's icon with the selection overlay on top and restores the previously
     * selected icon to its plain image. Selecting 2 and then 5 gives 5 the overlay and 2 its bare
     * icon. Clicking the same position again draws nothing new but still refreshes the stored
     * view, because grid item views can be reused.
     */
    private void highlightItem(ImageView imageView, int position) {
        if (this.selectedPosition != position) {
            Resources resources = getResources();
            Drawable[] drawables = new Drawable[]{
                    resources.getDrawable(voiceTypes.get(position).getPicResId()),
                    resources.getDrawable(R.mipmap.icon_voice_selected)
            };
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            imageView.setImageDrawable(layerDrawable);
            if (this.selectedImage != null) {
                // selectedPosition still holds the old position here; it must be read before the
                // assignment below replaces it.
                Drawable drawable = resources.getDrawable(voiceTypes.get(this.selectedPosition).getPicResId());
                this.selectedImage.setImageDrawable(drawable);
            }
        }
        this.selectedImage = imageView;
        this.selectedPosition = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tts);
        app = MyApplication.getInstance();
        if (!XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog();
            return;
        }
        bindViews();
        setupControls();
    }

    public static String getModelDir(Context context) {
        // The synthesizer's cache directory is the app's temp directory; if it cannot be created,
        // the screen fails with a RuntimeException.
        String sampleDir = FileUtils.ensureDirectory(MyApplication.tempDir);
        if (!ensureDir(sampleDir)) {
            throw new RuntimeException("create model resources dir failed :" + sampleDir);
        }
        return sampleDir;
    }

    /**
     * Returns true for any path that already exists, otherwise the result of mkdirs, which also
     * creates missing parent folders.
     */
    public static boolean ensureDir(String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            return true;
        }
        return f.mkdirs();
    }

    /**
     * Params are rebuilt on each start, so the latest seek bar values and preset reach the
     * synthesizer before speak.
     */
    private void toggleSynthesis() {
        if (synthesizing) {
            stopSynthesis();
        } else {
            String text = inputText.getText().toString();
            Map<String, String> params = buildParams();
            this.synthesizer.setParams(params);
            this.synthesizer.speak(text);
        }
    }

    /**
     * Clears the flag and hides the UI at once, without waiting for a finish message; stop errors
     * are swallowed so that this cleanup always runs.
     */
    private void stopSynthesis() {
        try {
            this.synthesizer.stop();
        } catch (Exception e) {
            // stopping is best effort
        }
        synthesizing = false;
        if (this.loadingIndicator != null) {
            this.loadingIndicator.setVisibility(View.GONE);
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Used when a seek bar is released: any current playback stops, and playback then always
     * starts again with the new values, even if nothing was playing before.
     */
    private void restartSynthesis() {
        if (synthesizing) {
            stopSynthesis();
        }
        toggleSynthesis();
    }

    /**
     * Writes the speech to a file instead of playing it; the file arrives later as MSG_FILE_READY
     * in synthHandler.
     */
    private int synthesizeText() {
        String text = inputText.getText().toString();
        Map<String, String> params = buildParams();
        this.synthesizer.setParams(params);
        return this.synthesizer.synthesize(text);
    }

    /**
     * Reads currentType, so it fails if called before setupControls assigns it; the numbers are
     * sent as decimal strings.
     */
    protected Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();

        params.put(SpeechSynthesizer.PARAM_SPEAKER, "" + currentType.getTypeId());
        params.put(SpeechSynthesizer.PARAM_VOLUME, "" + volume);
        params.put(SpeechSynthesizer.PARAM_SPEED, "" + speed);
        params.put(SpeechSynthesizer.PARAM_PITCH, "" + pitch);

        return params;
    }

    /**
     * Built from a fixed prefix, the current preset name and the screen's timestamp.
     */
    public String buildFileName() {
        return "合" + this.currentType.getName() + "_" + this.timeStamp + ".wav";
    }

    /**
     * Order matters: presets are loaded and currentType set before initSynthesizer, because
     * buildParams reads currentType.
     */
    public void setupControls() {
        voiceTypes = VoiceUtil.getVoiceTypes();
        builtInCount = voiceTypes.size();

        String json = app.getPrefs().getString(MyApplication.voiceTextTypeKey, "");
        // An empty string is the default when nothing is saved; parsed user presets are appended
        // after the built-ins, which the delete path's index math relies on.
        if (!"".equals(json)) {
            userVoiceTypes = new Gson().fromJson(json, new TypeToken<List<VoiceTextTypeBean>>() {
            }.getType());
            voiceTypes.addAll(userVoiceTypes);
        }

        // Assumes the built-in list is not empty.
        currentType = voiceTypes.get(0);

        initSynthesizer();

        typeAdapter = new VoiceTextTypeAdapter(TtsActivity.this, voiceTypes);

        volume = currentType.getVolume();
        pitch = currentType.getPitch();
        speed = currentType.getSpeed();

        // The date pattern makes names such as prefix, preset, underscore, then the yyMMdd_HHmmss
        // time.
        timeStamp = new SimpleDateFormat("yyMMdd_HHmmss").format(Long.valueOf(System.currentTimeMillis()));

        countHint.setText(Html.fromHtml("最多可以输入<font color='black'>" + maxLength + "</font>个字"));

        inputText.addTextChangedListener(inputWatcher);

        // Four presets per row; nested scrolling is turned off so the grid moves with its parent
        // scroll view.
        typeList.setLayoutManager(new GridLayoutManager(TtsActivity.this, 4));
        typeList.setNestedScrollingEnabled(false);
        typeList.setAdapter(typeAdapter);

        typeAdapter.setClickListener(new VoiceTextTypeAdapter.VoiceTextItemClickListener() {
            public void onItemClick(View view, int position) {
                // Text made only of whitespace counts as empty and blocks any selection.
                if (inputText.getText().toString().trim().equals("")) {
                    ToastUtils.show("内容不能为空，请先输入文字！");
                } else if (XXPermissions.isGranted(TtsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (controlPanel.getVisibility() == View.GONE) {
                        controlPanel.setVisibility(View.VISIBLE);
                    }
                    selectedIndex = position;
                    // The preset's values are loaded by updateControls before toggleSynthesis
                    // builds params. A click during playback only stops it, and the next click
                    // starts the new voice.
                    currentType = voiceTypes.get(position);
                    ImageView imageView = view.findViewById(R.id.item_icon);
                    highlightItem(imageView, position);
                    updateControls();
                    toggleSynthesis();
                } else {
                    showPermissionDialog();
                }
            }
        });

        speedSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
            }

            // New values are applied only on release; onSeeking just updates the label.
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                speed = seekBar.getProgress();
                restartSynthesis();
            }

            public void onSeeking(com.warkiz.widget.SeekParams seekParams) {
                speedLabel.setText("语速:" + seekParams.progress);
            }
        });
        pitchSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
            }

            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                pitch = seekBar.getProgress();
                restartSynthesis();
            }

            public void onSeeking(com.warkiz.widget.SeekParams seekParams) {
                pitchLabel.setText("音调:" + seekParams.progress);
            }
        });
        volumeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
            }

            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                volume = seekBar.getProgress();
                restartSynthesis();
            }

            public void onSeeking(com.warkiz.widget.SeekParams seekParams) {
                volumeLabel.setText("音量:" + seekParams.progress);
            }
        });

    }

    /**
     * Must run before setupControls and before any handler message, since both read these view
     * fields.
     */
    public void bindViews() {
        tipText = findViewById(R.id.tv_voicetext_tip);
        backButton = findViewById(R.id.action_back);
        controlPanel = findViewById(R.id.control_panel);

        loadingIndicator = findViewById(R.id.loading_indicator);

        typeList = findViewById(R.id.type_list);
        inputText = findViewById(R.id.ed_input);
        clearButton = findViewById(R.id.iv_clear_text);
        countHint = findViewById(R.id.tv_count_hint);
        speedLabel = findViewById(R.id.tv_speed);
        pitchLabel = findViewById(R.id.tv_pitch);
        volumeLabel = findViewById(R.id.tv_volume);
        createButton = findViewById(R.id.btn_add);
        deleteButton = findViewById(R.id.btn_delete);
        speedSeekBar = findViewById(R.id.sb_speed);
        pitchSeekBar = findViewById(R.id.sb_pitch);
        volumeSeekBar = findViewById(R.id.sb_volume);
        submitButton = findViewById(R.id.btn_submit);

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        loadingIndicator.setOnClickListener(this);
        createButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * FileSaveListener gets synthHandler and the cache directory; the params sent here are
     * replaced before every speak or synthesize call. LoggerProxy.printable turns on the speech
     * SDK's logging.
     */
    protected void initSynthesizer() {
        String cacheDir = getModelDir(this);
        LoggerProxy.printable(true);
        FileSaveListener listener = new FileSaveListener(this.synthHandler, cacheDir);
        Map<String, String> params = buildParams();
        final InitConfig initConfig = new InitConfig(
                "YOUR_APP_ID", "YOUR_API_KEY", "YOUR_SECRET_KEY", SynthMode.DEFAULT, params, listener
        );
        this.synthesizer = new AsyncSynthesizer(this, initConfig, null);
        // The shared flag stays set until releaseSynthesizer clears it.
        FileUtils.synthesizerActive = true;
    }

    /**
     * Called from finish, so it runs for the back button, the permission cancel and any other call
     * to finish.
     */
    public void releaseSynthesizer() {
        // Leaving from the permission dialog comes here before any synthesizer was made.
        if (this.synthesizer != null) {
            this.synthesizer.release();
        }
        FileUtils.synthesizerActive = false;
    }

    public void updateControls() {

        // The delete button appears only for user-made presets, which keeps the delete path's
        // index offset inside userVoiceTypes.
        if (currentType.isUserCreate()) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // Fields and widgets both take the preset's saved values, so a playback started next uses
        // them rather than leftover slider positions.
        speed = currentType.getSpeed();
        pitch = currentType.getPitch();
        volume = currentType.getVolume();

        speedSeekBar.setProgress(currentType.getSpeed());
        pitchSeekBar.setProgress(currentType.getPitch());
        volumeSeekBar.setProgress(currentType.getVolume());

        speedLabel.setText("语速:" + currentType.getSpeed());
        pitchLabel.setText("音调:" + currentType.getPitch());
        volumeLabel.setText("音量:" + currentType.getVolume());

    }

    public void showPermissionDialog() {
        // Stored in progressDialog so the denial callback can rewrite this same dialog's text and
        // type.
        progressDialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE)
                .setTitleText("授予存储权限")
                .setContentText("生成音频文件，需要开启存储权限！")
                .setConfirmText("授权")
                .setCancelText("取消")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    public void onClick(MessageDialog messageDialog) {
                        XXPermissions.with(TtsActivity.this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .request(new OnPermissionCallback() {
                                    @Override
                                    public void onDenied(List<String> deniedPermissions, boolean neverAskAgain) {
                                        // A first permanent denial turns the dialog into a warning
                                        // with a settings button; a later denial then opens the
                                        // system settings page. An ordinary denial leaves the
                                        // dialog as it is, so the user can tap again.
                                        if (neverAskAgain) {
                                            if (rationaleShown) {
                                                XXPermissions.startPermissionActivity(TtsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            } else {
                                                progressDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
                                                progressDialog.setConfirmText("设置");
                                                progressDialog.changeAlertType(MessageDialog.WARNING_TYPE);
                                                rationaleShown = true;
                                            }
                                        }

                                    }

                                    @Override
                                    public void onGranted(List<String> permissions, boolean allGranted) {
                                        // Storage folders are set up before setupControls, because
                                        // getModelDir needs the temp directory.
                                        app.initStorageDirs();
                                        progressDialog.dismiss();
                                        bindViews();
                                        setupControls();
                                    }
                                });
                    }
                })
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    public void onClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                        // Refusing permission closes the screen, since nothing works without the
                        // views and the synthesizer.
                        TtsActivity.this.finish();
                    }
                });
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Cycles the progress bar through 7 colours every 800 ms, a full cycle of 5.6 s. The timer's
     * thread hands each step to the main thread, which alone may change the dialog's views.
     */
    public void startBlinkTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // The modulo keeps the index between 0 and 6; case 6 also resets it to
                            // -1, so the next tick starts at colour 0 either way.
                            blinkIndex = (blinkIndex + 1) % 7;
                            switch (blinkIndex) {
                                case 0:
                                    progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.blue_btn_bg_color));
                                    break;
                                case 1:
                                    progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_deep_teal_50));
                                    break;
                                case 2:
                                    progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.success_stroke_color));
                                    break;
                                case 3:
                                    progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_deep_teal_20));
                                    break;
                                case 4:
                                    progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_blue_grey_80));
                                    break;
                                case 5:
                                    progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.warning_stroke_color));
                                    break;
                                case 6:
                                    progressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.success_stroke_color));
                                    blinkIndex = -1;
                                    break;
                            }
                        }
                    }
                });

            }
        };
        // A cancelled Timer cannot be reused, so each start makes a new one; the first tick runs
        // at once, then one every 800 ms.
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 0, 800);
    }

    public void stopBlinkTimer() {
        if (timer != null) {
            // Nulling the field lets repeated stop calls from the handlers and stopSynthesis do
            // nothing.
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The synthesizer is released after the activity finishes, whichever path led here.
        releaseSynthesizer();
    }

    @Override
    public void onClick(View v) {
        // Saving stops any playback first, then shows a blocking dialog that exportHandler message
        // 1, an error or stopSynthesis will close.
        if (v == this.submitButton) {
            if (inputText.getText().toString().trim().equals("")) {
                ToastUtils.show("内容不能为空，请先输入文字！");
            } else {
                if (synthesizing) {
                    stopSynthesis();
                }
                progressDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText("保存中，正在合成文件...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                startBlinkTimer();
                synthesizeText();
            }
        } else if (v == this.backButton) {
            finish();
        } else if (v == this.clearButton) {
            // The text watcher then resets the counter, the tip and the clear button.
            inputText.setText("");
        } else if (v == this.loadingIndicator) {
            if (synthesizing) {
                stopSynthesis();
            }
        } else if (v == this.createButton) {
            // The name field starts as the current preset's name plus one extra character.
            new InputDialog(this, "创建自定义音效", this.currentType.getName() + "新")
                    .setNegativeListener(new InputDialog.ButtonClickListener() {
                        public void onClick(InputDialog dialog) {
                            dialog.dismiss();
                        }
                    }).setPositiveListener(new InputDialog.ButtonClickListener() {
                public void onClick(InputDialog dialog) {
                    String inputName = dialog.getInputText().trim();

                    // After trimming, a name must have 2 to 10 characters: "ab" passes, "a" is too
                    // short, and 11 characters are too long.
                    if (inputName.length() > 10) {
                        ToastUtils.show("名称太长了，短一点哦！");
                    } else if (inputName.trim().length() < 2) {
                        ToastUtils.show("名称太短了，长一点哦！");
                    } else {
                        VoiceTextTypeBean newType = new VoiceTextTypeBean();
                        newType.setName(inputName);
                        // Speaker, tier and icon are copied from the current preset, but speed,
                        // volume and pitch come from the live fields, that is the current slider
                        // values.
                        newType.setTypeId(TtsActivity.this.currentType.getTypeId());
                        newType.setVip(TtsActivity.this.currentType.isVip());
                        newType.setPicResId(TtsActivity.this.currentType.getPicResId());
                        newType.setVolume(TtsActivity.this.volume);
                        newType.setSpeed(TtsActivity.this.speed);
                        newType.setPitch(TtsActivity.this.pitch);
                        newType.setUserCreate(true);

                        if (userVoiceTypes == null) {
                            userVoiceTypes = new ArrayList<>();
                        }
                        userVoiceTypes.add(newType);

                        // The whole user list is written again and committed at once, and the new
                        // preset goes last, after all built-ins, which keeps the index offset
                        // valid.
                        String json = new Gson().toJson(userVoiceTypes);
                        SharedPreferences.Editor edit = app.getPrefs().edit();
                        edit.putString(MyApplication.voiceTextTypeKey, json);
                        edit.commit();

                        voiceTypes.add(newType);
                        typeAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }
            }).show();
        } else if (v == this.deleteButton) {
            MessageDialog deleteDialog = new MessageDialog(this, MessageDialog.WARNING_TYPE).setTitleText("确定吗?")
                    .setContentText("删除此变声效果!").setConfirmText("确定!").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                        public void onClick(MessageDialog messageDialog) {
                            if (voiceTypes != null) {
                                // user-created types follow the built-in ones in the list
                                userVoiceTypes.remove(selectedIndex - builtInCount);
                                voiceTypes.remove(selectedIndex);

                                typeAdapter.notifyDataSetChanged();

                                String json = new Gson().toJson(userVoiceTypes);
                                SharedPreferences.Editor edit = app.getPrefs().edit();
                                edit.putString(MyApplication.voiceTextTypeKey, json);
                                edit.commit();

                                // After a delete the selection drops back to the first preset and
                                // the control panel hides until the next pick.
                                selectedImage = null;
                                selectedPosition = -1;
                                selectedIndex = 0;
                                currentType = voiceTypes.get(0);
                                updateControls();

                                controlPanel.setVisibility(View.GONE);
                            }

                            // The same confirm dialog is turned into a success notice instead of
                            // opening a new one.
                            messageDialog.setTitleText("完成!").setContentText("删除成功!").setConfirmText("确定").setConfirmClickListener(null).changeAlertType(MessageDialog.SUCCESS_TYPE);
                        }
                    });
            deleteDialog.setCanceledOnTouchOutside(true);
            deleteDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops playback and resets the flag and indicator.
        if (synthesizing) {
            stopSynthesis();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
