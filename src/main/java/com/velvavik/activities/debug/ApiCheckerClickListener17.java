package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck17Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener17 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener17(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck17Clicked(apiChecker, view);
		}
	}
