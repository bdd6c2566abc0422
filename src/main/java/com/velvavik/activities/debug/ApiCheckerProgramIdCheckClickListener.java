package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onProgramIdCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerProgramIdCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerProgramIdCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onProgramIdCheckClicked(apiChecker, view);
		}
	}
