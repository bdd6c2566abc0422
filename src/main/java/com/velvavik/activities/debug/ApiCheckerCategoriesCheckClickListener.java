package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onCategoriesCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerCategoriesCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerCategoriesCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onCategoriesCheckClicked(apiChecker, view);
		}
	}
