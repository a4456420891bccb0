package com.tornevex.HouseOfFun;

/**
 * Retry policy for a failing connect: up to DEFAULT_RETRIES attempts in all, waiting
 * DEFAULT_WAIT_TIME_MS between them. errorOccured() throws once the attempts are spent.
 */
public class DownloadRetryOnException
{
	public static final int DEFAULT_RETRIES = 3;
	public static final long DEFAULT_WAIT_TIME_MS = 2000;

	private int m_retriesLeft;

	public DownloadRetryOnException()
	{
		m_retriesLeft = DEFAULT_RETRIES;
	}

	public boolean shouldRetry()
	{
		return m_retriesLeft > 0;
	}

	/**
	 * Records a failed attempt. Throws when none is left, otherwise waits before the next one.
	 */
	public void errorOccured() throws Exception
	{
		m_retriesLeft--;
		if (!shouldRetry())
			throw new Exception("Retry failed after " + DEFAULT_RETRIES + " attempts");
		Thread.sleep(DEFAULT_WAIT_TIME_MS);
	}
}
