package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onNpgStableVersionsCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerNpgStableVersionsCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerNpgStableVersionsCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onNpgStableVersionsCheckClicked(apiChecker, view);
		}
	}
