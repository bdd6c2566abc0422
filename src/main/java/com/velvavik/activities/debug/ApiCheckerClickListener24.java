package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck24Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener24 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener24(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck24Clicked(apiChecker, view);
		}
	}
