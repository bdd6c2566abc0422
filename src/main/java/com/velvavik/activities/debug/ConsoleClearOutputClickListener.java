/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickClearOutput handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleClearOutputClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleClearOutputClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickClearOutput(console, view);
		}
	}
