package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck39Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener39 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener39(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck39Clicked(apiChecker, view);
		}
	}
