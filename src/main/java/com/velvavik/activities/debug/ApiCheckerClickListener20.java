package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck20Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener20 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener20(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck20Clicked(apiChecker, view);
		}
	}
