package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck31Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener31 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener31(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck31Clicked(apiChecker, view);
		}
	}
