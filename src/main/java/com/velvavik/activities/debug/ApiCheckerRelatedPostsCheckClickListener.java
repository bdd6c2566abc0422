package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onRelatedPostsCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerRelatedPostsCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerRelatedPostsCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onRelatedPostsCheckClicked(apiChecker, view);
		}
	}
