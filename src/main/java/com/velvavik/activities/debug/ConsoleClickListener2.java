package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickClearOutput with the captured Console instance.
 */
public final class ConsoleClickListener2 implements View.OnClickListener {
	public final Console console;

	public ConsoleClickListener2(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickClearOutput(console, view);
		}
	}
