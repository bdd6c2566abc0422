package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck34Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener34 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener34(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck34Clicked(apiChecker, view);
		}
	}
