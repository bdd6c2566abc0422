package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickRoot with the captured Console instance.
 */
public final class ConsoleClickListener12 implements View.OnClickListener {
	public final Console console;

	public ConsoleClickListener12(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickRoot(console, view);
		}
	}
