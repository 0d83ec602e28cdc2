/*
 * Hosts one top-level materials category as tabs: it asks the materials manager for the category's
 * columns, builds one MaterialsThirdFragment per column and pages them with a TabLayout and
 * ViewPager. It also owns the single MediaPlayer used for previews. Every child page receives the
 * same MaterialsPlayerView callback, so a preview started from any tab goes through play and stop
 * here. The playing flag, the current content and the page that started playback are shared state
 * read by the player listeners. setMaterialsManager must be called before the view is created,
 * because loadColumns uses the manager straight away.
 */
package com.solvavio.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.huawei.hms.audioeditor.sdk.HAEMaterialsManageFile;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutColumn;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.MyMaterialsCutContent;

import java.util.ArrayList;
import java.util.List;

import app.callback.MaterialsPlayerView;

public class MaterialsSecondFragment extends Fragment {
    /**
     * Play states shared with the child pages; MaterialsThirdFragment adds its own downloading
     * state, 3, so the values must stay distinct.
     */
    static int STATE_IDLE = 0;
    static int STATE_PLAYING = 2;

    SecondAdapter adapter;
    View rootView;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * 素材管理
     */
    HAEMaterialsManageFile materialsManager;
    /**
     * 一级栏目id
     */
    String fatherId;

    /**
     * fragments, titles and columnIds are filled in parallel with one entry per tab, and the
     * adapter reads fragments and titles by the same index.
     */
    List<Fragment> fragments = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    //子栏目id列表
    List<String> columnIds = new ArrayList<>();

    MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and a stop, completion, error or release, so it stays false
     * while a clip is still preparing.
     */
    public boolean playing;
    MyMaterialsCutContent currentContent;
    MaterialsThirdFragment thirdFragment;

    public static MaterialsSecondFragment newInstance(String parentId) {
        MaterialsSecondFragment fragment = new MaterialsSecondFragment();
        Bundle args = new Bundle();
        args.putString("fatherId", parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity();
        if (getArguments() != null) {
            // Without a fatherId argument the category defaults to sound_effect; with no arguments
            // at all, fatherId stays null.
            fatherId = getArguments().getString("fatherId", "sound_effect");
        }
        MyApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when the fragment's view is recreated, so columns
        // are loaded only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.materials_second, container, false);
            tabLayout = rootView.findViewById(R.id.tab_view);
            viewPager = rootView.findViewById(R.id.view_pager);
            loadColumns();
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused view may still be attached to its old container, and a View can have only one
        // parent, so it is detached before being returned.
        if (parent != null) {
            try {
                parent.removeView(rootView);
            } catch (Exception ignored) {

            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playing) {
            stopPlayback();
        }
    }

    public void loadColumns() {
        materialsManager.getColumnsByFatherColumnId(fatherId, new MaterialsCallBack<List<MaterialsCutColumn>>() {
            @Override
            public void onFinish(List<MaterialsCutColumn> materialsCutColumns) {
                // A result that arrives after the adapter exists is ignored, so tabs are not added
                // twice.
                if (adapter != null) {
                    return;
                }
                // If there are fewer than two columns, or the second column has no children, each
                // top-level column becomes a tab; otherwise only the second column's children do.
                // Example: three columns where the second has four children gives four tabs.
                if (materialsCutColumns.size() < 2 || null == materialsCutColumns.get(1).getChildren()) {
                    for (int i = 0; i < materialsCutColumns.size(); i++) {
                        titles.add(materialsCutColumns.get(i).getColumnName());
                        columnIds.add(materialsCutColumns.get(i).getColumnId());
                        MaterialsThirdFragment thirdFragment = MaterialsThirdFragment.newInstance(fatherId, materialsCutColumns.get(i).getColumnId());
                        thirdFragment.setMaterialsManager(materialsManager);
                        thirdFragment.setCallback(callback);
                        fragments.add(thirdFragment);
                    }
                } else {
                    for (int i = 0; i < materialsCutColumns.get(1).getChildren().size(); i++) {
                        MaterialsCutColumn cutColumn = materialsCutColumns.get(1).getChildren().get(i);
                        titles.add(cutColumn.getColumnName());
                        columnIds.add(cutColumn.getColumnId());
                        MaterialsThirdFragment thirdFragment = MaterialsThirdFragment.newInstance(fatherId, cutColumn.getColumnId());
                        thirdFragment.setMaterialsManager(materialsManager);
                        thirdFragment.setCallback(callback);
                        fragments.add(thirdFragment);

                    }
                }
                adapter = new SecondAdapter(getChildFragmentManager());
                // Keeps two pages on each side of the current one alive, so adjacent tabs keep
                // their loaded lists.
                viewPager.setOffscreenPageLimit(2);
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);
            }

            @Override
            public void onError(int errorCode) {
                Log.e("mytest", "errorCode:" + errorCode);
            }
        });
    }

    /**
     * Clears the playing flag and frees the player; with no player, only the flag changes. Unlike
     * stopPlayback, it leaves the child page's row state alone.
     */
    public void releasePlayer() {
        playing = false;
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setMaterialsManager(HAEMaterialsManageFile materialsManager) {
        this.materialsManager = materialsManager;
    }

    public class SecondAdapter extends FragmentPagerAdapter {

        public SecondAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * play builds a fresh MediaPlayer for the content's path and prepares it asynchronously, and
     * playback actually starts in preparedListener. If setup throws, the player is released, and
     * the requesting page shows its row as idle and offers a re-download.
     */
    MaterialsPlayerView callback = new MaterialsPlayerView() {
        @Override
        public void stop() {
            stopPlayback();
        }

        @Override
        public void play(MyMaterialsCutContent content, MaterialsThirdFragment third) {
            currentContent = content;
            thirdFragment = third;
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(currentContent.getPath());
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnCompletionListener(completionListener);
            } catch (Exception e) {
                e.printStackTrace();
                releasePlayer();
                thirdFragment.updatePlayState(STATE_IDLE);
                thirdFragment.showPlayError();
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }
    };

    /**
     * 音频试听播放状态监听
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            // Starts the clip and marks the requesting page's row at its playingPosition as
            // playing.
            mediaPlayer.start();
            playing = true;
            thirdFragment.updatePlayState(STATE_PLAYING);
        }
    };
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning false makes MediaPlayer also call the completion listener, which releases
            // the player and resets the row.
            playing = false;
            thirdFragment.updatePlayState(STATE_IDLE);
            thirdFragment.showPlayError();
            return false;
        }
    };
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            releasePlayer();
            thirdFragment.updatePlayState(STATE_IDLE);
        }
    };

    /**
     * Stops and frees the player, then marks the starting page's row as idle; thirdFragment must
     * already have been set by a play call.
     */
    public void stopPlayback() {
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
        thirdFragment.updatePlayState(STATE_IDLE);
    }

}
