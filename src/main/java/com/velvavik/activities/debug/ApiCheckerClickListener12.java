package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck12Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener12 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener12(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck12Clicked(apiChecker, view);
		}
	}
