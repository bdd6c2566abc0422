package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onPositivesListCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerPositivesListCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerPositivesListCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onPositivesListCheckClicked(apiChecker, view);
		}
	}
