package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onTopByFloatingCategoryCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerTopByFloatingCategoryCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerTopByFloatingCategoryCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onTopByFloatingCategoryCheckClicked(apiChecker, view);
		}
	}
