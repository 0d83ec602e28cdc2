/*
 * Presents a full-screen share sheet listing the channels that pass ShareItem.isAvailable and
 * reports the choice to a ShareChannelListener. The public constructor inflates and wires the
 * layout, but the views are shown in a second, themed ShareDialog kept in dialog rather than in
 * this object. display attaches the content view to that instance and shows it. Tapping a channel,
 * the cancel text or the root area, or pressing back, dismisses the inner dialog and calls the
 * listener, with ShareChannel.NULL for the non-channel cases.
 */
package app.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.yx.R;
import com.yx.controllers.SocializeImageView;

import java.util.ArrayList;
import java.util.List;

import util.ViewUtils;

import y4.ShareChannel;
import model.ShareItem;
import y4.ShareType;

import z4.ShareChannelListener;

public class ShareDialog extends Dialog {
	/**
	 * The themed inner dialog that is actually shown; it is set by setupViews during construction,
	 * and display and dismissAndCallback act on it rather than on this object.
	 */
	private ShareDialog dialog;
	private View contentView;
	private Context context;
	private ShareChannelListener listener;
	

	public ShareDialog(@NonNull Context pContext, ShareType type, ShareChannel... channels) {
		super(pContext);
		this.context = pContext;
		this.initView(type, channels);
	}

	/**
	 * Used only to build the inner dialog; it skips initView, so that instance has no views or
	 * listener of its own.
	 */
	private ShareDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * Shared exit path: it dismisses first so the listener runs after the sheet is gone, and the
	 * listener must already be set through setShareListener.
	 */
	private void dismissAndCallback(ShareChannel channel) {
		dialog.dismiss();
		listener.onChannelSelected(channel);
	}

	private void setupViews(ShareType type, ShareChannel... channels) {
		dialog = new ShareDialog(this.context, R.style.WXShareDialog);

		FrameLayout root = contentView.findViewById(R.id.wx_share_view_main_root);
		TextView title = contentView.findViewById(R.id.wx_share_view_root_content_title);
		GridView grid = contentView.findViewById(R.id.wx_share_view_root_content_gridView);
		TextView cancel = contentView.findViewById(R.id.wx_share_view_root_content_cancel);

		// Gives the title a click handler that does nothing, so taps on it are consumed and do not
		// cancel the sheet.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore content click
			}
		});

		// Any other share type leaves the title text as the layout defines it.
		if (type == ShareType.text) {
			title.setText("分享文本");
		} else if (type == ShareType.url) {
			title.setText("分享链接");
		} else if (type == ShareType.image) {
			title.setText("分享图片");
		} else if (type == ShareType.emoji) {
			title.setText("分享表情");
		}

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAndCallback(ShareChannel.NULL);
			}
		});

		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAndCallback(ShareChannel.NULL);
			}
		});

		// Acts on key down only, so one back press reports NULL once; returning false leaves the
		// event unconsumed.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					dismissAndCallback(ShareChannel.NULL);
				}
				return false;
			}
		});

		// The adapter drops channels that ShareItem.isAvailable rejects, so the grid can show
		// fewer items than were passed.
		ShareMenuAdapter adapter = new ShareMenuAdapter(this.context, ShareItem.createItems(channels));
		grid.setAdapter(adapter);
		adapter.setListener(new ShareChannelListener() {
			@Override
			public void onChannelSelected(ShareChannel channel) {
				dismissAndCallback(channel);
			}
		});
	}

	/**
	 * Calling it again inflates a fresh content view and creates a new inner dialog, replacing the
	 * previous ones.
	 */
	public void initView(ShareType type, ShareChannel... channels) {
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.wx_share_dialog, null);
		setupViews(type, channels);
	}

	public void setShareListener(ShareChannelListener listener) {
		this.listener = listener;
	}

	/**
	 * Call after setShareListener. It attaches the content view full size, sets the window to full
	 * size with its y offset at the display height, and shows the dialog only when the inner
	 * dialog has a window.
	 */
	public void display() {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		dialog.addContentView(contentView, params);

		Window window = dialog.getWindow();
		if (window != null) {
			DisplayMetrics dm = new DisplayMetrics();
			window.getWindowManager().getDefaultDisplay().getMetrics(dm);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.x = 0;
			lp.y = dm.heightPixels;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.onWindowAttributesChanged(lp);

			// Outside touches and the default back handling do not close the sheet, so the only
			// exits are cancel, root taps, the key listener and a channel tap.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	public class ShareMenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ShareChannelListener listener;
		private List<ShareItem> items;

		public ShareMenuAdapter(Context context, List<ShareItem> items) {
			// Builds a new list holding only the available items, leaving the passed list
			// unchanged.
			this.items = new ArrayList<ShareItem>();
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (ShareItem item : items) {
				if (ShareItem.isAvailable(context, item)) {
					this.items.add(item);
				}
			}
		}

		public void setListener(ShareChannelListener listener) {
			this.listener = listener;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the grid supplies one and inflates a new row only
			// when none is given.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wx_share_dialog_item,
						null);
			}

			final ShareItem item = this.items.get(position);
			SocializeImageView social = (SocializeImageView) ViewUtils.find(
					convertView, R.id.wx_share_view_menu_item_image_view);
			TextView text = (TextView) ViewUtils.find(convertView,
					R.id.wx_share_view_menu_item_text_view);

			social.setImageResource(item.iconRes);
			social.setColors(0xffffffff, 0xffd0d0d0);
			social.setBackgroundShape(SocializeImageView.SHAPE_ROUND);
			text.setText(item.title);

			// Each bind sets a new click listener that captures this row's item, so a recycled
			// view reports the item it now shows; the adapter's listener must be set, as
			// setupViews does.
			social.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareMenuAdapter.this.listener.onChannelSelected(item.channel);
				}
			});
			return convertView;
		}
	}
}
