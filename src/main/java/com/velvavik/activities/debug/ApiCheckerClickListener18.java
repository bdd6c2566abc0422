package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck18Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener18 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener18(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck18Clicked(apiChecker, view);
		}
	}
