/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickRoot handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleRootClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleRootClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickRoot(console, view);
		}
	}
