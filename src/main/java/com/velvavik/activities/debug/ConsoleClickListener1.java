package com.velvavik.activities.debug;

import android.view.View;

/**
 * Shared singleton forwarding to Console.clickNoOp, which needs no Console instance.
 */
public final class ConsoleClickListener1 implements View.OnClickListener {
	public static final ConsoleClickListener1 instance = new ConsoleClickListener1();

	private ConsoleClickListener1(){
		super();
	}
	
	@Override
	public final void onClick(final View view){
		Console.clickNoOp(view);
		}
	}
