package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck25Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener25 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener25(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck25Clicked(apiChecker, view);
		}
	}
