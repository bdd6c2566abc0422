/*
 * Keeps one Console and forwards every click, together with the clicked view, to the static
 * Console.clickUploadApk handler.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleUploadApkClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleUploadApkClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickUploadApk(console, view);
		}
	}
