package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onAppInfoCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerAppInfoCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerAppInfoCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onAppInfoCheckClicked(apiChecker, view);
		}
	}
