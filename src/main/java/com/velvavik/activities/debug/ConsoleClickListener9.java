package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickLaunchTv with the captured Console instance.
 */
public final class ConsoleClickListener9 implements View.OnClickListener {
	public final Console console;

	public ConsoleClickListener9(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickLaunchTv(console, view);
		}
	}
