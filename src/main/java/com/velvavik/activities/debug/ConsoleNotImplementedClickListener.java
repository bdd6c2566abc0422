/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickNotImplemented handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleNotImplementedClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleNotImplementedClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickNotImplemented(console, view);
		}
	}
