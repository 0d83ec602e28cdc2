/*
 * Lists the image files in the app's image directory, shows them in a RecyclerView and lets the
 * user view, share, rename, delete or open each one, singly or through a multi-select delete bar.
 * A background thread builds the list and posts it to the main-thread handler, which fills the
 * shared imageList, binds or refreshes the adapter and copies the result into allImages. The cache
 * allImages is what title searches read, while imageList is what the adapter shows. When a plain
 * file delete or rename fails, the code falls back to a document tree that needs a persisted
 * permission granted through the system picker. setSortOptions must be called before the view is
 * created, since loading and sorting read their mode and direction from sortOptions.
 */
package com.solvavio.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PopupToolsAdapter;
import com.solvavio.adapter.SavedImageInfoAdapter;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.audiocut.SelectVideoActivity;
import com.solvavio.audiocut.VideoToGifActivity;
import com.solvavio.bean.ImageInfoBean;
import com.solvavio.bean.ToolsPopupBean;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import app.callback.PlayerControl;
import app.media.DocumentFileUtils;
import app.media.RegexUtils;
import app.popup.DualToolsPopupWindow;

import dialog.ImageDetailDialog;
import pay.InputDialog;

import dialog.MessageDialog;

/**
 * Screen fragment holding the saved-image list; the view tree is inflated once and reused across
 * onCreateView calls.
 */
public class SavedImageFragment extends Fragment {

    /**
     * Creates the fragment with no arguments; sortOptions still has to be supplied through
     * setSortOptions before the view is created.
     */
    public static SavedImageFragment newInstance() {
        return new SavedImageFragment();
    }

    /**
     * Set in onCreate from the host activity and used for dialogs, adapters, intents and the
     * content resolver.
     */
    Context context;
    View rootView;
    RecyclerView recyclerView;

    LinearLayout emptyLayout;
    TextView toGifText; // 转换为gif的点击词

    /**
     * Index into imageList of the row whose tool popup was opened; the popup actions read the
     * image at this index, and it is reset to 0 after reloads, filters, sorts and deletes.
     */
    public int selectedIndex = 0; // 选中的item

    /**
     * Created once by the first load and afterwards cleared and refilled in place, so the adapter
     * that was given this list sees each new content.
     */
    List<ImageInfoBean> imageList; // 当前显示的图片集合
    /**
     * Holds the same ImageInfoBean objects as imageList after a load, so renames made through
     * imageList items also show up in searches; deletes remove entries by path.
     */
    List<ImageInfoBean> allImages; // 缓存全部图片
    SavedImageInfoAdapter adapter; // 内容列表adapter
    /**
     * Supplies the sort mode through getPosition and the direction flag through isPlayable for
     * loadImages, reloadImages and resortImages.
     */
    PlayerControl sortOptions; // 排序控制器

    // 加载状态和多选删除栏
    LinearLayout loadingLayout; // 加载启动画面
    LinearLayout selectionBar; // 多选删除栏
    TextView selectedCountText; // 已选择总数
    TextView cancelText; // 取消
    TextView deleteText; // 删除

    /**
     * Recreated on every showPopup call and dismissed by both its close listener and
     * popupListener.
     */
    DualToolsPopupWindow popupWindow;
    /**
     * Built by initPopupTools; the position reported by popupListener indexes into this list.
     */
    List<ToolsPopupBean> popupTools;

    /**
     * Uses the no-argument constructor, so it runs on the looper of the thread that creates the
     * fragment; loadImages relies on this to move results off its worker thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 is sent by loadImages once the list is ready, after any Runnable
                // posted before it has already run.
                case 1:
                    // With no images, only the empty layout is shown and the method returns before
                    // touching the adapter or the cache.
                    if (imageList.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        return;
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    // The first non-empty load creates the adapter over imageList and attaches the
                    // layout manager and click listener; later loads only refresh it and leave
                    // selection mode.
                    if (adapter == null) {
                        adapter = new SavedImageInfoAdapter(context, imageList);
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(adapter);
                        adapter.setOnItemClickListener(itemListener);
                    } else {
                        adapter.setItems(imageList);
                        exitSelection();
                        adapter.notifyDataSetChanged();
                    }
                    // 重新初始化所有图片缓存
                    if (allImages != null) {
                        allImages.clear();
                    } else {
                        allImages = new ArrayList<>();
                    }
                    // The cache is rebuilt from the freshly shown list, so searches run over
                    // everything the last load found rather than over a filtered subset.
                    allImages.addAll(imageList);
                    break;
            }

        }
    };

    /**
     * Routes row clicks by the id of the clicked child view: thumbnail or content opens a detail
     * dialog, left shares, middle renames, right opens the tool popup.
     */
    SavedImageInfoAdapter.ImageItemListener itemListener = new SavedImageInfoAdapter.ImageItemListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Positions can be stale after the list shrinks, so out-of-range positions are
            // ignored.
            if (position < 0 || position >= imageList.size()) return;
            // While selection mode is on, every click toggles the row instead of running its
            // action.
            if (adapter != null && adapter.isSelectMode()) {
                selectItem(position);
                return;
            }

            ImageInfoBean item = imageList.get(position);
            if (view.getId() == R.id.thumbnail || view.getId() == R.id.content_layout) {
                ImageDetailDialog dialog = new ImageDetailDialog(context, item.getPath());
                dialog.show();
            } else if (view.getId() == R.id.left_layout) {
                File file = new File(item.getPath());
                Intent shareIntent = new Intent();
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setAction(Intent.ACTION_SEND);
                Uri contentUri = null;
                //android 7.0兼容
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 给目标应用一个临时授权
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                } else {
                    contentUri = Uri.fromFile(file);
                }
                // The share and open intents both declare image/gif whatever the file's real
                // extension is.
                shareIntent.setType("image/gif");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享图片 ");
                shareIntent.putExtra(Intent.EXTRA_TITLE, "分享图片");
                startActivity(Intent.createChooser(shareIntent, "分享图片"));
            } else if (view.getId() == R.id.middle_layout) {
                // Prefills the rename dialog with the current name without its extension; the
                // extension is kept and reattached to the new name.
                InputDialog inputDialog = new InputDialog(context, "修改名称", item.getDisplayNameNoSuffix());
                inputDialog.setNegativeListener(new InputDialog.ButtonClickListener() {
                    @Override
                    public void onClick(InputDialog dialog) {
                        dialog.dismiss();
                    }
                }).setPositiveListener(new InputDialog.ButtonClickListener() {
                    @Override
                    public void onClick(InputDialog dialog) {
                        String inputText = dialog.getInputText();
                        String path = item.getPath();
                        // The new path is built by swapping the full file name inside the path,
                        // e.g. "/dir/cat.gif" with input "dog" becomes "/dir/dog.gif";
                        // String.replace swaps every occurrence of "cat.gif" in the path.
                        String targetPath = path.replace(item.getDisplayNameNoSuffix() + "." + item.getSuffix(), inputText + "." + item.getSuffix());
                        // Validation order is empty input, then forbidden characters (dot,
                        // slashes, colon, star, question mark, quote, angle brackets, pipe), then
                        // an existing file at the target; each failure shows a toast and keeps the
                        // dialog open.
                        if (FileUtils.isEmpty(inputText)) {
                            ToastUtils.show("请输入需要修改的名称");
                            return;
                        } else if (RegexUtils.containsPattern("[\\\\.\\\\/:\\*\\?\\\"<>\\|]", inputText)) {
                            ToastUtils.show("不能包含特殊字符，如. s / \\\\ \\\" : | * ? < >");
                            return;
                        } else if (FileUtils.fileExists(targetPath)) {
                            ToastUtils.show("不能重复，文件名已存在！");
                            return;
                        }
                        // The boolean holds the rename result despite its name, and is reused by
                        // the document-tree fallback below.
                        boolean isDeleted = FileUtils.renameFile(path, targetPath);
                        // 无法访问时采取走系统文件
                        if (!isDeleted) {
                            // The images' tree, as the delete asks for it.
                            Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FAudioCut");
                            //检查是否已授权过目录
                            if (!hasUriPermission(uri)) {
                                // 首次请求授权
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                // 设置初始目录为Pictures
                                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                        Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2FAudioCut"));
                                // Without a persisted grant the picker is opened and the result
                                // stays false, so the failure toast appears and the user has to
                                // confirm again after granting.
                                startActivityForResult(intent, 1); // 请求码 1
                            } else {
                                // The document is addressed by a path relative to the granted
                                // tree, the "image" subfolder plus the current name and extension.
                                String displayName = "image/" + item.getDisplayNameNoSuffix() + "." + item.getSuffix();

                                // 已授权，执行重命名
                                isDeleted = DocumentFileUtils.renameDocument(context, uri, displayName, inputText + "." + item.getSuffix());
                            }
                        }
                        // On success the new path is media-scanned and the shared item is updated
                        // in place, so both imageList and allImages show the new name.
                        if (isDeleted) {
                            MediaScannerConnection.scanFile(context, new String[]{targetPath}, null, null);
                            dialog.dismiss();
                            item.setTitle(inputText);
                            item.setPath(targetPath);
                            item.setDisplayName(inputText + "." + item.getSuffix());
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.show("文件不存在或无法访问");
                        }
                    }
                }).show();
            } else if (view.getId() == R.id.right_layout) {
                // Remembers the row so popupListener knows which image the chosen tool acts on.
                selectedIndex = position;
                showPopup(view);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            // A long press enters selection mode with the pressed row as the first selected item.
            if (position < 0 || position >= imageList.size()) return;
            startSelection(position);
        }
    };

    /**
     * Returns at once if the view has not been created yet, because loadingLayout is only set in
     * onCreateView.
     */
    public void loadImages(final int sortType, final boolean ascend) {
        if (loadingLayout == null) return;
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<ImageInfoBean> list = new ArrayList<>();
                // Scans only the top level of the image directory; subfolders are skipped because
                // the filter accepts plain files only.
                File root = new File(FileUtils.resolveFilePath(FileUtils.rootDir, MyApplication.imageDir));
                if (root.exists() && root.isDirectory()) {
                    // Accepts non-hidden files whose name contains a dot and whose text after the
                    // last dot is in MyApplication.imageExtensions, e.g. "a.b.gif" gives "gif".
                    File[] videoFiles = root.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            String filename = pathname.getName();
                            if (!pathname.isHidden() && pathname.isFile()
                                    && filename.contains(".")) {
                                // 获取文件扩展名
                                String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", pathname.getName());
                                // 是对应需要筛选的类型就返回true
                                if (MyApplication.imageExtensions.contains(suffix))
                                    return true;
                            }
                            return false;
                        }
                    });
                    // With no matching files the empty list is assigned directly and message 1
                    // makes the handler show the empty layout.
                    if (videoFiles == null || videoFiles.length == 0) {
                        imageList = list;
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    ImageInfoBean item;
                    for (File file : videoFiles) {
                        item = new ImageInfoBean();

                        String displayName = file.getName();
                        item.setPath(file.getAbsolutePath());
                        item.setAddDate(file.lastModified());
                        // The title is the file name with ".suffix" removed; a name without a
                        // suffix keeps the whole name as its title.
                        String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", file.getName());
                        item.setDisplayName(file.getName());
                        if (FileUtils.isNotEmpty(suffix)) {
                            item.setTitle(displayName.replace("." + suffix, ""));
                            item.setSuffix(suffix);
                        } else {
                            item.setTitle(displayName);
                        }

                        // Decoding the whole bitmap only serves to read its width and height; an
                        // undecodable file keeps its default size values and is still listed.
                        Bitmap videoBitmap;
                        try {
                            videoBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            if (videoBitmap != null) {
                                // 获取图片的宽高
                                item.setWidth(videoBitmap.getWidth());
                                item.setHeight(videoBitmap.getHeight());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        item.setSize(file.length());
                        list.add(item);
                    }

                    // Sorting is done here on the worker thread, before the list reaches the UI.
                    if (list.size() > 0) {
                        sortImages(list, sortType, ascend);
                    }
                }

                // The list the adapter holds is refilled on the main thread, where it is read.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageList == null) {
                            imageList = list;
                        } else {
                            imageList.clear();
                            imageList.addAll(list);
                            selectedIndex = 0;
                        }
                    }
                });
                // Sent after the Runnable is posted to the same handler, so the message is
                // processed after imageList has been refilled.
                handler.sendEmptyMessage(1);
            }

        }.start();

    }

    /**
     * Reloads using the sort mode and direction currently held by sortOptions.
     */
    public void reloadImages() {
        this.loadImages(sortOptions.getPosition(), sortOptions.isPlayable());
    }

    public List<ImageInfoBean> searchByTitle(String text) {
        List<ImageInfoBean> result = new ArrayList<>();
        // Searches the full cache, not the currently shown list, so repeated filters do not narrow
        // each other; allImages must already exist.
        for (ImageInfoBean item : allImages) {
            String title = item.getTitle();
            // 搜索文本按字面匹配
            String regex = ".*(" + Pattern.quote(String.valueOf(text)) + ").*";
            // Pattern.quote makes the search text match literally, so input such as "a.b" matches
            // only that exact text inside the title.
            if (RegexUtils.containsPattern(regex, title)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Does nothing before the first load has created both imageList and the adapter; text must not
     * be null because its length is read.
     */
    public void filterImages(String text) {
        if (imageList == null) return;
        if (adapter == null) return;
        exitSelection();
        imageList.clear();
        // A non-empty query replaces the list with matching cache entries; an empty one restores
        // the whole cache, each case moving sortOptions to its own position.
        if (text.length() > 0) {
            imageList.addAll(searchByTitle(text));
            sortOptions.seekTo(0);
        } else {
            sortOptions.seekTo(8);
            imageList.addAll(allImages);
        }
        selectedIndex = 0;
        if (imageList.size() == 0)
            emptyLayout.setVisibility(View.VISIBLE);
        else emptyLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();

    }

    /**
     * Must be called before onCreateView, since initContent returns without loading when
     * sortOptions is null.
     */
    public void setSortOptions(PlayerControl sortOptions) {
        this.sortOptions = sortOptions;
    }

    /**
     * Shows the tool popup for the row chosen in onItemClick, anchored at the bottom centre of the
     * window that holds the clicked view.
     */
    public void showPopup(View view) {
        popupWindow = new DualToolsPopupWindow(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        }, popupListener, popupTools, null, null);

        // 显示弹窗（相对于某个锚点视图）
        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Handles the popup tools; the action string comes from the value set in initPopupTools and
     * the target is imageList at selectedIndex.
     */
    PopupToolsAdapter.ToolClickListener popupListener = new PopupToolsAdapter.ToolClickListener() {
        @Override
        public void onToolClick(View view, int position) {
            popupWindow.dismiss();
            String action = popupTools.get(position).getValue();
            // 当前选中的图片
            ImageInfoBean imageInfo = imageList.get(selectedIndex);
            // Delete asks for confirmation, then tries a plain file delete and falls back to the
            // document tree when that fails.
            if ("Delete".equals(action)) {
                MessageDialog messageDialog = new MessageDialog(context, MessageDialog.WARNING_TYPE)
                        .setTitleText("确定吗?")
                        .setContentText("删除此文件!")
                        .setConfirmText("确定")
                        .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                String path = imageInfo.getPath();
                                boolean isDeleted = FileUtils.deleteFile(path);
                                dialog.dismiss();
                                // 无法访问时采取走系统文件
                                if (!isDeleted) {
                                    Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FAudioCut");
                                    //检查是否已授权过目录
                                    if (!hasUriPermission(uri)) {
                                        // 首次请求授权
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        // 设置初始目录为Pictures
                                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                                Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2FAudioCut"));
                                        // Starting the grant request leaves the delete result
                                        // false, so the failure toast shows and the user must
                                        // retry after granting.
                                        startActivityForResult(intent, 1); // 请求码 1
                                    } else {
                                        ToastUtils.show("正在删除");
                                        String displayName = "image/" + imageInfo.getDisplayNameNoSuffix() + "." + imageInfo.getSuffix();
                                        // 已授权，执行删除
                                        isDeleted = DocumentFileUtils.deleteDocument(context, uri, displayName);
                                    }
                                }
                                // A successful delete removes the image from the cache by path and
                                // from the shown list by index, then shows the empty layout if
                                // nothing is left.
                                if (isDeleted) {
                                    ToastUtils.show("删除成功");
                                    MediaScannerConnection.scanFile(context, new String[]{path},
                                            null, null);
                                    removeImageByPath(path);
                                    imageList.remove(selectedIndex);
                                    selectedIndex = 0;
                                    adapter.notifyDataSetChanged();
                                    if (imageList.size() == 0) {
                                        emptyLayout.setVisibility(View.VISIBLE);
                                        recyclerView.setVisibility(View.GONE);
                                    }
                                } else {
                                    ToastUtils.show("删除失败");
                                }
                            }
                        });
                messageDialog.setCanceledOnTouchOutside(true);
                messageDialog.show();
            } else if ("ShowPath".equals(action)) {
                // Shows the full file path in a dialog that only needs to be dismissed.
                MessageDialog messageDialog = new MessageDialog(context, MessageDialog.NORMAL_TYPE)
                        .setTitleText("文件路径")
                        .setContentText(imageInfo.getPath())
                        .setConfirmText("确定!")
                        .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                messageDialog.show();
            } else if ("OpenType".equals(action)) {
                // Hands the file to an external viewer with the same FileProvider or file Uri rule
                // used for sharing.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                String mimiType = "image/gif";
                File file = new File(imageInfo.getPath());
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.setDataAndType(uri, mimiType);
                context.startActivity(intent);
            }

        }
    };

    // 自定义排序方法
    public void sortImages(List<ImageInfoBean> array, int sortMode, boolean ascend) {
        // Collections.sort is stable, so items that compare equal keep their earlier order.
        Collections.sort(array, new Comparator<ImageInfoBean>() {
            @Override
            public int compare(ImageInfoBean o1, ImageInfoBean o2) {
                long difference = 0;
                int result;
                // Mode 3 compares display names ignoring case and negates the result when ascend
                // is true, so "apple" before "Banana" becomes "Banana" first.
                if (sortMode == 3) {
                    result = getImageTitle(o1).compareToIgnoreCase(getImageTitle(o2));
                    return ascend ? -result : result;
                } else if (sortMode == 1) {
                    // 此模式下视为相等，保持原顺序
                } else if (sortMode == 0) {
                    // Mode 0 uses o2 minus o1 by size: with sizes 10 and 30 and ascend true, the
                    // difference is 20, compare returns 1 and the 30 item is placed first.
                    difference = o2.getSize() - o1.getSize();
                } else {
                    // Every other mode orders by modification time with the same sign rule as
                    // size.
                    difference = o2.getAddDate() - o1.getAddDate();
                }
                // A negated difference flips the order, and the result is clamped to -1, 0 or 1
                // rather than narrowing the long to an int.
                difference = ascend ? difference : -difference;
                if (difference > 0) {
                    return 1;
                } else if (difference < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Re-sorts both the shown list and the cache in place with the current options and refreshes
     * the adapter; an empty or missing list is left alone.
     */
    public void resortImages() {
        if (imageList != null && imageList.size() > 0) {
            this.sortImages(imageList, sortOptions.getPosition(), sortOptions.isPlayable());
            if (allImages != null)
                this.sortImages(allImages, sortOptions.getPosition(), sortOptions.isPlayable());
            selectedIndex = 0;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes the document-tree grant started by the delete and rename fallbacks, which all use
     * request code 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // Taking a persistable read and write grant is what hasUriPermission later finds; it
            // only matches when the picked tree equals the Uri the code compares against.
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ToastUtils.show("授权成功，请继续进行操作！");
        } else {
            // Any other request code, or a cancelled picker, also shows the failure toast.
            ToastUtils.show("授权失败");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context is the host activity; it is read by later callbacks, so it has to be set before
        // any view work.
        context = this.getActivity();
        MyApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view tree and its listeners are built once; later calls return the same rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_saved_image, container, false);
            loadingLayout = rootView.findViewById(R.id.loading_layout);
            CardView toolbar = rootView.findViewById(R.id.toolbar);
            Button backButton = rootView.findViewById(R.id.back_button);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            emptyLayout = rootView.findViewById(R.id.empty_layout);
            toGifText = rootView.findViewById(R.id.to_convert_gif);

            selectionBar = rootView.findViewById(R.id.selection_bar);
            selectedCountText = rootView.findViewById(R.id.selected_count);
            cancelText = rootView.findViewById(R.id.cancel_selection);
            deleteText = rootView.findViewById(R.id.delete_selection);
            cancelText.setOnClickListener(this::onCancelClick);
            deleteText.setOnClickListener(this::onDeleteClick);
            initPopupTools();

            initContent();
        }

        // 确保rootView不被添加到其他父视图中
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused rootView can still be attached to a previous container, so it is detached
        // before being returned; a failed removal is ignored.
        if (parent != null) {
            try {
                parent.removeView(rootView);
            } catch (Exception e) {
            }
        }
        return rootView;
    }

    /**
     * Selection is tracked by path in the adapter, and the bar is refreshed after every toggle.
     */
    private void selectItem(int position) {
        ImageInfoBean item = imageList.get(position);
        adapter.toggleSelection(item.getPath(), position);
        updateSelectionBar();
    }

    /**
     * Shows the selected count, and leaves selection mode once the count falls to 0.
     */
    private void updateSelectionBar() {
        if (adapter == null || selectionBar == null) {
            return;
        }

        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            exitSelection();
            return;
        }

        selectionBar.setVisibility(View.VISIBLE);
        selectedCountText.setText("已选 " + selectedCount + " 个");
    }

    /**
     * Turns selection mode on before toggling, so the first pressed row becomes selected.
     */
    private void startSelection(int position) {
        adapter.setSelectMode(true);
        selectItem(position);
    }

    /**
     * Safe to call before the adapter or bar exist; it is called on reloads, filters and cancel.
     */
    private void exitSelection() {
        if (adapter != null) {
            adapter.setSelectMode(false);
        }
        if (selectionBar != null) {
            selectionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without a dialog when nothing is selected; otherwise deletes only after the user
     * confirms.
     */
    private void confirmDelete() {
        if (adapter == null || adapter.getSelectedCount() == 0) {
            return;
        }

        int selectedCount = adapter.getSelectedCount();
        MessageDialog messageDialog = new MessageDialog(context, MessageDialog.WARNING_TYPE)
                .setTitleText("确定吗?")
                .setContentText("删除选中的 " + selectedCount + " 个文件!")
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        deleteSelected();
                    }
                });
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
    }

    /**
     * Deletes every shown item whose path is in the adapter's selection, counting successes and
     * failures for the final toast.
     */
    private void deleteSelected() {
        List<String> selectedPaths = adapter.getSelectedPaths();
        int successCount = 0;
        int failCount = 0;

        // Walking from the end means removing index i does not shift the items not yet visited.
        for (int i = imageList.size() - 1; i >= 0; i--) {
            ImageInfoBean item = imageList.get(i);
            if (!selectedPaths.contains(item.getPath())) {
                continue;
            }

            // A -1 result means the grant picker has just been opened, so the loop stops and the
            // remaining selected files are left untouched.
            int deleteResult = deleteImageFile(item);
            if (deleteResult < 0) {
                // Files deleted before this one have already left imageList.
                exitSelection();
                adapter.notifyDataSetChanged();
                ToastUtils.show("请先完成目录授权后再删除");
                return;
            }
            // Each deleted file is media-scanned and removed from both the cache and the shown
            // list; a failed file stays listed.
            if (deleteResult > 0) {
                MediaScannerConnection.scanFile(context, new String[]{item.getPath()}, null, null);
                removeImageByPath(item.getPath());
                imageList.remove(i);
                successCount++;
            } else {
                failCount++;
            }
        }

        selectedIndex = 0;
        exitSelection();
        adapter.notifyDataSetChanged();
        updateEmptyView();
        showDeleteResult(successCount, failCount);
    }

    /**
     * 删除单个图片文件
     * @return 1 成功，0 失败，-1 需要先授权目录
     */
    private int deleteImageFile(ImageInfoBean item) {
        // Returns 1 after a delete through either route, 0 when both fail, and -1 only when the
        // tree grant is missing and the picker has been started.
        boolean isDeleted = FileUtils.deleteFile(item.getPath());
        if (!isDeleted) {
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures%2FAudioCut");
            if (!hasUriPermission(uri)) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2FAudioCut"));
                startActivityForResult(intent, 1);
                return -1;
            }
            String displayName = "image/" + item.getDisplayNameNoSuffix() + "." + item.getSuffix();
            isDeleted = DocumentFileUtils.deleteDocument(context, uri, displayName);
        }
        return isDeleted ? 1 : 0;
    }

    /**
     * E.g. 3 selected with 2 deleted and 1 failed shows the mixed count toast; zero successes,
     * including nothing matched, shows the plain failure toast.
     */
    private void showDeleteResult(int successCount, int failCount) {
        if (successCount > 0 && failCount == 0) {
            ToastUtils.show("删除成功");
        } else if (successCount > 0) {
            ToastUtils.show("删除成功 " + successCount + " 个，失败 " + failCount + " 个");
        } else {
            ToastUtils.show("删除失败");
        }
    }

    /**
     * Only switches to the empty layout; a non-empty list leaves the current visibility alone.
     */
    private void updateEmptyView() {
        if (imageList.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks only persisted grants and needs an exact Uri match, so a grant on a parent or
     * differently encoded tree does not count.
     */
    private boolean hasUriPermission(Uri uri) {
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : permissions) {
            if (perm.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sort key for mode 3: the display name, then the title, then an empty string for a null item
     * or missing names.
     */
    private String getImageTitle(ImageInfoBean item) {
        if (item == null) {
            return "";
        }
        String displayName = item.getDisplayName();
        if (FileUtils.isNotEmpty(displayName)) {
            return displayName;
        }
        String title = item.getTitle();
        if (FileUtils.isNotEmpty(title)) {
            return title;
        }
        return "";
    }

    /**
     * Lets the host activity consume Back to leave selection mode; returns false when there is
     * nothing to undo.
     */
    public boolean handleBackPress() {
        if (adapter != null && adapter.isSelectMode()) {
            exitSelection();
            return true;
        }
        return false;
    }

    /**
     * Removes every cache entry with the given path, walking backwards so removals do not skip
     * duplicates.
     */
    private void removeImageByPath(String path) {
        if (allImages == null) {
            return;
        }
        for (int i = allImages.size() - 1; i >= 0; i--) {
            if (path.equals(allImages.get(i).getPath())) {
                allImages.remove(i);
            }
        }
    }

    private void onCancelClick(View view) {
        exitSelection();
    }

    private void onDeleteClick(View view) {
        confirmDelete();
    }

    /**
     * Rebuilt on each call; the order of the rows sets the popup positions that popupListener
     * looks up.
     */
    public void initPopupTools() {
        popupTools = new ArrayList<>();
        // Each row is icon resource, label and the action value matched in popupListener.
        Object[][] imageToolsConfig = {
                {R.mipmap.icon01, "查看路径", "ShowPath"},
                {R.mipmap.icon34, "打开方式", "OpenType"},
                {R.mipmap.icon11, "文件删除", "Delete"}
        };

        for (Object[] config : imageToolsConfig) {
            ToolsPopupBean tool = new ToolsPopupBean(
                    (int) config[0],
                    config[1].toString(),
                    config[2].toString()
            );
            popupTools.add(tool);
        }
    }

    /**
     * 初始化图片内容数据和控件
     */
    public void initContent() {
        // Without sortOptions nothing loads, allImages stays null and the convert link gets no
        // listener.
        if (sortOptions == null) return;
        // Starts with an empty cache so searches have a list to read before the first load
        // finishes.
        allImages = new ArrayList<>();
        this.loadImages(sortOptions.getPosition(), sortOptions.isPlayable());

        // 进入视频转gif的选择页面
        toGifText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the video picker with extras that name the conversion activity to go to
                // next, the pick mode and the screen title.
                if (view == toGifText) {
                    Intent convertIntent = new Intent(context, SelectVideoActivity.class);
                    convertIntent.putExtra("goto", VideoToGifActivity.class.getName());
                    convertIntent.putExtra("selectType", "addOne");
                    convertIntent.putExtra("title", "视频转gif");
                    startActivity(convertIntent);
                }
            }
        });

    }

}
