package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck30Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener30 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener30(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck30Clicked(apiChecker, view);
		}
	}
