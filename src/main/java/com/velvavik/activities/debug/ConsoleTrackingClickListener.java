/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickTracking handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleTrackingClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleTrackingClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickTracking(console, view);
		}
	}
