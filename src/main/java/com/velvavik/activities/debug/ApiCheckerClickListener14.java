package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck14Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener14 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener14(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck14Clicked(apiChecker, view);
		}
	}
