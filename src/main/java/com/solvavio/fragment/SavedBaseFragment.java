/*
 * Shows saved audio, video and image lists on three tab pages under one title bar that offers
 * sort, search and import tools. Views are inflated once and kept in rootView; without storage
 * write permission a permission card is shown, and initPager runs only after a grant. initPager
 * may first start a one-off move of old files on a worker thread, which calls initPager again when
 * it ends so the tabs get built. The sort choice lives in sortType and sortAscending, is stored in
 * the app prefs, and is read by the child pages through sortCallback. Search text goes to all
 * three pages as a filter, and imported files are copied into the audio folder before the audio
 * page reloads.
 */
package com.solvavio.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PopupToolsAdapter;
import com.solvavio.audiocut.HelpItemsActivity;
import com.solvavio.audiocut.ImportFileSearchActivity;
import com.solvavio.audiocut.MultipleFileManageActivity;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.ToolsPopupBean;
import com.solvavio.util.FileUtils;

import app.callback.PlayerControl;
import app.media.DocumentFileUtils;
import app.media.MediaFileUtils;
import app.media.RegexUtils;
import app.media.WindowDimmer;
import app.popup.ToolsPopupWindow;
import dialog.MessageDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SavedBaseFragment extends Fragment {
    /**
     * onActivityResult uses this code to send the picked URI to importFile.
     */
    private static final int REQUEST_CODE_PICK_AUDIO = 10;

    Context context;
    MyApplication app;

    //权限布局相关
    CardView permissionCard;
    Button permissionButton;
    boolean permissionRequested;

    //标题栏相关
    LinearLayout sortLayout;
    RelativeLayout titleLayout;
    LinearLayout searchLayout;
    ImageView sortAnchor;
    ImageView importIcon;
    ImageView searchIcon;
    ImageView backIcon;
    EditText searchEdit;
    ImageView clearIcon;

    //内容布局相关
    TabLayout tabLayout;
    ViewPager viewPager;
    View rootView;

    /**
     * The codes match the popup options in showSortPopup: 0 name, 1 duration, 2 file size, 3
     * recent. The children read these two fields through sortCallback, not as copies.
     */
    public int sortType = 2;
    public boolean sortAscending = true;

    SavedAudioFragment audioFragment;
    SavedVideoFragment videoFragment;
    SavedImageFragment imageFragment;

    //导入功能相关
    List<ToolsPopupBean> toolsItems;
    ToolsPopupWindow toolsPopup;

    MessageDialog loadingDialog;

    PopupWindow sortPopup;

    /**
     * loadSortSetting accepts these two labels as stored values, besides the "type:flag" strings
     * that selectSort writes. timeDescLabel is also the default when nothing is stored.
     */
    public static String timeDescLabel = "时间降序";
    public static String timeAscLabel = "时间升序";

    /**
     * Index 2 is the image page in the adapter's getItem. showSortPopup hides the duration option
     * while this page is shown.
     */
    private boolean isImageTabSelected() {
        return viewPager != null && viewPager.getCurrentItem() == 2;
    }

    /**
     * Moves the popup's anchor icon to the top-left corner, 12dp in from the left. It returns
     * without change if the inflated layout has no such icon. The cast expects the icon to sit
     * directly in a FrameLayout.
     */
    private void applyPopupLayout(View popupView) {
        ImageView anchorIcon = popupView.findViewById(R.id.share_more_icon);
        if (anchorIcon == null) {
            return;
        }
        FrameLayout.LayoutParams anchorParams = (FrameLayout.LayoutParams) anchorIcon.getLayoutParams();
        anchorParams.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
        anchorParams.leftMargin = dpToPx(12);
        anchorIcon.setLayoutParams(anchorParams);
    }

    public static SavedBaseFragment newInstance() {
        return new SavedBaseFragment();
    }

    /**
     * A stored "0:false" gives name sort, descending. timeAscLabel gives type 2 with sortAscending
     * false, and timeDescLabel or an empty value gives type 2 ascending. A string that does not
     * split into exactly two parts, such as "abc" or "1:2:3", leaves both fields unchanged. A
     * non-numeric type such as "x:true" falls back to 2 ascending.
     */
    private void loadSortSetting() {
        String saved = app.getPrefs().getString(MyApplication.savedSortTypeKey, timeDescLabel);
        if (timeAscLabel.equals(saved)) {
            sortType = 2;
            sortAscending = false;
            return;
        }
        if (timeDescLabel.equals(saved) || FileUtils.isEmpty(saved)) {
            sortType = 2;
            sortAscending = true;
            return;
        }
        String[] parts = saved.split(":");
        if (parts.length == 2) {
            try {
                sortType = Integer.parseInt(parts[0]);
                sortAscending = Boolean.parseBoolean(parts[1]);
            } catch (Exception e) {
                sortType = 2;
                sortAscending = true;
            }
        }
    }

    /**
     * Tapping the active option flips its direction. A new option starts ascending, except recent
     * (3), which starts descending. Example: from 2 ascending, tapping size gives 2 descending,
     * then name gives 0 ascending, then recent gives 3 descending and stores "3:false".
     */
    private void selectSort(int targetType) {
        if (sortType == targetType) {
            sortAscending = !sortAscending;
        } else {
            sortType = targetType;
            sortAscending = targetType != 3;
        }
        SharedPreferences.Editor editor = app.getPrefs().edit();
        editor.putString(MyApplication.savedSortTypeKey, sortType + ":" + sortAscending);
        // commit writes synchronously, so the stored value is final before the children resort in
        // refreshTabs.
        editor.commit();
        refreshTabs();
    }

    private void showSortPopup() {
        if (sortAnchor == null || getActivity() == null) {
            return;
        }
        // A tap on the sort button while the popup is open closes it instead of stacking a second
        // one.
        if (sortPopup != null && sortPopup.isShowing()) {
            dismissSortPopup();
            return;
        }
        View popupView = LayoutInflater.from(context).inflate(R.layout.share_more_popup, null);
        applyPopupLayout(popupView);
        LinearLayout recentItem = popupView.findViewById(R.id.share_more_recent);
        LinearLayout nameItem = popupView.findViewById(R.id.share_more_name);
        LinearLayout durationItem = popupView.findViewById(R.id.share_more_duration);
        LinearLayout fileSizeItem = popupView.findViewById(R.id.share_more_file_size);
        TextView recentText = popupView.findViewById(R.id.share_more_recent_txt);
        TextView nameText = popupView.findViewById(R.id.share_more_name_txt);
        TextView durationText = popupView.findViewById(R.id.share_more_duration_txt);
        TextView fileSizeText = popupView.findViewById(R.id.share_more_file_size_txt);
        ImageView recentIcon = popupView.findViewById(R.id.share_more_recent_icon);
        ImageView nameIcon = popupView.findViewById(R.id.share_more_name_icon);
        ImageView durationIcon = popupView.findViewById(R.id.share_more_duration_icon);
        ImageView fileSizeIcon = popupView.findViewById(R.id.share_more_file_size_icon);

        boolean showDurationOption = !isImageTabSelected();
        durationItem.setVisibility(showDurationOption ? View.VISIBLE : View.GONE);

        // The popup is rebuilt on each open, so this styling always reflects the current sortType
        // and direction.
        updateSortOption(recentItem, recentText, recentIcon, 3);
        updateSortOption(nameItem, nameText, nameIcon, 0);
        updateSortOption(durationItem, durationText, durationIcon, 1);
        updateSortOption(fileSizeItem, fileSizeText, fileSizeIcon, 2);

        recentItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSort(3);
            }
        });
        nameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSort(0);
            }
        });
        durationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSort(1);
            }
        });
        fileSizeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSort(2);
            }
        });

        int popupWidth = dpToPx(170);
        // A background drawable is set together with outside-touchable, so a tap outside closes
        // the popup. The fixed width is also used below to clamp its position.
        sortPopup = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setFocusable(true);
        sortPopup.setTouchable(true);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setBackgroundDrawable(new BitmapDrawable());
        // Runs however the popup closes, so the dimming applied before showAtLocation is always
        // undone. Clearing the field lets the next tap build a fresh popup.
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (getActivity() != null) {
                    WindowDimmer.restoreWindow(getActivity());
                }
                sortPopup = null;
            }
        });

        int[] location = new int[2];
        sortAnchor.getLocationOnScreen(location);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The popup starts 20dp left of the anchor's centre and is clamped to keep 8dp from both
        // screen edges. Example at density 2 on a 1080px screen: an anchor at x 900 and 48px wide
        // gives 900+24-40=884, but maxX is 1080-340-16=724, so x becomes 724. y puts the popup's
        // top at the anchor's bottom edge.
        int x = location[0] + sortAnchor.getWidth() / 2 - dpToPx(20);
        int minX = dpToPx(8);
        int maxX = screenWidth - popupWidth - dpToPx(8);
        x = Math.max(minX, Math.min(x, maxX));
        int y = location[1] + sortAnchor.getHeight();
        WindowDimmer.dimWindow(getActivity());
        sortPopup.showAtLocation(getActivity().getWindow().getDecorView(), android.view.Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Each child resorts by reading the current values through sortCallback. Children that don't
     * exist yet are skipped, and the popup is closed afterwards.
     */
    private void refreshTabs() {
        if (audioFragment != null) {
            audioFragment.reapplyListParams();
        }
        if (videoFragment != null) {
            videoFragment.resortVideos();
        }
        if (imageFragment != null) {
            imageFragment.resortImages();
        }
        dismissSortPopup();
    }

    /**
     * The selected option gets the theme colour. Only a selected, descending option shows the up
     * icon; every other option shows the down icon.
     */
    private void updateSortOption(LinearLayout item, TextView label, ImageView iconView, int optionType) {
        boolean selected = sortType == optionType;
        item.setBackgroundColor(getResources().getColor(R.color.popupWindowBackgroundL));

        label.setTextColor(getResources().getColor(selected ? R.color.theme_color : R.color.textColorPrimaryInverse));

        int iconResId;
        if (selected && !sortAscending) {
            iconResId = R.drawable.share_sort_up;
        } else {
            iconResId = R.drawable.share_sort_down;
        }
        iconView.setImageResource(iconResId);
        iconView.setColorFilter(getResources().getColor(selected ? R.color.theme_color : R.color.textColorPrimary));
    }

    /**
     * The picked file comes back in onActivityResult under REQUEST_CODE_PICK_AUDIO. If no app can
     * handle the chooser, a toast is shown instead of the activity failing to start.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");

        try {
            startActivityForResult(Intent.createChooser(intent, "选择音频"), REQUEST_CODE_PICK_AUDIO);
        } catch (ActivityNotFoundException ex) {
            ToastUtils.show("亲，木有文件管理器啊-_-!!");
        }
    }

    /**
     * The field is set to null even when the popup is not showing. dismiss also fires the
     * onDismiss listener, which restores the window dim.
     */
    private void dismissSortPopup() {
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        }
        sortPopup = null;
    }

    /**
     * Rounds to the nearest pixel. Example: 12dp at density 2.75 gives 33.0+0.5, which truncates
     * to 33.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * One listener serves the title-bar views and the permission button, and it dispatches on view
     * identity. initPager attaches the title-bar views, and onCreateView attaches the permission
     * button only when the permission is missing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == sortLayout) {
                showSortPopup();
            } else if (view == searchIcon) {
                // Search mode swaps the title bar for the search bar. isSearching and closeSearch
                // depend on this visibility.
                searchLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                showKeyboard(searchEdit);
            } else if (view == backIcon) {
                closeSearch();
            } else if (view == clearIcon) {
                clearIcon.setVisibility(View.GONE);
                // Setting empty text fires afterTextChanged with "", so the filters on all three
                // pages are reset.
                searchEdit.setText("");
            } else if (view == importIcon) {
                showToolsPopup(view);
            } else if (view == permissionButton) {
                XXPermissions.with(context)
                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            // Only a permanent denial is handled. The first one just sets
                            // permissionRequested, and a later one opens the system permission
                            // page for the fragment.
                            if (!never) {
                                return;
                            }
                            if (permissionRequested) {
                                XXPermissions.startPermissionActivity(SavedBaseFragment.this, Permission.WRITE_EXTERNAL_STORAGE);
                            } else {
                                permissionRequested = true;
                            }
                        }

                        @Override
                        public void onGranted(List<String> permissions, boolean allGranted) {
                            // The same three steps run in onActivityResult when a grant is found
                            // after returning there.
                            app.initStorageDirs();
                            initPager();
                            permissionCard.setVisibility(View.GONE);
                        }
                    });
            }
        }
    };

    /**
     * Each row holds an icon, a label and the key that toolsItemListener matches. The order here
     * is the position passed to onToolClick.
     */
    public void initTools() {
        toolsItems = new ArrayList<ToolsPopupBean>();
        Object[][] toolsData = new Object[][]{
                {R.drawable.ic_multiple_select, "批量管理", "MultipleManage"},
                {R.drawable.ic_import_file, "导入浏览", "ImportFile"},
                {R.drawable.ic_import_share, "导入分享 ", "ImportShared"},
                {R.drawable.ic_import_search, "导入搜索", "ImportSearch"}
        };
        for (Object[] data : toolsData) {
            toolsItems.add(new ToolsPopupBean((int) data[0], (String) data[1], (String) data[2]));
        }
    }

    /**
     * The move runs only once per process (migrationStarted), only on old storage, and only while
     * the stored flag is 0. In that case it shows a loading dialog that can't be cancelled and
     * returns without building tabs. migrateOldData calls this method again when it ends, and the
     * else branch then builds the pager.
     */
    public void initPager() {
        int moveOldDate = app.getPrefs().getInt(MyApplication.moveOldDateKey, 0);

        if (!MyApplication.migrationStarted && app.isLegacyStorage() && moveOldDate == 0) {
            MyApplication.migrationStarted = true;
            showLoadingDialog("旧数据迁移中..", false);
            migrateOldData();
        } else {
            String[] titles = new String[]{"音频", "视频", "图片"};
            // A limit of 2 keeps all three pages alive from any position, so refreshTabs and the
            // search filters reach each child.
            viewPager.setOffscreenPageLimit(2);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The import tool only applies to the audio page. INVISIBLE keeps its space in
                    // the title bar.
                    importIcon.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // The adapter hands out these same instances, so the fields stay valid targets for
            // filtering, resorting and reloading. Each child gets sortCallback so it can read the
            // current sort.
            audioFragment = SavedAudioFragment.newInstance();
            audioFragment.setListControl(sortCallback);
            videoFragment = SavedVideoFragment.newInstance();
            videoFragment.setListConfig(sortCallback);
            imageFragment = SavedImageFragment.newInstance();
            imageFragment.setSortOptions(sortCallback);

            viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public int getCount() {
                    return titles.length;
                }

                @Override
                public Fragment getItem(int position) {
                    // Any position outside 0 to 2 falls back to the audio page.
                    if (position == 0) return audioFragment;
                    else if (position == 1) return videoFragment;
                    else if (position == 2) return imageFragment;
                    else return audioFragment;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles[position];
                }
            });
            // The tabs take their labels from getPageTitle.
            tabLayout.setupWithViewPager(viewPager);

            importIcon.setOnClickListener(clickListener);
            sortLayout.setOnClickListener(clickListener);
            searchIcon.setOnClickListener(clickListener);
            backIcon.setOnClickListener(clickListener);
            clearIcon.setOnClickListener(clickListener);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (audioFragment != null) {
                        audioFragment.applyFilter(editable.toString());
                    }
                    if (videoFragment != null) {
                        videoFragment.applyFilter(editable.toString());
                    }
                    if (imageFragment != null) {
                        imageFragment.filterImages(editable.toString());
                    }
                }
            });
        }
    }

    /**
     * Search mode is defined only by the search bar's visibility, which is false before
     * onCreateView has run.
     */
    public boolean isSearching() {
        return searchLayout != null && searchLayout.getVisibility() == View.VISIBLE;
    }

    PopupToolsAdapter.ToolClickListener toolsItemListener = new PopupToolsAdapter.ToolClickListener() {
        @Override
        public void onToolClick(View view, int position) {
            // The popup is closed before any action, so it is not left open behind a new activity.
            toolsPopup.dismiss();
            String value = toolsItems.get(position).getValue();
            if ("MultipleManage".equals(value)) {
                Intent indent = new Intent(context, MultipleFileManageActivity.class);
                // Hands the audio page's current list to the batch screen as a Serializable extra.
                indent.putExtra("savedInfoBeanList", (Serializable) audioFragment.audioList);
                startActivity(indent);
            } else if ("ImportFile".equals(value)) {
                openFilePicker();
            } else if ("ImportSearch".equals(value)) {
                Intent intent = new Intent(context, ImportFileSearchActivity.class);
                // 10086 is the code that onActivityResult uses to import the file this screen
                // returns.
                startActivityForResult(intent, 10086);
            } else if ("ImportShared".equals(value)) {
                Intent intent = new Intent(context, HelpItemsActivity.class);
                intent.putExtra("url", "http://docs.example/audiocut/myhtml.jsp?id=98");
                startActivity(intent);
            }
        }
    };

    /**
     * PlayerControl acts here as a read channel for the children. getPosition returns sortType and
     * isPlayable returns sortAscending. Both are read at call time, so a child always sees the
     * latest choice.
     */
    PlayerControl sortCallback = new PlayerControl() {
        @Override
        public void seekTo(int msec) {
            // The int goes straight to setVisibility, so a child can pass View.VISIBLE or
            // View.GONE to toggle the clear icon.
            SavedBaseFragment.this.clearIcon.setVisibility(msec);
        }

        @Override
        public int getPosition() {
            return SavedBaseFragment.this.sortType;
        }

        @Override
        public boolean isPlayable() {
            return SavedBaseFragment.this.sortAscending;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity. It is used later by dialogs, permission checks, the
        // keyboard calls and file imports.
        context = getActivity();
        app = MyApplication.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up and set up only on the first call. Later calls return the cached
        // rootView with its pager and listeners intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_audio_video, container, false);

            //权限布局
            permissionCard = rootView.findViewById(R.id.permission_card);
            permissionButton = rootView.findViewById(R.id.permission_button);

            //标题
            sortLayout = rootView.findViewById(R.id.sort_layout);
            titleLayout = rootView.findViewById(R.id.title_layout);
            searchLayout = rootView.findViewById(R.id.search_layout);
            sortAnchor = rootView.findViewById(R.id.sort_iv);
            importIcon = rootView.findViewById(R.id.add_iv);
            searchIcon = rootView.findViewById(R.id.search_iv);
            backIcon = rootView.findViewById(R.id.back_iv);
            searchEdit = rootView.findViewById(R.id.search_edit);
            clearIcon = rootView.findViewById(R.id.clear_iv);

            //内容
            tabLayout = rootView.findViewById(R.id.tabs_layout);
            viewPager = rootView.findViewById(R.id.view_pager);

            // Both run before initPager, so the tools list exists and the children read the stored
            // sort from the start.
            initTools();
            loadSortSetting();

            if (!XXPermissions.isGranted(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                permissionCard.setVisibility(View.VISIBLE);
                permissionButton.setOnClickListener(clickListener);
            } else {
                initPager();
            }
        }

        //如果有父亲，先移除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // Adding a view that already has a parent throws, so the cached view is first detached
        // from its old container.
        if (parent != null) {
            try {
                parent.removeView(rootView);
            } catch (Exception ex) {
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the popup fires its dismiss listener, which removes the dimming while the
        // activity is still present.
        dismissSortPopup();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Navigation requests set elsewhere through the static flags are applied each time the
        // fragment resumes.
        applyPendingNavigation();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void importFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile() && file.canRead()) {
                String fileName = RegexUtils.extractLastGroup(".*/(.*)", path);
                FileUtils.copyFile(path, FileUtils.resolveFilePath(MyApplication.audioDir, fileName));
                if (path.contains(context.getExternalCacheDir().getAbsolutePath())) {
                    //删除缓存的文件
                    FileUtils.deleteRecursively(path);
                }
                //刷新音频分页
                audioFragment.reloadAudioFiles();
                ToastUtils.show(fileName + ",导入完成！");
            }
        } else {
            showErrorDialog("导入失败", "选择文件时，请使用系统自带的文件管理工具，不要选择其它选项。");
        }
    }

    /**
     * The static show*Tab flags are one-shot requests. Each is cleared once handled. Video is
     * handled first; audio after it in the same resume (a share of several files sets both, and its
     * audio page is shown last); image only when audio was not set.
     */
    public void applyPendingNavigation() {
        if (MyApplication.showVideoTab) {
            if (viewPager != null) {
                viewPager.setCurrentItem(1, true);
            }
            // Cleared whether or not the pager exists yet, so the same request is not applied
            // again on a later resume.
            MyApplication.showVideoTab = false;
            if (videoFragment != null) {
                videoFragment.reloadVideos();
            }
        }
        if (MyApplication.showAudioTab) {
            if (viewPager != null) {
                // Unlike the video jump, this one is not animated, and it can follow the video
                // jump in the same call.
                viewPager.setCurrentItem(0, false);
            }
            MyApplication.showAudioTab = false;
            if (audioFragment != null) {
                audioFragment.reloadAudioFiles();
            }
        } else if (MyApplication.showImageTab) {
            if (viewPager != null) {
                viewPager.setCurrentItem(2, false);
            }
            MyApplication.showImageTab = false;
            if (imageFragment != null) {
                imageFragment.reloadImages();
            }
        }
    }

    /**
     * Ignored when no loading dialog is showing. migrateOldData posts file names here from its
     * worker thread.
     */
    public void updateLoadingMessage(String message) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setContentText(message);
        }
    }

    /**
     * Moves files from the legacy external folders into the current audio and video dirs on a
     * worker thread. Each file is copied before its source is deleted, and progress names are
     * posted to the loading dialog on the UI thread. A file that can't be copied, or a subfolder,
     * stays where it is, and so does its folder.
     */
    public void migrateOldData() {
        // Kept here, as the fragment may leave its activity while the files move.
        final Activity activity = getActivity();
        new Thread() {
            public void run() {
                super.run();
                try {
                    String audioPath;
                    String videoPath;
                    // When external storage is not mounted, the folder names are used as relative
                    // paths.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        audioPath = Environment.getExternalStorageDirectory() + "/" + MyApplication.audioDir;
                        videoPath = Environment.getExternalStorageDirectory() + "/" + MyApplication.videoDir;
                    } else {
                        audioPath = MyApplication.audioDir;
                        videoPath = MyApplication.videoDir;
                    }

                    File audioDirectory = new File(audioPath);
                    // listFiles returns null when the path is not a readable directory, and such a
                    // folder is skipped entirely.
                    if (audioDirectory.exists() && audioDirectory.listFiles() != null) {
                        File[] audioFiles = audioDirectory.listFiles();
                        if (audioFiles != null && audioFiles.length > 0) {
                            for (final File audioFile : audioFiles) {
                                // The name is posted before the copy starts, so the dialog names
                                // the file in progress. Dialog updates must run on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateLoadingMessage(audioFile.getName());
                                    }
                                });
                                String newPath = FileUtils.resolveFilePath(MyApplication.audioDir, audioFile.getName());
                                boolean copied = FileUtils.copyFile(audioFile.getPath(), newPath);
                                File targetFile = new File(newPath);
                                // The source's time is copied only when it is known (lastModified
                                // returns 0 when it is not). This keeps time-based sorting in the
                                // original order after the move.
                                if (targetFile.exists() && audioFile.exists()) {
                                    long originLastModified = audioFile.lastModified();
                                    if (originLastModified > 0) {
                                        targetFile.setLastModified(originLastModified);
                                    }
                                }
                                // The source is deleted only after a reported successful copy, so
                                // a failed copy leaves the original in place.
                                if (copied) {
                                    FileUtils.deleteFile(audioFile.getPath());
                                }
                            }
                        }
                        //清空目录
                        // delete() takes the folder only when nothing was left in it.
                        audioDirectory.delete();
                        // Both the old folder and the new audio folder are passed to the media
                        // scanner after the move.
                        MediaScannerConnection.scanFile(context, new String[]{audioPath}, null, null);
                        MediaScannerConnection.scanFile(context, new String[]{FileUtils.resolveDirPath(MyApplication.audioDir)}, null, null);
                    }

                    // Same steps as the audio block, for the old video folder and videoDir.
                    File videoDirectory = new File(videoPath);
                    if (videoDirectory.exists() && videoDirectory.listFiles() != null) {
                        File[] videoFiles = videoDirectory.listFiles();
                        if (videoFiles != null && videoFiles.length > 0) {
                            for (final File videoFile : videoFiles) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateLoadingMessage(videoFile.getName());
                                    }
                                });
                                String newPath = FileUtils.resolveFilePath(MyApplication.videoDir, videoFile.getName());
                                boolean copied = FileUtils.copyFile(videoFile.getPath(), newPath);
                                File targetFile = new File(newPath);
                                if (targetFile.exists() && videoFile.exists()) {
                                    long originLastModified = videoFile.lastModified();
                                    if (originLastModified > 0) {
                                        targetFile.setLastModified(originLastModified);
                                    }
                                }
                                if (copied) {
                                    FileUtils.deleteFile(videoFile.getPath());
                                }
                            }
                        }
                        //清空目录
                        // delete() takes the folder only when nothing was left in it.
                        videoDirectory.delete();
                        MediaScannerConnection.scanFile(context, new String[]{videoPath}, null, null);
                        MediaScannerConnection.scanFile(context, new String[]{FileUtils.resolveDirPath(MyApplication.videoDir)}, null, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // This runs after success or failure alike. It closes the dialog and calls
                    // initPager again, which now builds the tabs because migrationStarted is
                    // already true. A fragment that has left its activity builds nothing; its new
                    // instance builds the tabs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isAdded guards against showing a dialog or building tabs for a
                            // fragment that is no longer attached.
                            if (isAdded()) {
                                dismissLoadingDialog();
                                initPager();
                            }
                        }
                    });
                }
            }
        }.start();

        //写入标志
        SharedPreferences.Editor edit = app.getPrefs().edit();
        // The flag is written just after the thread starts, not when it ends. initPager on a later
        // launch skips the move even if this run was cut short.
        edit.putInt(MyApplication.moveOldDateKey, 1);
        edit.commit();
    }

    public void showErrorDialog(String title, String message) {
        // The dialog closes on its confirm button, or on a touch outside it through
        // setCanceledOnTouchOutside.
        Dialog dialog = new MessageDialog(context, MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(message).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showKeyboard(EditText editText) {
        // The input method shows for the focused view, so focus is requested first. SHOW_IMPLICIT
        // makes this a soft request.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showLoadingDialog(String message, boolean isCancelable) {
        // Any dialog still showing is closed first, so only one loading dialog exists at a time.
        // The new one is kept in loadingDialog for later updates.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(context, MessageDialog.PROGRESS_TYPE).setTitleText(message);
        loadingDialog.show();
        loadingDialog.setCancelable(isCancelable);
    }

    public void showToolsPopup(View v) {
        // A new popup is built on every tap. Its outside-click listener only closes it, and item
        // taps go to toolsItemListener.
        toolsPopup = new ToolsPopupWindow(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolsPopup.dismiss();
            }
        }, toolsItemListener, toolsItems);
        toolsPopup.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, and super is always called after them.
        if (resultCode == Activity.RESULT_OK) {
            // For request 1025 the grant is checked again. If storage write is now granted, the
            // same steps as onGranted run.
            if (requestCode == 1025) {
                //由于一个权限所以，需要判断是否已经授权
                if (XXPermissions.isGranted(context, Permission.WRITE_EXTERNAL_STORAGE)) {
                    app.initStorageDirs();
                    permissionCard.setVisibility(View.GONE);
                    initPager();
                }
            } else if (requestCode == 10086) {
                AudioInfoBean audioInfoBean = (AudioInfoBean) data.getSerializableExtra("AudioInfoBean");
                // The search screen returns an AudioInfoBean extra, and its path is imported like
                // a picked file.
                importFile(audioInfoBean.getPath());
            } else if (requestCode == REQUEST_CODE_PICK_AUDIO && data != null) {
                android.net.Uri uri = data.getData();
                try {
                    // If the URI can't be turned into a path, the raw URI path is used. When that
                    // path contains the checked folder marker, the marker literal's length is cut
                    // from its start and the rest is resolved under the external storage root. If
                    // no file is found there, path becomes null, which importFile reports as an
                    // error.
                    String path = DocumentFileUtils.getPathFromUri(context, uri);
                    if (path == null || "".equals(path)) {
                        path = uri.getPath().toString();
                        if (path.contains("QQBrowser")) {
                            File sd = Environment.getExternalStorageDirectory();
                            File temp = new File(sd, path.substring("/QQBrowser".length(), path.length()));
                            if (temp.exists()) {
                                path = temp.toString();
                            } else {
                                path = null;
                            }
                        }
                    }
                    importFile(path);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showErrorDialog("导入失败", "选择文件时，请使用系统自带的文件管理工具，不要选择其它选项。");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is passed to the page now showing, which returns whether it used the press. The return
     * is false when the pager has not been built.
     */
    public boolean handleBackPress() {
        if (viewPager == null) {
            return false;
        }
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == 0 && audioFragment != null) {
            return audioFragment.handleBack();
        }
        if (currentItem == 1 && videoFragment != null) {
            return videoFragment.handleBackPressed();
        }
        if (currentItem == 2 && imageFragment != null) {
            return imageFragment.handleBackPress();
        }
        return false;
    }

    public void closeSearch() {
        // Does nothing before onCreateView has looked up the views. Clearing the text also resets
        // the filters on every page through afterTextChanged.
        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            clearIcon.setVisibility(View.GONE);
            searchEdit.setText("");
            searchEdit.clearFocus();
            hideKeyboard();
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView does not create the decor view, so the keyboard is hidden only when a
        // window already exists.
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
