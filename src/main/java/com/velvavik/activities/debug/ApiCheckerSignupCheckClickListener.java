package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onSignupCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerSignupCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerSignupCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onSignupCheckClicked(apiChecker, view);
		}
	}
