/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickTrackingStatus handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleTrackingStatusClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleTrackingStatusClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickTrackingStatus(console, view);
		}
	}
