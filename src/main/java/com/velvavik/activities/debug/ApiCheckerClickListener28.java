package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck28Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener28 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener28(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck28Clicked(apiChecker, view);
		}
	}
