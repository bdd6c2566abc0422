package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onPermissionsCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerPermissionsCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerPermissionsCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onPermissionsCheckClicked(apiChecker, view);
		}
	}
