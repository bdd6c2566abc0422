/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickReadDatabase handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleReadDatabaseClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleReadDatabaseClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickReadDatabase(console, view);
		}
	}
