package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to ApiChecker.onVirusReportCheckClicked with the captured checker and clicked view.
 */
public final class ApiCheckerVirusReportCheckClickListener implements View.OnClickListener {
	public final ApiChecker apiChecker;

	public ApiCheckerVirusReportCheckClickListener(final ApiChecker apiChecker){
		this.apiChecker = apiChecker;
	}
	
	@Override
	public final void onClick(final View view){
		ApiChecker.onVirusReportCheckClicked(apiChecker, view);
		}
	}
