package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onUrlByPackageNameMd5CheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerUrlByPackageNameMd5CheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerUrlByPackageNameMd5CheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onUrlByPackageNameMd5CheckClicked(apiChecker, view);
		}
	}
