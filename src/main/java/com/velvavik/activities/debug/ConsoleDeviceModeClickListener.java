/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickDeviceMode handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleDeviceModeClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleDeviceModeClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickDeviceMode(console, view);
		}
	}
