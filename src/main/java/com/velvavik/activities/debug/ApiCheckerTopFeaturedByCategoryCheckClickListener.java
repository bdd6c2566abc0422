package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onTopFeaturedByCategoryCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerTopFeaturedByCategoryCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerTopFeaturedByCategoryCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onTopFeaturedByCategoryCheckClicked(apiChecker, view);
		}
	}
