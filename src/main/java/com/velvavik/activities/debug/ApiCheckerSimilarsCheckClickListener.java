package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onSimilarsCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerSimilarsCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerSimilarsCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onSimilarsCheckClicked(apiChecker, view);
		}
	}
