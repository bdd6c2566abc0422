package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck5Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener5 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener5(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck5Clicked(apiChecker, view);
		}
	}
