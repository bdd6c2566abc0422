package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck22Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener22 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener22(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck22Clicked(apiChecker, view);
		}
	}
