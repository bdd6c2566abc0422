package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickUploadApk with the captured Console instance.
 */
public final class ConsoleClickListener14 implements View.OnClickListener {
	public final Console console;

	public ConsoleClickListener14(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickUploadApk(console, view);
		}
	}
