package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck3Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener3 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener3(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck3Clicked(apiChecker, view);
		}
	}
