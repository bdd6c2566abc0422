package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck15Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener15 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener15(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck15Clicked(apiChecker, view);
		}
	}
