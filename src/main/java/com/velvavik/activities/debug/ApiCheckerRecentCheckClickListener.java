package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onRecentCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerRecentCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerRecentCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onRecentCheckClicked(apiChecker, view);
		}
	}
