/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickDeviceData handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleDeviceDataClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleDeviceDataClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickDeviceData(console, view);
		}
	}
