package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck27Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener27 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener27(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck27Clicked(apiChecker, view);
		}
	}
