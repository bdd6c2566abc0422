package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onNpgDevicesCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerNpgDevicesCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerNpgDevicesCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onNpgDevicesCheckClicked(apiChecker, view);
		}
	}
