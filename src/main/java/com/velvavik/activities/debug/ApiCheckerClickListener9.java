package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck9Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener9 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener9(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck9Clicked(apiChecker, view);
		}
	}
