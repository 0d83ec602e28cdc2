/*
 * Gives a PreferenceActivity the same SwipeBackHelper wiring as the AppCompat variant: the helper
 * is built and initialised in onCreate, then attached to the window in onPostCreate.
 */
package com.yx.libs.swipebacklayout.lib.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import b5.SwipeBackHelper;

@SuppressWarnings("deprecation")
public class SwipeBackPreferenceActivity extends PreferenceActivity {
	private SwipeBackHelper swipeBackHelper;

	/**
	 * Falls back to the helper only when the activity's own lookup finds nothing and onCreate has
	 * already created the helper.
	 */
	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		if (view == null && swipeBackHelper != null) {
			return swipeBackHelper.findViewById(id);
		}
		return view;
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
}
