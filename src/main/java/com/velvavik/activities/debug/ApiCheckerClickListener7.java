package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck7Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener7 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener7(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck7Clicked(apiChecker, view);
		}
	}
