package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onRecoverPasswordCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerRecoverPasswordCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerRecoverPasswordCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onRecoverPasswordCheckClicked(apiChecker, view);
		}
	}
