/*
 * Hosts the app's three main pages. init plays a fade transition, builds three styled tabs, links
 * them to a non-swipeable pager of three fragments, registers a notification provider with
 * MediaProjectionHelper, and passes ad_container to showBannerAdIfIntervalPassed. Tabs and
 * fragments are paired by position, so their orders must match. Activity results are re-posted on
 * EventBus.
 */
package com.pelvalix.record.ing.activity;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.ad.BaseAdActivity;
import com.pelvalix.record.ing.adapter.MainPagerAdapter;
import com.pelvalix.record.ing.base.BaseFragment;
import com.pelvalix.record.ing.entity.ActivityResultEvent;
import com.pelvalix.record.ing.fragment.RecordHomeFragment;
import com.pelvalix.record.ing.fragment.ToolsFragment;
import com.pelvalix.record.ing.loginAndVip.ui.MineFragment;
import com.pelvalix.record.ing.h.NotificationHelper;

import lib.media.projection.MediaProjectionHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @description: 主页
 */

public final class MainActivity extends BaseAdActivity {

	/**
	 * Filled lazily by getCachedView; an id that findViewById cannot find is stored as null and
	 * looked up again on each later call.
	 */
	private HashMap<Integer, View> viewCache;

	/**
	 * All tabs share one builder, so each call first sets this tab's two icons and title on it and
	 * then builds.
	 */
	private final QMUITab buildTab(QMUITabBuilder builder, int iconNormal, int iconSelect, String title) {
		builder.setNormalDrawable(ContextCompat.getDrawable(this, iconNormal));
		builder.setSelectedDrawable(ContextCompat.getDrawable(this, iconSelect));
		builder.setText(title);
		return builder.build(this);
	}

	@Override
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		// Every result, after the base class handles it, is posted as an ActivityResultEvent so
		// any EventBus subscriber can react.
		EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
	}

	private final void initNotification() {
		MediaProjectionHelper.getInstance().setNotificationProvider(new lib.media.projection.callback.NotificationProvider() {
			@Override
			public final Notification getNotification() {
				String string = MainActivity.this.getString(R.string.service_start);
				NotificationCompat.Builder buildDefaultNotification = NotificationHelper.getInstance().buildDefaultNotification();
				buildDefaultNotification.setOngoing(true);
				buildDefaultNotification.setTicker(string);
				buildDefaultNotification.setContentText(string);
				buildDefaultNotification.setDefaults(Notification.DEFAULT_ALL);
				return buildDefaultNotification.build();
			}
		});
	}

	private final void initPager() {
		ArrayList<BaseFragment> fragments = new ArrayList<>();
		fragments.add(new RecordHomeFragment());
		fragments.add(new ToolsFragment());
		fragments.add(new MineFragment());
		QMUIViewPager pager = (QMUIViewPager) getCachedView(ResourceIds.pager);
		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
		// A limit equal to the page count (3) keeps every fragment alive while switching tabs.
		pager.setOffscreenPageLimit(fragments.size());
		((QMUITabSegment) getCachedView(ResourceIds.tab_segment)).setupWithViewPager(pager, false);
	}

	private final void initTabs() {
		((QMUIViewPager) getCachedView(ResourceIds.pager)).setSwipeable(false);
		// 10 dp in pixels, used for both normal and selected text so the label size does not
		// change on selection.
		int textSize = com.qmuiteam.qmui.util.QMUIDisplayHelper.dp2px(this, 10);
		QMUITabSegment tabSegment = (QMUITabSegment) getCachedView(ResourceIds.tab_segment);
		QMUITabBuilder builder = tabSegment.tabBuilder();
		builder.setSelectedIconScale(1.0f);
		builder.setTextSize(textSize, textSize);
		builder.setColor(Color.parseColor("#7A7A7A"), Color.parseColor("#EB524A"));
		builder.setDynamicChangeIconColor(false);
		builder.skinChangeWithTintColor(false);
		// Tabs are added in the same order as the fragments in initPager.
		tabSegment.addTab(buildTab(builder, R.mipmap.tab1_nor, R.mipmap.tab1_sel, "首页"));
		((QMUITabSegment) getCachedView(ResourceIds.tab_segment)).addTab(buildTab(builder, R.mipmap.tab2_nor, R.mipmap.tab2_sel, "创作"));
		((QMUITabSegment) getCachedView(ResourceIds.tab_segment)).addTab(buildTab(builder, R.mipmap.tab3_nor, R.mipmap.tab3_sel, "我的"));
		((QMUITabSegment) getCachedView(ResourceIds.tab_segment)).notifyDataChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return false;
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
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// initTabs runs before initPager, so the three tabs already exist when the segment is
		// linked to the pager with adapter titles turned off.
		initTabs();
		initPager();
		initNotification();
		showBannerAdIfIntervalPassed((FrameLayout) getCachedView(ResourceIds.ad_container));
	}
}
