package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onUrlByFileIdResumeCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerUrlByFileIdResumeCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerUrlByFileIdResumeCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onUrlByFileIdResumeCheckClicked(apiChecker, view);
		}
	}
