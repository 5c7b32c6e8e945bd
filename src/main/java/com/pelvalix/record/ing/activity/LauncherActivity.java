/*
 * Runs the splash screen: it resets shared ad timestamps, fetches a remote configuration, turns it
 * into ad settings held in static fields of AdConfig and BaseAdActivity, then either shows a
 * splash ad or opens MainActivity. Control flows from init to one of the two fetches, then
 * scheduleAdCheck, then initAdSdk after 500 ms, then loadSplashAd. Each path that leaves the
 * splash ends in startMainActivity. AdConfig.vipGateEnabled set to true means no ad SDK is
 * started.
 */
package com.pelvalix.record.ing.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.rxjava.rxlife.RxLife;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ad.AdConfig;
import com.pelvalix.record.ing.ad.AdSdkHelper;
import com.pelvalix.record.ing.ad.BaseAdActivity;
import com.pelvalix.record.ing.ad.ScreenUtils;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.common.AppConfig;
import com.pelvalix.record.ing.manager.UserManager;
import com.pelvalix.record.ing.loginAndVip.model.AdConfigModel;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import l.f.i.r;
import l.f.i.t;

/**
 * @description: 闪屏页.
 */

public class LauncherActivity extends BaseActivity {

	@SuppressLint("NonConstantResourceId")
	@BindView(R.id.splash_container)
	FrameLayout mSplashContainer;

	/**
	 * Counts attempts for whichever fetch runs: starting at 1, the first and second errors each
	 * retry (1→2, 2→3), and the third error sees 3 > 2 and moves on to scheduleAdCheck, so there
	 * are at most three attempts.
	 */
	private int retryCount = 1;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_launcher;
	}

	/**
	 * Every finish, including the one in startMainActivity and the early exit in init, closes
	 * without a transition animation.
	 */
	@Override
	public void finish() {
		super.finish();
		//禁用过渡动画
		overridePendingTransition(0, 0);
	}

	private void startMainActivity() {
		//进入主页
		startActivity(new Intent(context, MainActivity.class));
		finish();
	}

	@Override
	protected void init() {
		//防止用户点击应用图片重复打开
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was brought forward, so this
			// instance closes before any config or ad work.
			finish();
			return;
		}

		BaseAdActivity.lastAdShowTime = 0;
		BaseAdActivity.lastAdRequestTime = 0;
		AppConfig.init();
		UserManager.getInstance().refreshUser();

		//每次进来拉取广告配置文件
		if ("1".equals(AdConfig.getAppId()) || TextUtils.isEmpty(AdConfig.getFeedCodeId())) {
			// An app id still equal to "1" or an empty feed code id sends the flow to
			// fetchAppConfig, which queries by package name and stores the ids; otherwise
			// fetchAdConfig queries by the stored app id.
			fetchAppConfig();
		} else {
			fetchAdConfig();
		}
	}

	/**
	 * 请求广告配置
	 */
	private void fetchAdConfig() {
		t request = r.p("api/queryConfigByKey");
		request.s("key", AdConfig.getAppId());
		request.b(AdConfigModel.class)
				.to(RxLife.c(this))
				.subscribe(new io.reactivex.rxjava3.observers.DisposableObserver<AdConfigModel>() {
					@Override
					public void onNext(AdConfigModel adConfigModel) {
						if (adConfigModel.getCode() == 200) {
							Map<String, String> obj = adConfigModel.getObj();
							if (obj != null) {
								String status = obj.get("status");
								// Gate rule: status "0" together with this channel's entry equal
								// to "1.1" turns the gate on. Otherwise the two channels named
								// below follow closeAd (1 on, anything else off) unless closeAd is
								// -1, and every other channel follows whether its entry equals
								// "1.1". Example: another channel, status "1", entry "1.0" gives
								// false, so ads load.
								if ("0".equals(status) && "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)))) {
									AdConfig.vipGateEnabled = true;
								} else {
									String channel = getString(R.string.channel);
									if (adConfigModel.getCloseAd() == -1 || (!"huawei".equals(channel) && !"vivo".equals(channel))) {
										AdConfig.vipGateEnabled = "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
									} else {
										AdConfig.vipGateEnabled = adConfigModel.getCloseAd() == 1;
									}
								}
								AdConfig.configVersion = adConfigModel.getVacation();
								// Ad gap from the vacation value: 0 gives 120000 ms, 1 gives 60000
								// ms and 2 gives 30000 ms; any other value keeps the previous
								// adIntervalMillis. Status "0" forces 120000 ms and resets
								// configVersion to 0.
								if ("0".equals(status)) {
									BaseAdActivity.adIntervalMillis = 2 * 60 * 1000;
									AdConfig.configVersion = 0;
								} else {
									switch (AdConfig.configVersion) {
										case 0:
											BaseAdActivity.adIntervalMillis = 2 * 60 * 1000;
											break;
										case 1:
											BaseAdActivity.adIntervalMillis = 60 * 1000;
											break;
										case 2:
											BaseAdActivity.adIntervalMillis = 30 * 1000;
											break;
									}
								}
							} else {
								// With no config map, as with a non-200 code, the gate turns on
								// only when closeAd == 1.
								AdConfig.vipGateEnabled = adConfigModel.getCloseAd() == 1;
							}
						} else {
							AdConfig.vipGateEnabled = adConfigModel.getCloseAd() == 1;
						}

						scheduleAdCheck();
					}

					@Override
					public void onComplete() {
					}

					@Override
					public void onError(Throwable e) {
						if (retryCount > 2) {
							scheduleAdCheck();
						} else {
							retryCount++;
							fetchAdConfig();
						}
					}
				});
	}

	private void initUmengSdk() {
		UMConfigure.init(this, "YOUR_UMENG_APP_KEY",
				getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
	}

	/**
	 * 初始化广告SDK
	 */
	private void initAdSdk() {
		if (!AdConfig.vipGateEnabled) {
			initUmengSdk();
			//请求广告
			Log.i("广告TAG", "开始初始化");
			// If the SDK already finished initialising in this process, the splash loads directly;
			// otherwise AdSdkHelper initialises it first.
			if (TTAdSdk.isInitSuccess()) {
				Log.i("广告TAG", "初始化成功1");
				// 开屏广告
				loadSplashAd();
			} else {
				AdSdkHelper.init(new TTAdSdk.InitCallback() {
					@Override
					public void success() {
						Log.i("广告TAG", "初始化成功");
						//请求广告
						loadSplashAd();
					}

					@Override
					public void fail(int code, String msg) {
						Log.i("广告TAG", "初始化失败");
						// A failed SDK start turns the gate on before leaving, as if ads had been
						// closed.
						AdConfig.vipGateEnabled = true;
						startMainActivity();
					}
				});
			}
		} else {
			startMainActivity();
		}
	}

	private void loadSplashAd() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		int screenWidth = ScreenUtils.getScreenWidth(this);
		int screenHeight = ScreenUtils.getScreenHeight(this);
		// Express sizes are in dp, with the height converted from the pixel screen height, while
		// the image size passed below stays in pixels.
		float expressViewWidth = ScreenUtils.getScreenWidthDp(this);//单位dp
		float expressViewHeight = ScreenUtils.convertPxToDp(this, screenHeight);
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(AdConfig.getFeedCodeId())
				.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
				.setImageAcceptedSize(screenWidth, screenHeight)
				.build();
		//超时时间
		int AD_TIME_OUT = 3000;
		// Load failure, render failure and ad close each call startMainActivity; load success
		// alone waits for rendering, and 3000 ms is the timeout handed to the SDK.
		AdSdkHelper.getAdManager().createAdNative(this)
				.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
					@Override
					public void onSplashLoadSuccess() {
					}

					@Override
					public void onSplashLoadFail(CSJAdError csjAdError) {
						startMainActivity();
					}

					@Override
					public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
						if (csjSplashAd == null) {
							return;
						}

						mSplashContainer.setVisibility(View.VISIBLE);
						csjSplashAd.showSplashView(mSplashContainer);
						csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
							@Override
							public void onSplashAdShow(CSJSplashAd csjSplashAd) {
								Log.d("广告TAG", "onAdShow");
							}

							@Override
							public void onSplashAdClick(CSJSplashAd csjSplashAd) {
								Log.d("广告TAG", "onAdClicked");
							}

							@Override
							public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
								startMainActivity();
							}
						});
					}

					@Override
					public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
						startMainActivity();
					}
				}, AD_TIME_OUT);
	}

	/**
	 * 请求应用配置
	 */
	private void fetchAppConfig() {
		t request = r.p("api/queryConfigByKey");
		request.s("key", "com.pelvalix.record.ing");
		request.b(AdConfigModel.class)
				.to(RxLife.c(this))
				.subscribe(new io.reactivex.rxjava3.observers.DisposableObserver<AdConfigModel>() {
					@Override
					public void onNext(AdConfigModel adConfigModel) {
						if (adConfigModel.getCode() == 200) {
							Map<String, String> obj = adConfigModel.getObj();
							if (obj != null) {
								// The five entries fill AdConfig's app id, feed code id, channel,
								// full-screen code id and banner code id from the keys shown.
								AdConfig.setAppId(obj.get("appName"));
								AdConfig.setFeedCodeId(obj.get("huawei"));
								AdConfig.setChannel(obj.get("vivo"));
								AdConfig.setFullScreenCodeId(obj.get("xiaomi"));
								AdConfig.setBannerCodeId(obj.get("oppo"));

								String channel = getString(R.string.channel);
								// Same gate rule as fetchAdConfig, except that status "0" does not
								// force the gate on here.
								if (adConfigModel.getCloseAd() == -1 || (!"huawei".equals(channel) && !"vivo".equals(channel))) {
									AdConfig.vipGateEnabled = "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
								} else {
									AdConfig.vipGateEnabled = adConfigModel.getCloseAd() == 1;
								}
								AdConfig.configVersion = adConfigModel.getVacation();

								String status = obj.get("status");
								if ("0".equals(status)) {
									BaseAdActivity.adIntervalMillis = 2 * 60 * 1000;
									AdConfig.configVersion = 0;
								} else {
									switch (AdConfig.configVersion) {
										case 0:
											BaseAdActivity.adIntervalMillis = 2 * 60 * 1000;
											break;
										case 1:
											BaseAdActivity.adIntervalMillis = 60 * 1000;
											break;
										case 2:
											BaseAdActivity.adIntervalMillis = 30 * 1000;
											break;
									}
								}
							} else {
								AdConfig.vipGateEnabled = adConfigModel.getCloseAd() == 1;
							}
						} else {
							AdConfig.vipGateEnabled = adConfigModel.getCloseAd() == 1;
						}

						scheduleAdCheck();
					}

					@Override
					public void onComplete() {
					}

					@Override
					public void onError(Throwable e) {
						if (retryCount > 2) {
							scheduleAdCheck();
						} else {
							retryCount++;
							fetchAppConfig();
						}
					}
				});
	}

	private void scheduleAdCheck() {
		//如果没有获取到广告展示id直接进主页
		if (TextUtils.isEmpty(AdConfig.getFeedCodeId())) {
			// With no feed code id there is nothing to load, so the gate is forced on and
			// initAdSdk opens MainActivity at once.
			AdConfig.vipGateEnabled = true;
		}
		// Posting to the main looper runs initAdSdk on the UI thread 500 ms later, whatever thread
		// delivered the response.
		new Handler(getMainLooper()).postDelayed(this::initAdSdk, 500L);
	}

	@Override
	protected void onDestroy() {
		// Clears ad views left in the container; the null check covers a container that was never
		// bound.
		if (mSplashContainer != null) {
			mSplashContainer.removeAllViews();
		}
		super.onDestroy();
	}
}
