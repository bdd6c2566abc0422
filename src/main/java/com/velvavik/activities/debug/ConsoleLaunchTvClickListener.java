/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickLaunchTv handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleLaunchTvClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleLaunchTvClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickLaunchTv(console, view);
		}
	}
