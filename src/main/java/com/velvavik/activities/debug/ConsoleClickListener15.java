package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickTracking with the captured Console instance.
 */
public final class ConsoleClickListener15 implements View.OnClickListener {
	public final Console console;

	public ConsoleClickListener15(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickTracking(console, view);
		}
	}
