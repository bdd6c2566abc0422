package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck1Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener1 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener1(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck1Clicked(apiChecker, view);
		}
	}
