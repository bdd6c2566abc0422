package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickOpenTest with the captured Console instance.
 */
public final class ConsoleClickListener4 implements View.OnClickListener {
	public final Console console;

	public ConsoleClickListener4(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickOpenTest(console, view);
		}
	}
