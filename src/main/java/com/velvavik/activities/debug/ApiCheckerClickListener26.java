package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck26Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener26 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener26(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck26Clicked(apiChecker, view);
		}
	}
