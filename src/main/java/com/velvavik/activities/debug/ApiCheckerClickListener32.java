package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck32Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener32 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener32(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck32Clicked(apiChecker, view);
		}
	}
