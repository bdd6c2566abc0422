package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onReviewsCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerReviewsCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerReviewsCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onReviewsCheckClicked(apiChecker, view);
		}
	}
