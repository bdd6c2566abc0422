package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onTopFeaturedCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerTopFeaturedCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerTopFeaturedCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onTopFeaturedCheckClicked(apiChecker, view);
		}
	}
