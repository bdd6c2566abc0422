package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck33Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener33 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener33(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck33Clicked(apiChecker, view);
		}
	}
