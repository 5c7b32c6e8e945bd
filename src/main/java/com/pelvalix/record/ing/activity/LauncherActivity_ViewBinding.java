/*
 * Binds LauncherActivity's splash container: the constructor looks up R.id.splash_container in the
 * source view and assigns it, failing if the view is missing or of another type.
 */
package com.pelvalix.record.ing.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelvalix.record.ing.R;

public class LauncherActivity_ViewBinding implements Unbinder {
	public LauncherActivity_ViewBinding(LauncherActivity target, View source) {
		target.mSplashContainer = Utils.findRequiredViewAsType(source, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
	}

	@Override
	public void unbind() {
	}
}
