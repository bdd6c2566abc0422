package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck19Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener19 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener19(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck19Clicked(apiChecker, view);
		}
	}
