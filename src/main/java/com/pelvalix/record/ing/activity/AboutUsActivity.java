/*
 * Shows a static about page: init sets the top bar title and a back button that calls
 * onBackPressed, then fills the version, customer-service QQ and service-hours text views,
 * fetching every view through getCachedView.
 */
package com.pelvalix.record.ing.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.common.AppConfig;

import java.util.HashMap;

/**
 * @describe: 关于我们页.
 */
public final class AboutUsActivity extends BaseActivity {

	private HashMap<Integer, View> viewCache;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about_us;
	}

	// Looks up a view by id once and keeps it for later calls
	public View getCachedView(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = viewCache.get(id);
		// A null from findViewById is stored as well, but because get then returns null again, an
		// id with no matching view is looked up afresh on every call.
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}

	/**
	 * SetTextI18n is suppressed because the texts below are built by string concatenation instead
	 * of from string resources.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	protected void init() {
		((QMUITopBarLayout) getCachedView(ResourceIds.topbar)).setTitle("关于我们");
		((QMUITopBarLayout) getCachedView(ResourceIds.topbar)).addLeftBackImageButton().setOnClickListener(v -> onBackPressed());

		TextView appVersion = (TextView) getCachedView(ResourceIds.tv_app_version);
		appVersion.setText("V" + "1.1");//当前版本名称

		TextView customerService = (TextView) getCachedView(ResourceIds.tv_customer_service);
		customerService.setText("客服QQ: " + AppConfig.customerQq);

		TextView serviceDes = (TextView) getCachedView(ResourceIds.tv_service_des);
		serviceDes.setText("客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！");
	}
}
