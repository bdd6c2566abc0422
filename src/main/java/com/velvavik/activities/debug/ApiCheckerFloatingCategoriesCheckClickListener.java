package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onFloatingCategoriesCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerFloatingCategoriesCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerFloatingCategoriesCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onFloatingCategoriesCheckClicked(apiChecker, view);
		}
	}
