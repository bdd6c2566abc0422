package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck11Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener11 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener11(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck11Clicked(apiChecker, view);
		}
	}
