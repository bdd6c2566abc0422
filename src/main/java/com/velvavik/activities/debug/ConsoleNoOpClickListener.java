/*
 * A single shared instance, since the constructor is private, passes each clicked view alone to
 * Console.clickNoOp, with no Console held.
 */
package com.velvavik.activities.debug;

import android.view.View;

public final class ConsoleNoOpClickListener implements View.OnClickListener {
	public static final ConsoleNoOpClickListener instance = new ConsoleNoOpClickListener();

	private ConsoleNoOpClickListener(){
		super();
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickNoOp(view);
		}
	}
