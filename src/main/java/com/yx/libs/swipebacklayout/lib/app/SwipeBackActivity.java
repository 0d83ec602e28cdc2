/*
 * Keeps a SwipeBackHelper in step with the activity lifecycle: it is created and initialised in
 * onCreate, then attached to the window in onPostCreate.
 */
package com.yx.libs.swipebacklayout.lib.app;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import b5.SwipeBackHelper;

import com.yx.libs.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends AppCompatActivity {
	private SwipeBackHelper swipeBackHelper;

	/**
	 * Asks the helper only when the normal lookup returns null and the helper exists, which it
	 * does not before onCreate.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		if (v == null && swipeBackHelper != null) {
			return swipeBackHelper.findViewById(id);
		}
		return v;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeBackHelper = new SwipeBackHelper(this);
		swipeBackHelper.init();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		swipeBackHelper.attachToWindow();
	}

	/**
	 * Needs onCreate to have run first.
	 */
	public SwipeBackLayout getSwipeBackLayout() {
		return swipeBackHelper.getSwipeBackLayout();
	}
}
