package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCheck38Clicked with the captured checker and clicked view.
 */
public final class ApiCheckerClickListener38 implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerClickListener38(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCheck38Clicked(apiChecker, view);
		}
	}
