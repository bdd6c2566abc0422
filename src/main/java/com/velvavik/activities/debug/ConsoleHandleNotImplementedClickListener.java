/*
 * Adapts a view's click callback to a static Console method. The Console given at construction is
 * kept in a public final field and passed with every clicked view.
 */
package com.velvavik.activities.debug;

import android.view.View;

/**
 * Forwards clicks to Console.clickHandleNotImplemented with the captured Console instance.
 */
public final class ConsoleHandleNotImplementedClickListener implements View.OnClickListener {
	public final Console console;

	public ConsoleHandleNotImplementedClickListener(final Console console){
		this.console = console;
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickHandleNotImplemented(console, view);
		}
	}
