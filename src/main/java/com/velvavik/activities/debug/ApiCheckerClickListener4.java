package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck4Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener4 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener4(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck4Clicked(apiChecker, view);
		}
	}
