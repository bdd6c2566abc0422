package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onChildrenCategoriesCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerChildrenCategoriesCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerChildrenCategoriesCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onChildrenCategoriesCheckClicked(apiChecker, view);
		}
	}
