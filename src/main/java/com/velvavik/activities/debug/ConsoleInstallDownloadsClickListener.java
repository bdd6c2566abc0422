/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickInstallDownloads handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleInstallDownloadsClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleInstallDownloadsClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickInstallDownloads(console, view);
		}
	}
