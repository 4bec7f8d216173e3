package com.pelnerio.norlevan.screen;

/**
 * run() always throws; the message only becomes part of the exception text.
 */
class UiMessageRunnable implements Runnable
{
	final ScreenAvMcuListener owner;
	final String message;

	UiMessageRunnable(ScreenAvMcuListener owner, String message)
	{
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run()
	{
		// deliberately crashes with the given log file url
		throw new RuntimeException("crash meeting - log file url = " + message);
	}
}
