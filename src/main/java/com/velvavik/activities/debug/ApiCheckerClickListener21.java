package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck21Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener21 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener21(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck21Clicked(apiChecker, view);
		}
	}
