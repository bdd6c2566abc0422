package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onRecentByCategoryCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerRecentByCategoryCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerRecentByCategoryCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onRecentByCategoryCheckClicked(apiChecker, view);
		}
	}
