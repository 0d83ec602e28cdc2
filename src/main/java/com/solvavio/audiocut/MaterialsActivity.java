/*
 * Shows two online material libraries, sound effects and sound sections, as tabs over a ViewPager,
 * but only once storage write permission is granted. Without the permission, a dialog asks for it
 * first, and the tabs are built from the grant callback. Both pages are MaterialsSecondFragment
 * instances that share one HAEMaterialsManageFile. fragments and tabTitles are filled in the same
 * order, and FatherAdapter reads both by position.
 */
package com.solvavio.audiocut;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.huawei.hms.audioeditor.sdk.HAEMaterialsManageFile;
import com.solvavio.fragment.MaterialsSecondFragment;

import dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class MaterialsActivity extends AppCompatActivity {
    TabLayout tabLayout; //tab头部的
    ViewPager viewPager;
    ImageView backButton;
    FatherAdapter pagerAdapter;
    /**
     * Index i of this list belongs to index i of tabTitles.
     */
    List<Fragment> fragments = new ArrayList<>();
    List<String> tabTitles = new ArrayList<>();
    MessageDialog permissionDialog;
    /**
     * This is false until the first time onDenied() runs with all set. It then decides whether the next
     * such call goes to XXPermissions.startPermissionActivity or rewrites the dialog text.
     */
    boolean settingsOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materials);
        // Views and pages are built only when this check passes. Otherwise they are built later
        // from onGranted() in the permission dialog.
        if (!XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog();
        } else {
            initViews();
            initPager();
        }
    }

    public void initViews() {
        tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);
    }

    public void initPager() {
        backButton = findViewById(R.id.title_back_layout);
        // One manager instance is handed to both fragments, so they share it.
        HAEMaterialsManageFile manageFile = new HAEMaterialsManageFile();
        MaterialsSecondFragment soundEffectFragment = MaterialsSecondFragment.newInstance("sound_effect");
        MaterialsSecondFragment soundSectionFragment = MaterialsSecondFragment.newInstance("sound_section");
        soundEffectFragment.setMaterialsManager(manageFile);
        soundSectionFragment.setMaterialsManager(manageFile);
        fragments.add(soundEffectFragment);
        fragments.add(soundSectionFragment);
        tabTitles.add("在线音效库");
        tabTitles.add("在线音段库");
        // The pager keeps one page off screen on each side, which is tabTitles.size() - 1 = 1
        // here, so both pages stay alive while the user switches tabs.
        pagerAdapter = new FatherAdapter(getSupportFragmentManager());
        //设置适配器
        viewPager.setOffscreenPageLimit(tabTitles.size()-1);
        viewPager.setAdapter(pagerAdapter);
        //TabLayout 开始为viewPager提供联动服务
        tabLayout.setupWithViewPager(viewPager);
        //为tab添加自定义视图
        setupTabs();

        // The back button is only wired up here, so until the permission is granted and the pager
        // is built, it does nothing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // 选中 Tab 变化监听
    private void setupTabs() {
        // setupWithViewPager has already made one tab per page title, so indices match tabTitles.
        // A null tab is skipped.
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View customView = LayoutInflater.from(this)
                        .inflate(R.layout.item_tab, tabLayout, false);
                TextView tvText = customView.findViewById(R.id.tv_text);
                tvText.setText(tabTitles.get(i));
                tab.setCustomView(customView);
                // Only the initial style is set here. Later changes come from the listener below.
                updateTabStyle(tab, i == tabLayout.getSelectedTabPosition());
            }
        }
        // 监听 Tab 选中状态变化
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabStyle(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabStyle(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    // 更新 Tab 样式（选中/未选中）
    private void updateTabStyle(TabLayout.Tab tab, boolean isSelected) {
        // A tab without the custom view, or whose view lacks tv_text, is left unstyled.
        View customView = tab.getCustomView();
        if (customView == null) return;

        TextView tvText = customView.findViewById(R.id.tv_text);
        if (tvText == null) return;
        tvText.setSelected(isSelected);
        // Selected tabs use white text and the rest use text_normal.
        int textColor = isSelected ?
                getResources().getColor(R.color.white) :
                getResources().getColor(R.color.text_normal);
        tvText.setTextColor(textColor);
    }

    public void showPermissionDialog() {
        // The positive listener never dismisses the dialog. It stays open while the request runs,
        // and only onGranted() or the negative button close it.
        permissionDialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE)
                .setTitleText("授予存储权限")
                .setContentText("获取音频文件列表，需要开启存储权限！")
                .setConfirmText("授权")
                .setCancelText("取消")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        // The request result arrives in this callback, while the dialog stays on
                        // screen.
                        XXPermissions.with(MaterialsActivity.this)
                                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .request(new OnPermissionCallback() {
                                    @Override
                                    public void onDenied(List<String> permissions, boolean all) {
                                        // When all is false, nothing changes and the dialog keeps
                                        // its current text, so the user can press the button
                                        // again.
                                        if (all) {
                                            // On the first such call the same dialog is turned
                                            // into a prompt to go to settings. Only a later call
                                            // reaches XXPermissions.startPermissionActivity.
                                            if (settingsOpened) {
                                                XXPermissions.startPermissionActivity(MaterialsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            } else {
                                                permissionDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
                                                permissionDialog.setConfirmText("设置");
                                                permissionDialog.changeAlertType(MessageDialog.WARNING_TYPE);
                                                settingsOpened = true;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onGranted(List<String> permissions, boolean never) {
                                        // After a grant, the storage directories are set up before
                                        // the pages are built. initViews must run before
                                        // initPager, because initPager uses the tab layout and
                                        // pager that initViews finds.
                                        permissionDialog.dismiss();
                                        MyApplication app = MyApplication.getInstance();
                                        app.initStorageDirs();
                                        initViews();
                                        initPager();
                                    }
                                });
                    }
                })
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
        // The dialog cannot be dismissed by the back key or an outside tap, so the only ways out
        // are granting the permission or pressing cancel, which closes the activity.
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    /**
     * Returns the fragments built in initPager instead of creating new ones, with page titles from
     * tabTitles.
     */
    public class FatherAdapter extends FragmentPagerAdapter {
        public FatherAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }


}
