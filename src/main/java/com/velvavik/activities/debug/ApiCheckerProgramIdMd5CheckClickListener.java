package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onProgramIdMd5CheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerProgramIdMd5CheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerProgramIdMd5CheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onProgramIdMd5CheckClicked(apiChecker, view);
		}
	}
