package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onUrlByFileIdCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerUrlByFileIdCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerUrlByFileIdCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onUrlByFileIdCheckClicked(apiChecker, view);
		}
	}
