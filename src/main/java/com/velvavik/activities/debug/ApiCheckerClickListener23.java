package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck23Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener23 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener23(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck23Clicked(apiChecker, view);
		}
	}
