package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onProgramDayCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerProgramDayCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerProgramDayCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onProgramDayCheckClicked(apiChecker, view);
		}
	}
