package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck29Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener29 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener29(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck29Clicked(apiChecker, view);
		}
	}
