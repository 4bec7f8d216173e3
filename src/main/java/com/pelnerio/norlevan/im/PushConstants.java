/*
 * Holds fixed push settings: a source name, an account, push marked supported but disabled, and
 * static limits set when the class loads.
 */
package com.pelnerio.norlevan.im;

public abstract class PushConstants
{

	public static final String getPushSource()
	{
		return "pushtt";
	}

	public static final String getPushAccount()
	{
		return "pushtt@ptt";
	}

	public static boolean isPushEnabled()
	{
		return false;
	}

	public static boolean isPushSupported()
	{
		return true;
	}

	public static int retryLimit;
	public static int queueCapacity;
	public static int batchSize;
	public static int maxPushBatch;

	static
	{
		retryLimit = 15;
		queueCapacity = 100;
		batchSize = 20;
		// Copies queueCapacity (100) once at class load, so later changes to queueCapacity do not
		// reach it.
		maxPushBatch = queueCapacity;
	}
}
