package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck6Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener6 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener6(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck6Clicked(apiChecker, view);
		}
	}
