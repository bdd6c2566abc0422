package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onLoginCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerLoginCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerLoginCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onLoginCheckClicked(apiChecker, view);
		}
	}
