package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck10Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener10 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener10(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck10Clicked(apiChecker, view);
		}
	}
