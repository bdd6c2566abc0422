/*
 * Captures a TestActivity and a text, so running this later passes that same text to
 * TestActivity.appendOutput.
 */
package com.velvavik.activities.debug;

public final class TestActivityRunnable implements Runnable {
	public final TestActivity testActivity;
	public final String text;

	public TestActivityRunnable(final TestActivity testActivity, final String text){
		this.testActivity = testActivity;
		this.text = text;
	}
	
	@Override
	public final void run(){
		TestActivity.appendOutput(testActivity, text);
		}
	}
