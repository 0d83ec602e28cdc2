/*
 * Lets the user edit the tag fields of one audio file and, for MP3s, replace its cover. The fields
 * are read with jaudiotagger, written back on save, and the result is opened in PreviewActivity.
 * Startup runs onCreate, then bindViews, then populateFields; onNewIntent repeats the load for a
 * newly chosen file. The save button runs syncPreviewMode and then saveTags, which writes either
 * to a copy in tempDir or to the original file. A cover goes through an image pick (request
 * 10005), a crop (10006) that sets coverPath, and then embedCover, which uses mp3agic because
 * jaudiotagger is not used for pictures here.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import dialog.MessageDialog;

import app.media.MediaFileUtils;

import com.mpatric.mp3agic.Mp3File;

public class MusicTagActivity extends BaseCloseActivity {
    LinearLayout selectFileLayout;
    ImageView albumArt, backButton;
    Button saveButton;
    TextInputLayout titleLayout;
    TextInputLayout artistLayout;
    TextInputLayout albumLayout;
    TextInputLayout albumArtistLayout;
    TextInputLayout yearLayout;
    TextInputLayout composerLayout;
    TextInputLayout lyricsLayout;
    TextInputLayout lyricistLayout;
    TextInputLayout genreLayout;
    /**
     * Target of the crop: created in cropImage and decoded again in onActivityResult for request
     * 10006.
     */
    File cropOutputFile;
    private static final Uri sArtworkUri = Uri
            .parse("content://media/external/audio/albumart");
    AudioInfoBean audioInfo;
    TextView titleView;
    /**
     * Both audioFile and tag point at whichever file was read last; populateFields and saveTags
     * each reassign them, so they can refer to the original or to a tempDir copy.
     */
    AudioFile audioFile;
    Tag tag;
    LinearLayout nonMp3Layout;
    SwitchButton previewSwitch;
    /**
     * Copied from previewSwitch only when save is tapped, so toggling the switch has no effect
     * until then.
     */
    boolean previewOnly;
    FloatingActionButton pickCoverButton;
    /**
     * Set from an exact, case-sensitive match of the suffix with "mp3"; saveTags embeds a cover
     * only when this is true.
     */
    boolean isMp3;
    /**
     * Stays null until a crop decodes into a bitmap; onNewIntent clears it again.
     */
    String coverPath;


    /**
     * One listener serves four views and tells them apart by comparing references with v.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (backButton == v) {
                MusicTagActivity.this.finish();
            } else if (selectFileLayout == v) {
                Intent intent = new Intent(MusicTagActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", MusicTagActivity.class.getName());
                intent.putExtra("title", "音乐标签");
                startActivity(intent);
            } else if (saveButton == v) {
                // saveTags branches on previewOnly twice, so the flag must be synced from the
                // switch before the call.
                syncPreviewMode();
                saveTags();
            } else if (pickCoverButton == v) {
                Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                albumIntent.setType("image/*");
                // The result comes back in onActivityResult under 10005 and is handed to
                // cropImage.
                startActivityForResult(albumIntent, 10005);
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // populateFields rereads the bean from getIntent(), so the setIntent call above is what
        // makes it load the new file rather than the first one.
        audioInfo = (AudioInfoBean) intent.getSerializableExtra("AudioInfoBean");
        // A cover cropped for the previous file is not the new file's.
        coverPath = null;
        // The placeholder stays only if the new file has no embedded picture, because
        // loadEmbeddedCover replaces it otherwise.
        albumArt.setImageResource(R.drawable.bg_audio_info_cover);
        populateFields();
    }

    private void cropImage(Uri uri) {
        // If no file can be created, no crop starts and no 10006 result ever arrives.
        cropOutputFile = MediaFileUtils.createImageFile(this, true);
        if (cropOutputFile != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            // Lets the cropping app read the picked image's content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("crop", "true");

            // Square 1:1 crop box scaled to a 720 x 720 output.
            intent.putExtra("aspectX", 1);    // 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 720);    // 输出图片大小
            intent.putExtra("outputY", 720);

            intent.putExtra("scale ", true);
            // With return-data off and EXTRA_OUTPUT set, the image is written to cropOutputFile
            // instead of coming back in the result intent; that is why onActivityResult decodes
            // the file.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("noFaceDetection", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropOutputFile));

            startActivityForResult(intent, 10006);
        }
    }

    /**
     * The retriever is released before decoding; when the file has no picture the data is null and
     * the current image view content is kept.
     */
    private void loadEmbeddedCover(String audioFilePath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(audioFilePath);
        byte[] data = mmr.getEmbeddedPicture();
        mmr.release();
        if (data != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            albumArt.setImageBitmap(bitmap);
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100, copies the audio into tempDir and opens the
     * copy with mp3agic, sets the picture on its ID3v2 tag and saves over the source path. mp3agic
     * cannot save to the file it was opened from, hence the copy. For example, /music/a.mp3 is
     * read from tempDir/tag_a.mp3 and written back to /music/a.mp3. Any exception is only printed.
     */
    public static void embedCover(String audioFile, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        File srcAudio = new File(audioFile);
        File tmp = new File(FileUtils.resolveFilePath(MyApplication.tempDir,
                "tag_" + srcAudio.getName()));
        FileUtils.copyFile(audioFile, tmp.getAbsolutePath());
        try {
            Mp3File mp3Tag = new Mp3File(
                    tmp.getAbsolutePath());

            mp3Tag.getId3v2Tag()
                    .setAlbumImage(stream.toByteArray(),
                            "image/jpeg");
            mp3Tag.save(srcAudio.getAbsolutePath());
            System.gc();
            tmp.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the switch state into previewOnly.
     */
    public void syncPreviewMode() {
        if (previewSwitch.isChecked()) {
            previewOnly = true;
        } else {
            previewOnly = false;
        }
    }

    @SuppressLint("RestrictedApi")
    public void populateFields() {
        // Reads the bean from the current intent, which onNewIntent updates, so the same method
        // serves both the first load and later file changes.
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
        titleView.setText(audioInfo.getDisplayNameNoSuffix());
        try {
            // Failures from an unreadable or unsupported file are caught at the end and only
            // printed, which leaves the inputs as they were.
            audioFile = AudioFileIO.read(new File(audioInfo
                    .getPath()));
            tag = audioFile.getTag();
            // A missing tag stops the load here, before any field or the cover is touched; the
            // dialog only lets the user pick another file.
            if (tag == null) {
                showRetryDialog("读取失败", "请选择MP3格式且支持ID3v2Tag的音乐文件，其它格式请先转换再试。");
                return;
            }
            if ("mp3".equals(audioInfo.getSuffix())) {
                isMp3 = true;
                nonMp3Layout.setVisibility(View.GONE);
                pickCoverButton.setVisibility(View.VISIBLE);
            } else {
                isMp3 = false;
                nonMp3Layout.setVisibility(View.VISIBLE);
                pickCoverButton.setVisibility(View.GONE);
            }
            // jaudiotagger's getFirst returns an empty string for an absent field, so each of
            // these boxes is overwritten even when the file lacks the field.
            String title = tag.getFirst(FieldKey.TITLE);
            titleLayout.getEditText().setText(title);
            String artist = tag.getFirst(FieldKey.ARTIST);
            artistLayout.getEditText().setText(artist);
            String album = tag.getFirst(FieldKey.ALBUM);
            albumLayout.getEditText().setText(album);
            String albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
            albumArtistLayout.getEditText().setText(albumArtist);
            String year = tag.getFirst(FieldKey.YEAR);
            yearLayout.getEditText().setText(year);
            String composer = tag.getFirst(FieldKey.COMPOSER);
            composerLayout.getEditText().setText(composer);
            // A file without lyrics empties the box, so the previous file's lyrics are not saved
            // into it.
            if (tag.hasField(FieldKey.LYRICS)) {
                String lyrics = tag.getFirst(FieldKey.LYRICS);
                lyricsLayout.getEditText().setText(lyrics);

            } else {
                lyricsLayout.getEditText().setText("");
            }
            String lyricist = tag.getFirst(FieldKey.LYRICIST);
            lyricistLayout.getEditText().setText(lyricist);
            String genre = tag.getFirst(FieldKey.GENRE);
            genreLayout.getEditText().setText(genre);
            // The cover is loaded last, so a failure while reading the picture still leaves all
            // the text fields filled.
            loadEmbeddedCover(audioInfo.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before populateFields, which writes into these views.
     */
    public void bindViews() {
        previewSwitch = findViewById(R.id.previewSwitch);
        nonMp3Layout = findViewById(R.id.nonMp3Layout);
        titleView = findViewById(R.id.tvTitle);
        backButton = findViewById(R.id.back_button);
        pickCoverButton = findViewById(R.id.pick_cover);
        selectFileLayout = findViewById(R.id.select_file_button);
        albumArt = findViewById(R.id.album_art);
        saveButton = findViewById(R.id.save_button);
        titleLayout = findViewById(R.id.title_input_layout);
        artistLayout = findViewById(R.id.artist_input_layout);
        albumLayout = findViewById(R.id.album_input_layout);
        albumArtistLayout = findViewById(R.id.album_artist_input_layout);
        yearLayout = findViewById(R.id.year_input_layout);
        composerLayout = findViewById(R.id.composer_input_layout);
        lyricsLayout = findViewById(R.id.lyrics_input_layout);
        lyricistLayout = findViewById(R.id.lyricist_input_layout);
        genreLayout = findViewById(R.id.genre_input_layout);

        selectFileLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        pickCoverButton.setOnClickListener(clickListener);
    }

    /**
     * Each field is replaced with the text of its box and the file is committed. For MP3s with a
     * cropped cover the picture is embedded next, and then PreviewActivity is opened with a bean
     * pointing at the written file. Any exception along the way shows the error dialog and does
     * not open the preview.
     */
    public void saveTags() {
        try {
            String fileNameNew;
            // Outside preview mode, the edits go to a fresh copy with a unique name in tempDir. In
            // preview mode, commit writes into the file at audioInfo.getPath(), read again here
            // since an earlier save as a copy left tag and audioFile on that copy.
            if (!previewOnly) {
                // The name is built from the display name and suffix of the original, for example
                // "Song" and "mp3", and placed in tempDir, so the original file stays untouched in
                // this mode.
                fileNameNew = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix(),
                        audioInfo.getSuffix());
                String pathNew = FileUtils.resolveFilePath(MyApplication.tempDir, fileNameNew);
                FileUtils.copyFile(audioInfo.getPath(), pathNew);
                audioFile = AudioFileIO.read(new File(pathNew));
                tag = audioFile.getTag();
            } else {
                audioFile = AudioFileIO.read(new File(audioInfo.getPath()));
                tag = audioFile.getTag();
            }
            // Deleting before adding leaves one value per field; an empty box is still passed to
            // addField as an empty string.
            if (tag.hasField(FieldKey.TITLE)) {
                tag.deleteField(FieldKey.TITLE);
            }
            tag.addField(FieldKey.TITLE,
                    titleLayout.getEditText().getText().toString());

            if (tag.hasField(FieldKey.ARTIST)) {
                tag.deleteField(FieldKey.ARTIST);
            }
            tag.addField(FieldKey.ARTIST,
                    artistLayout.getEditText().getText().toString());
            if (tag.hasField(FieldKey.ALBUM)) {
                tag.deleteField(FieldKey.ALBUM);
            }
            tag.addField(FieldKey.ALBUM,
                    albumLayout.getEditText().getText().toString());
            if (tag.hasField(FieldKey.ALBUM_ARTIST)) {
                tag.deleteField(FieldKey.ALBUM_ARTIST);
            }
            tag.addField(FieldKey.ALBUM_ARTIST,
                    albumArtistLayout.getEditText().getText().toString());
            if (tag.hasField(FieldKey.YEAR)) {
                tag.deleteField(FieldKey.YEAR);
            }
            tag.addField(FieldKey.YEAR,
                    yearLayout.getEditText().getText().toString());
            if (tag.hasField(FieldKey.COMPOSER)) {
                tag.deleteField(FieldKey.COMPOSER);
            }
            tag.addField(FieldKey.COMPOSER,
                    composerLayout.getEditText().getText().toString());
            if (tag.hasField(FieldKey.GENRE)) {
                tag.deleteField(FieldKey.GENRE);
            }
            tag.addField(FieldKey.GENRE,
                    genreLayout.getEditText().getText().toString());

            if (tag.hasField(FieldKey.LYRICS)) {
                tag.deleteField(FieldKey.LYRICS);
            }
            tag.addField(FieldKey.LYRICS,
                    lyricsLayout.getEditText().getText().toString());
            if (tag.hasField(FieldKey.LYRICIST)) {
                tag.deleteField(FieldKey.LYRICIST);
            }
            tag.addField(FieldKey.LYRICIST,
                    lyricistLayout.getEditText().getText().toString());
            // Writes into the file audioFile was read from in the branch above: the tempDir copy,
            // or the original in preview mode.
            audioFile.commit();
            // Embedding runs after commit on the same path, so the mp3agic rewrite starts from a
            // file that already holds the new text fields.
            if (FileUtils.fileExists(coverPath) && isMp3) {
                embedCover(audioFile.getFile().getPath(), BitmapFactory.decodeFile(coverPath));
            }
            // The bean carries only the add time, the duration of the source and the written path;
            // no other metadata is copied.
            AudioInfoBean newBean = new AudioInfoBean();
            newBean.setAddDate(System.currentTimeMillis());
            newBean.setDuration(audioInfo.getDuration());
            newBean.setPath(audioFile.getFile().getPath());
            Intent infoIntent = new Intent(MusicTagActivity.this, PreviewActivity.class);
            infoIntent.putExtra("AudioInfoBean", newBean);
            // The preview receives toSave as the inverse of previewOnly.
            if (!previewOnly) {
                infoIntent.putExtra("toSave", true);
            } else {
                infoIntent.putExtra("toSave", false);
            }
            startActivity(infoIntent);

        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog("失败", "请选择MP3格式且支持ID3v2Tag的音乐文件，其它格式请先转换再试。");
        }

    }

    /**
     * Confirming only dismisses the dialog, so the user stays on the form with their edits.
     */
    public void showErrorDialog(String title, String message) {
        new MessageDialog(this, MessageDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText("失败")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();

    }


    /**
     * Cancel by back key and by touching outside are both off, so the only way out is the confirm
     * button. It reopens file selection and finishes this activity.
     */
    public void showRetryDialog(String title, String message) {
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText("重选")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(MusicTagActivity.this, SelectFileActivity.class);
                        intent.putExtra("goto", MusicTagActivity.class.getName());
                        intent.putExtra("title", "音乐标签");
                        startActivity(intent);
                        finish();
                    }
                });
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setCancelable(false);
        messageDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled image pick is ignored; only a successful pick starts the crop.
        if (requestCode == 10005 && resultCode == RESULT_OK) {


            this.cropImage(data.getData());
        } else if (requestCode == 10006) {

            // The result code is not checked here. Only a crop that decodes becomes the cover; a
            // cancelled crop leaves an empty file, and the album art and coverPath stay as they were.
            if (cropOutputFile != null && cropOutputFile.getAbsolutePath() != null) {
                // A failed or cancelled crop decodes to null, which keeps the earlier cover
                // choice.
                Bitmap bitmap = BitmapFactory.decodeFile(cropOutputFile.getPath());
                if (bitmap != null) {
                    coverPath = cropOutputFile.getPath();
                    albumArt.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the status and navigation bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.music_tag_layout);
        bindViews();
        populateFields();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears tempDir, including copies written by saveTags and any tag_ file that embedCover
        // left behind.
        FileUtils.deleteRecursively(FileUtils.getDirectory(MyApplication.tempDir));
    }
}
