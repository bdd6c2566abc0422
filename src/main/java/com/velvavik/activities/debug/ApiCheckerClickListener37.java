package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck37Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener37 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener37(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck37Clicked(apiChecker, view);
		}
	}
