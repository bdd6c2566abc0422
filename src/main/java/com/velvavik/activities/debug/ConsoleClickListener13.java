package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickReadDatabase with the captured Console instance.
 */
public final class ConsoleClickListener13 implements View.OnClickListener {
	public final Console console;

	public ConsoleClickListener13(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickReadDatabase(console, view);
		}
	}
