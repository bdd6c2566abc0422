package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onTopByCategoryCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerTopByCategoryCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerTopByCategoryCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onTopByCategoryCheckClicked(apiChecker, view);
		}
	}
