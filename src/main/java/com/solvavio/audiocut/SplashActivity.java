/*
 * Splash screen that animates the logo, asks once for privacy consent, then loads the remote app
 * config and, for a stored user, verifies the login before opening MainActivity with any
 * shared-file extras. Background callbacks post message codes to messageHandler: 1 after the
 * config loads leads to showAd, and 2, 10, 11 and 12 lead to proceed. proceedAfterDelay keeps the
 * splash visible for at least 1200 ms from startTime, and the launched flag lets navigateToMain
 * open MainActivity only once. onDestroy cancels the animations and any pending messages or
 * delayed runnables.
 */
package com.solvavio.audiocut;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import pay.ConfirmDialog;

import app.callback.DownloadCallback;
import app.callback.StatusCallback;

import app.media.NetworkUtil;

import com.solvavio.util.FileUtils;

public class SplashActivity extends AppCompatActivity {
	MyApplication app;
	long startTime;
	boolean launched;
	long checkTime;
	View logoView;
	ObjectAnimator[] logoAnimators;
	Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Drops messages that arrive after the activity is finishing or destroyed.
	 */
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isActive()) return;
			switch (msg.what) {
				case 1:
					showAd();
					break;
				case 2:
				case 10:
				case 11:
				case 12:
					proceed();
					break;
				case 3:
					loadAd();
					break;
			}
		}
	};

	private int dpToPx(float dp) {
		float density = getResources().getDisplayMetrics().density;
		// The 0.5 rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, which becomes 32.
		return (int) (dp * density + 0.5f);
	}

	private boolean isActive() {
		return !isFinishing() && !isDestroyed();
	}

	/**
	 * Fades, scales and slides the logo up over 520 ms, and starts the bar animations only when
	 * that finishes.
	 */
	private void startLogoAnimation() {
		logoView = findViewById(R.id.logo_image);
		if (logoView == null) return;

		logoView.setAlpha(0f);
		logoView.setScaleX(0.92f);
		logoView.setScaleY(0.92f);
		logoView.setTranslationY(dpToPx(12f));
		logoView.animate()
			.alpha(1f)
			.scaleX(1f)
			.scaleY(1f)
			.translationY(0f)
			.setDuration(520L)
			.setInterpolator(new DecelerateInterpolator())
			.withEndAction(new Runnable() {
				@Override
				public void run() {
					startBarAnimations();
				}
			})
			.start();
	}

	/**
	 * Each bar pulses scaleY between 0.55 and its peak forever, reversing each time. Bar i waits
	 * i*70 ms and lasts 680+i*28 ms, so bar 3 starts after 210 ms and runs 764 ms. A missing bar
	 * leaves a null slot, which onDestroy skips.
	 */
	private void startBarAnimations() {
		if (!isActive()) return;
		int[] barIds = new int[] {
			R.id.logo_bar_1,
			R.id.logo_bar_2,
			R.id.logo_bar_3,
			R.id.logo_bar_4,
			R.id.logo_bar_5,
			R.id.logo_bar_6,
			R.id.logo_bar_7
		};
		float[] peakScales = new float[] {
			0.72f, 1.12f, 0.86f, 1.22f, 0.78f, 1.05f, 0.68f
		};
		logoAnimators = new ObjectAnimator[barIds.length];
		for (int i = 0; i < barIds.length; i++) {
			View bar = findViewById(barIds[i]);
			if (bar == null) continue;
			// The pivot at mid-height makes bars grow up and down evenly.
			bar.setPivotY(bar.getHeight() / 2f);
			ObjectAnimator anim = ObjectAnimator.ofFloat(bar, "scaleY", 0.55f, peakScales[i]);
			anim.setDuration(680L + i * 28L);
			anim.setStartDelay(i * 70L);
			anim.setRepeatMode(ObjectAnimator.REVERSE);
			anim.setRepeatCount(ObjectAnimator.INFINITE);
			anim.start();
			logoAnimators[i] = anim;
		}
	}

	/**
	 * Start, failure and finish all lead to proceed; repeats are harmless because navigateToMain
	 * returns once launched is set.
	 */
	DownloadCallback adCallback = new DownloadCallback() {
		@Override
		public void onFailure(String msg) {
			messageHandler.sendEmptyMessage(11);
		}

		@Override
		public void onStart() {
			messageHandler.sendEmptyMessage(10);
		}

		@Override
		public void onFinish() {
			messageHandler.sendEmptyMessage(12);
		}
	};

	StatusCallback adLoadCallback = new StatusCallback() {
		@Override
		public void onFailure(String msg) {
			messageHandler.sendEmptyMessage(2);
		}

		@Override
		public void onComplete() {
			// The static flag records a successful config load before the login step.
			MyApplication.configLoaded = true;
			messageHandler.sendEmptyMessage(1);
		}
	};

	public void loadAd() {
		if (!isActive()) return;
		try {
			if (!app.initialized) {
				app.initApp();
			}
			// proceedAfterDelay measures the minimum display time from this value.
			startTime = System.currentTimeMillis();
			if (NetworkUtil.isNetworkAvailable(this)) {
				app.fetchAppConfig(adLoadCallback);
			} else {
				// Offline, the config fetch is skipped and the splash only waits out its minimum
				// time.
				proceedAfterDelay();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An error opens MainActivity at once, without the minimum delay.
			navigateToMain();
		}
	}

	public void startLoading() {
		loadAd();
	}

	public void navigateToMain() {
		if (!isActive() || launched) return;
		launched = true;
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		String receiveFileName = getIntent().getStringExtra("receiveFileName");
		String mimeType = getIntent().getStringExtra("mimetype");
		// Extras are copied only if at least one was set, so a plain launch reaches MainActivity
		// without them.
		if (FileUtils.isNotEmpty(receiveFileName) || FileUtils.isNotEmpty(mimeType)) {
			intent.putExtra("receiveFileName", receiveFileName);
			intent.putExtra("mimetype", mimeType);
		}
		SplashActivity.this.startActivity(intent);
		finish();
	}

	public void proceed() {
		proceedAfterDelay();
	}

	public void proceedAfterDelay() {
		if (!isActive()) return;
		checkTime = System.currentTimeMillis();
		final long elapsed = checkTime - startTime;
		final long minimumDisplayMs = 1200L;
		// E.g. if the config returns after 400 ms, navigation is posted 800 ms later; the runnable
		// checks again that the activity is still alive.
		if (elapsed >= minimumDisplayMs) {
			navigateToMain();
		} else {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isActive()) return;
					navigateToMain();
				}
			}, minimumDisplayMs - elapsed);
		}
	}

	public void showPrivacyDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		String msg = "\r　　请您务必审视、充分理解“服务协议”和“隐私政策”各条款，内容包括但不限于："
			+ "为了向您提供音频剪辑、内容分享等服务，我们需要收集您的设备信息、操作日志等个人信息。"
			+ "\r\n　　您可以阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击“同意”接受我们的服务。";
		String aggrUrl = "http://docs.example/audiocut/myhtml.jsp?id=97";
		String privacyUrl = "http://docs.example/audiocut/myhtml.jsp?id=96";
		// The span offsets are fixed character positions in msg, so any change to its text must
		// move them.
		SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
		// 91..97 is 《用户协议》, 98..104 is 《隐私政策》 in the message above
		ssb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				Intent intent = new Intent(SplashActivity.this, HelpPrivacyActivity.class);
				intent.putExtra("url", aggrUrl);
				startActivity(intent);
			}
		}, 91, 97, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.RED), 91, 97, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View view) {
				Intent intent = new Intent(SplashActivity.this, HelpPrivacyActivity.class);
				intent.putExtra("url", privacyUrl);
				startActivity(intent);
			}
		}, 98, 104, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.RED), 98, 104, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dialog.setTitleText("用户协议和隐私政策")
			.setMessageText(ssb)
			.setPositiveButton("同意", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					SharedPreferences prefs = app.getPrefs();
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt(MyApplication.showDiscKey, 1);
					// commit writes the flag synchronously before loading starts, so
					// ReceiveSharedContentActivity sees the consent on its next launch.
					edit.commit();
					startLoading();
				}
			})
			.setNegativeButton("拒绝", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Refusing leaves the flag at 0, so the dialog appears again next time.
					finish();
				}
			});
		dialog.show();
		dialog.setCancelable(false);
	}

	public void showAd() {
		// With stored user info the login is verified and adCallback decides when to continue;
		// otherwise it continues at once.
		if (app.getUserInfo() != null) {
			app.verifyLogin(adCallback);
		} else {
			proceed();
		}
	}

	public void init() {
		app = MyApplication.getInstance();
		SharedPreferences prefs = app.getPrefs();
		if (prefs.getInt(MyApplication.showDiscKey, 0) == 0) {
			showPrivacyDialog();
		} else {
			startLoading();
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash_layout);
		getWindow().setStatusBarColor(getResources().getColor(R.color.splash_bg));
		startLogoAnimation();
		init();
	}

	@Override
	protected void onDestroy() {
		if (logoView != null) {
			logoView.animate().cancel();
		}
		if (logoAnimators != null) {
			for (ObjectAnimator anim : logoAnimators) {
				if (anim != null) {
					anim.cancel();
				}
			}
			logoAnimators = null;
		}
		// Clearing both handlers stops queued codes and the delayed navigation from running after
		// destruction.
		messageHandler.removeCallbacksAndMessages(null);
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
