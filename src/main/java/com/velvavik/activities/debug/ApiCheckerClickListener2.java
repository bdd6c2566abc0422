package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck2Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener2 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener2(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck2Clicked(apiChecker, view);
		}
	}
