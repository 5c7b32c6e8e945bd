/*
 * Shows the suggestion page: init gives the top bar a title and a back button that finishes the
 * activity, and attaches a click handler to the submit view.
 */
package com.pelvalix.record.ing.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.base.BaseActivity;

import java.util.HashMap;

/**
 * @description: 给点建议页.
 */

public final class FeedbackActivity extends BaseActivity {

	private HashMap<Integer, View> viewCache;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	// Looks up a view by id once and keeps it for later calls
	public View getCachedView(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}

	@Override
	protected void init() {
		((QMUITopBarLayout) getCachedView(ResourceIds.topbar)).setTitle("给点建议");
		((QMUITopBarLayout) getCachedView(ResourceIds.topbar)).addLeftBackImageButton().setOnClickListener(v -> finish());

		((TextView) getCachedView(ResourceIds.tv_submit)).setOnClickListener(v -> {
			// Submitting reads no input here; it only shows a long thank-you toast and closes the
			// page, so both back and submit end in finish().
			Toast.makeText(this, "谢谢您的宝贵建议~", Toast.LENGTH_LONG).show();
			finish();
		});
	}
}
