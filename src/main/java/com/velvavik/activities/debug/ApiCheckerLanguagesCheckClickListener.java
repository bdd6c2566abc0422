package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onLanguagesCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerLanguagesCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerLanguagesCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onLanguagesCheckClicked(apiChecker, view);
		}
	}
