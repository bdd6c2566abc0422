package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onTopCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerTopCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerTopCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onTopCheckClicked(apiChecker, view);
		}
	}
