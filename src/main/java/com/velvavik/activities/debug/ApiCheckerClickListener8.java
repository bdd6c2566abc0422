package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck8Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener8 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener8(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck8Clicked(apiChecker, view);
		}
	}
