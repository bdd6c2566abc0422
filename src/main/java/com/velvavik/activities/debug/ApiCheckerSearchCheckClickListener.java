package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onSearchCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerSearchCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerSearchCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onSearchCheckClicked(apiChecker, view);
		}
	}
