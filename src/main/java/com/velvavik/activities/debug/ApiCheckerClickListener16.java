package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck16Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener16 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener16(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck16Clicked(apiChecker, view);
		}
	}
