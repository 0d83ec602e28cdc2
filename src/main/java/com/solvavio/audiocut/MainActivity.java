/*
 * Hosts the app's three-page main screen: a ViewPager of tools, files and account fragments,
 * driven by a NavigationTabBar. onCreate does its setup in this order: it initialises the
 * application object and SDKs, binds the views and builds the pages. It then handles any
 * file-import intent, starts a rate-limited login check and schedules the dialog tasks.
 * onNewIntent repeats the import handling, and onResume repeats the login check. The import
 * handler talks to onResume through static flags on MyApplication, which make onResume move to the
 * files tab. When the login check completes, the account page is refreshed on the UI thread, and
 * onDestroy cancels the dialog tasks posted on the pager before it dismisses the dialog.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callback.DownloadCallback;
import app.media.NetworkUtil;
import app.media.RegexUtils;

import com.hjq.toast.ToastUtils;
import com.solvavio.fragment.MainFragment;
import com.solvavio.fragment.MoreFragment;
import com.solvavio.fragment.SavedBaseFragment;
import com.solvavio.util.FileUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.yx.activitys.YXBasePayActivity;

import devlight.io.library.ntb.NavigationTabBar;

import java.util.ArrayList;
import java.util.List;

import pay.ConfirmDialog;
import pay.PayDialog;

import payment.sdk.PaySdk;

public class MainActivity extends YXBasePayActivity {

    MyApplication app;
    ViewPager viewPager;
    List<Fragment> fragments;
    NavigationTabBar tabBar;
    MainFragment mainFragment;
    SavedBaseFragment savedFragment;
    MoreFragment moreFragment;
    /**
     * Built lazily by showDialogIfAllowed or refreshDialog and cleared by dismissDialog, so null
     * means no dialog is held.
     */
    PayDialog progressDialog;
    /**
     * Wall-clock millis of the last login-check callback; 0 means none yet, which lets the first
     * check past the rate limit.
     */
    long lastRequestTime;


    ArrayList<NavigationTabBar.Model> tabModels;
    /**
     * Set while a login check is in flight so loadAd cannot start a second one; cleared by
     * onCheckFinished.
     */
    boolean isRequesting;

    // Minimum interval between two login checks, in milliseconds
    private static final int RATE_LIMIT_INTERVAL = 300000;
    /**
     * Posted on the pager 260 ms after showDialogIfAllowed; it shows or dismisses the dialog
     * according to shouldShowDialog at the moment it runs.
     */
    private final Runnable refreshDialogTask = new Runnable() {
        @Override
        public void run() {
            refreshDialog();
        }
    };
    private final Runnable showDialogTask = new Runnable() {
        @Override
        public void run() {
            showDialogIfAllowed();
        }
    };

    /**
     * The dialog may show only while it is enabled and the window has focus; a null window or
     * decor view counts as focused.
     */
    private boolean shouldShowDialog() {
        return isDialogEnabled() && !isWindowNotFocused();
    }

    /**
     * Returns a constant false, so shouldShowDialog is always false and scheduleShowDialog returns
     * before posting anything.
     */
    private boolean isDialogEnabled() {
        return false;
    }

    /**
     * Removes both pending tasks so neither can run after the activity is gone; it does nothing
     * when the pager was never bound.
     */
    private void cancelDialogTasks() {
        if (viewPager != null) {
            viewPager.removeCallbacks(showDialogTask);
            viewPager.removeCallbacks(refreshDialogTask);
        }
    }


    private boolean isWindowNotFocused() {
        return getWindow() != null
                && getWindow().getDecorView() != null
                && !getWindow().getDecorView().hasWindowFocus();
    }

    /**
     * Stamps the time and clears the flag before the early return, so the rate-limit state is
     * updated even when the activity is closing.
     */
    private void onCheckFinished() {
        isRequesting = false;
        lastRequestTime = System.currentTimeMillis();

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // runOnUiThread runs at once on the UI thread and queues otherwise; finishing is checked
        // again because the activity can start closing before a queued run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Before the pager has made the page there are no views yet; its onResume shows
                // the state then.
                if (moreFragment != null && moreFragment.getView() != null) {
                    moreFragment.refreshUserState();
                }
            }
        });
    }

    private void showDialogIfAllowed() {
        if (!shouldShowDialog()) {
            return;
        }
        // create() is called only when the dialog is first built here; the actual show is deferred
        // to refreshDialogTask, which re-checks the conditions after 260 ms.
        if (progressDialog == null) {
            progressDialog = new PayDialog(this);
            progressDialog.create();
        }
        viewPager.postDelayed(refreshDialogTask, 260L);
    }

    /**
     * Starts the login check through app.verifyLogin after four guards: user info exists, no check
     * is in flight, the network is available, and the interval has passed since the last callback.
     */
    private void loadAd() {
        if (app == null || app.getUserInfo() == null) {
            return;
        }

        if (isRequesting) {
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(this)) {
            return;
        }

        long now = System.currentTimeMillis();
        // With lastRequestTime 1,000,000 and now 1,200,000 the gap is 200,000, below 300,000, so
        // it returns; at now 1,300,000 the gap equals the interval and the check runs.
        if (lastRequestTime > 0 && (now - lastRequestTime) < RATE_LIMIT_INTERVAL) {
            return;
        }

        isRequesting = true;
        // All three callbacks end the check, onStart included, so isRequesting is cleared as soon
        // as the check starts and each later callback restamps the time window.
        app.verifyLogin(new DownloadCallback() {
            @Override
            public void onFailure(String msg) {
                onCheckFinished();
            }

            @Override
            public void onStart() {
                onCheckFinished();
            }

            @Override
            public void onFinish() {
                onCheckFinished();
            }
        });
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The reference is dropped even when the dialog was not showing, so the next show builds a
        // fresh dialog.
        progressDialog = null;
    }

    /**
     * Body of refreshDialogTask. When showing is not allowed it dismisses and clears the dialog;
     * otherwise it builds one if needed, without calling create() as showDialogIfAllowed does, and
     * shows it if not visible.
     */
    private void refreshDialog() {
        if (!shouldShowDialog()) {
            dismissDialog();
            return;
        }
        if (progressDialog == null) {
            progressDialog = new PayDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    private void scheduleShowDialog() {
        if (!isDialogEnabled()) {
            return;
        }
        // Removing both tasks first means a repeated call restarts the 500 ms delay instead of
        // queueing a second show.
        viewPager.removeCallbacks(showDialogTask);
        viewPager.removeCallbacks(refreshDialogTask);
        viewPager.postDelayed(showDialogTask, 500L);
    }

    public void checkForUpdate() {
        // The update prompt runs only when the static latest version number is strictly greater
        // than the current one.
        if (MyApplication.latestVersion > MyApplication.currentVersion) {
            app.checkUpdate(this);
        }
    }

    public void initSocialSdk() {
        PaySdk.initPlatforms(this, "YOUR_WECHAT_APP_ID", "YOUR_ALIPAY_APP_ID", "YOUR_QQ_APP_ID", MyApplication.sdkConfig, null);
    }

    public void initNavigation() {
        Resources res = getResources();

        tabModels = new ArrayList<>();
        // Tabs are added in pager order (tools, files, account), so index 1 is the files tab that
        // onResume selects.
        tabModels.add(new NavigationTabBar.Model.Builder(getResources().getDrawable(R.mipmap.tab_tools_normal), res.getColor(R.color.ntb_model_color))
                .selectedIcon(getResources().getDrawable(R.mipmap.tab_tools_selected))
                .title("工具")
                .build());

        tabModels.add(new NavigationTabBar.Model.Builder(res.getDrawable(R.mipmap.tab_files_normal), res.getColor(R.color.ntb_model_color))
                .selectedIcon(getResources().getDrawable(R.mipmap.tab_files_selected))
                .title("文件")
                .build());

        tabModels.add(new NavigationTabBar.Model.Builder(getResources().getDrawable(R.mipmap.tab_mine_normal), res.getColor(R.color.ntb_model_color))
                .selectedIcon(getResources().getDrawable(R.mipmap.tab_mine_selected))
                .title("我的")
                .build());

        tabBar.setModels(tabModels);

        mainFragment = MainFragment.newInstance();
        savedFragment = SavedBaseFragment.newInstance();
        moreFragment = MoreFragment.newInstance();
        fragments = new ArrayList<>();
        fragments.add(mainFragment);
        fragments.add(savedFragment);
        fragments.add(moreFragment);

        // A limit of size minus one, here 2, keeps all three fragments alive off screen, so
        // moreFragment keeps its view once it is created.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        // The adapter hands back the prebuilt instances, so the fragment fields above refer to the
        // pages the pager shows.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });

        tabBar.setModels(tabModels);
        // Attaches the pager and starts on tab 0, the tools page.
        tabBar.setViewPager(viewPager, 0);

        tabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Animate the tab models one after another
        tabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each badge shows i*100 ms after the outer 500 ms delay; with three models that
                // is 500, 600 and 700 ms after setup.
                for (int i = 0; i < tabBar.getModels().size(); i++) {
                    final NavigationTabBar.Model model = tabBar.getModels().get(i);
                    tabBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            model.showBadge();
                        }
                    }, i * 100);
                }
            }
        }, 500);
    }

    public void bindViews() {
        // Must run after setContentView and before initNavigation, which uses both views.
        viewPager = findViewById(R.id.vp_horizontal_ntb);
        tabBar = findViewById(R.id.ntb_horizontal);
    }

    /**
     * Reads the name and mime-type extras and does nothing when the name is blank or the pager is
     * unbound. The greedy regex takes the text after the last dot, so "Clip.MP4" gives "MP4",
     * which is checked as "mp4". Only a mime type of exactly "video" with savedFragment built
     * takes the video branch; any other value, or none, is treated as audio.
     */
    public void handleImportIntent(Intent intent) {
        String receiveFileName = intent.getStringExtra("receiveFileName");
        String mimetype = intent.getStringExtra("mimetype");
        String fileType = null;
        if (FileUtils.isNotBlank(receiveFileName) && viewPager != null) {
            fileType = RegexUtils.extractLastGroup(".*\\.(.*)", receiveFileName);
            if (savedFragment != null && FileUtils.isNotBlank(mimetype) && "video".equals(mimetype)) {
                if (FileUtils.isNotBlank(fileType) && MyApplication.videoExtensions.contains(fileType.toLowerCase())) {
                    MyApplication.showVideoTab = true;
                    ToastUtils.show(receiveFileName + "导入成功");
                } else {
                    ToastUtils.show(fileType + " " + "不支持此格式的视频文件处理！");
                }
            } else {
                // A name without a suffix is the several-files import ("多个文件").
                if (FileUtils.isBlank(fileType) || MyApplication.audioExtensions.contains(fileType.toLowerCase())) {
                    // These static flags make onResume switch to the files tab.
                    MyApplication.showAudioTab = true;
                    // The videos among several files went to the video folder, so its list reloads too.
                    if (FileUtils.isBlank(fileType)) MyApplication.showVideoTab = true;
                    ToastUtils.show(receiveFileName + "导入成功");
                } else {
                    ToastUtils.show(fileType + " " + "不支持此格式的音频文件处理！");
                }
            }
        }
    }

    /**
     * Public hook that refreshes the account page's user state once initNavigation has built the
     * fragment.
     */
    public void refreshMoreFragment() {
        if (moreFragment != null) {
            moreFragment.refreshUserState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();
        // The cloud SDK is initialised before the layout is set, and again on every onResume.
        app.initCloudSdk();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_main);

        // initApp is skipped when the application object reports it is already initialised;
        // onRestoreInstanceState repeats this guard.
        if (!app.initialized) {
            app.initApp();
        }
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        checkForUpdate();
        initSocialSdk();
        // The order matters: views are bound before initNavigation uses them, and the pager and
        // savedFragment exist before handleImportIntent checks them.
        bindViews();
        initNavigation();
        handleImportIntent(getIntent());
        loadAd();
        scheduleShowDialog();
    }

    @Override
    protected void onDestroy() {
        // Pending pager tasks are removed before the dismiss, so a queued refresh cannot show the
        // dialog again afterwards.
        cancelDialogTasks();
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super, so the default finish does not happen. The saved-files page
        // may handle it first, then an open search is closed; otherwise an exit confirmation
        // appears, and only its positive button finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (savedFragment!= null && savedFragment.handleBackPress()) {
                return false;
            }
            if (savedFragment != null && savedFragment.isSearching()) {
                savedFragment.closeSearch();
            } else {
                new ConfirmDialog(context, "退出", "您确定要退出软件吗？", "确定", "取消").setNegativeListener(new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onButtonClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                }).setPositiveListener(new ConfirmDialog.ButtonListener() {
                    @Override
                    public void onButtonClick(ConfirmDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent for this reused instance before
        // the import is handled.
        setIntent(intent);
        handleImportIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring state can follow process recreation, so the application is re-initialised if
        // needed before the login check.
        if (!app.initialized) {
            app.initApp();
        }
        loadAd();
    }

    // Instance state is deliberately not saved
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetches the application object if the field is null before it is used below.
        if (app == null) {
            app = MyApplication.getInstance();
        }
        app.initCloudSdk();
        app.initToast();
        // Any import or file-change flag moves to tab 1, the files page, with animation, but only
        // once the views and the saved page exist; the flags are not cleared here.
        if ((MyApplication.showAudioTab || MyApplication.showVideoTab || MyApplication.filesChanged) && savedFragment != null && tabBar != null && viewPager != null) {
            tabBar.setModelIndex(1, true);
        }

        // Every resume attempts the login check, and once a check has reported back, the guards in
        // loadAd keep starts at least five minutes apart.
        loadAd();
        
        MobclickAgent.onResume(this);
    }
}
