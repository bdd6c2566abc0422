package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck13Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener13 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener13(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck13Clicked(apiChecker, view);
		}
	}
