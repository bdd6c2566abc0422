package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onRunAllChecksClicked with the captured checker and clicked view.
 */
public final class ApiCheckerRunAllChecksClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerRunAllChecksClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onRunAllChecksClicked(apiChecker, view);
		}
	}
