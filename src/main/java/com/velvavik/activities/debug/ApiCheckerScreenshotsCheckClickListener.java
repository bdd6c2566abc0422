package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onScreenshotsCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerScreenshotsCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerScreenshotsCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onScreenshotsCheckClicked(apiChecker, view);
		}
	}
