package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onYoutubeVideoCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerYoutubeVideoCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerYoutubeVideoCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onYoutubeVideoCheckClicked(apiChecker, view);
		}
	}
