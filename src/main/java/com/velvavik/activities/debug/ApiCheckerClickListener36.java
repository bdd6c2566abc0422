package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck36Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener36 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener36(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck36Clicked(apiChecker, view);
		}
	}
