package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onOldVersionsCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerOldVersionsCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerOldVersionsCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onOldVersionsCheckClicked(apiChecker, view);
		}
	}
