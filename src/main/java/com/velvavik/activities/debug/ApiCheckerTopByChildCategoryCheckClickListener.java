package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onTopByChildCategoryCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerTopByChildCategoryCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerTopByChildCategoryCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onTopByChildCategoryCheckClicked(apiChecker, view);
		}
	}
