/*
 * Keeps one TestActivity and forwards every click, together with the clicked view, to the static
 * TestActivity.onExecuteClicked handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class TestActivityClickListener implements View.OnClickListener {
	public final TestActivity testActivity;

	public TestActivityClickListener(final TestActivity testActivity){
		this.testActivity = testActivity;
	}
	
	@Override
	public final void onClick(final View view){
		TestActivity.onExecuteClicked(testActivity, view);
		}
	}
