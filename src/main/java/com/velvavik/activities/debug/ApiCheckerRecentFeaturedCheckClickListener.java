package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onRecentFeaturedCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerRecentFeaturedCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerRecentFeaturedCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onRecentFeaturedCheckClicked(apiChecker, view);
		}
	}
