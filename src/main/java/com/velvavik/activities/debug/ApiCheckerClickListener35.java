package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck35Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener35 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener35(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck35Clicked(apiChecker, view);
		}
	}
