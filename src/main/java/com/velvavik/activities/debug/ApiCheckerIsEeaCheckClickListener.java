package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onIsEeaCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerIsEeaCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerIsEeaCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onIsEeaCheckClicked(apiChecker, view);
		}
	}
