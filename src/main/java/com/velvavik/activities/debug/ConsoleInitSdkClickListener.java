/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickInitSdk handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleInitSdkClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleInitSdkClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickInitSdk(console, view);
		}
	}
