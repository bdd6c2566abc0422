package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onAbisCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerAbisCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerAbisCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onAbisCheckClicked(apiChecker, view);
		}
	}
