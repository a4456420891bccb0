package com.tornevex.HouseOfFun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Watchdog for the UI thread. While started, a background thread posts a tick to the main looper
 * every second; a tick that has not run after STALL_MS means the UI thread is stuck, and the stall
 * is logged once with the UI thread's stack (SentryLogcatAdapter keeps it as a breadcrumb). The
 * end of the stall is logged too. stop() pauses the watch, start() resumes it, shutdown() ends the
 * thread for good.
 */
public class UiAnrWatcher
{
	private static final String TAG = "UiAnrWatcher";
	private static final long TICK_INTERVAL_MS = 1000;
	private static final long STALL_MS = 4000;

	private final Handler m_uiHandler;
	private final Object m_lock = new Object();
	private Thread m_thread = null;
	private boolean m_running = false;
	private boolean m_shutdown = false;
	private volatile long m_lastTickSeq = 0;

	public UiAnrWatcher(Context context)
	{
		m_uiHandler = new Handler(context.getMainLooper());
	}

	public void start()
	{
		synchronized (m_lock)
		{
			if (m_shutdown)
				return;
			m_running = true;
			if (m_thread == null)
			{
				m_thread = new Thread(this::watch, "UiAnrWatcher");
				m_thread.setDaemon(true);
				m_thread.setPriority(Thread.MIN_PRIORITY);
				m_thread.start();
			}
			m_lock.notifyAll();
		}
	}

	public void stop()
	{
		synchronized (m_lock)
		{
			m_running = false;
			m_lock.notifyAll();
		}
	}

	public void shutdown()
	{
		synchronized (m_lock)
		{
			m_running = false;
			m_shutdown = true;
			m_lock.notifyAll();
			if (m_thread != null)
				m_thread.interrupt();
			m_thread = null;
		}
		m_uiHandler.removeCallbacksAndMessages(null);
	}

	private boolean waitUntilRunning() throws InterruptedException
	{
		synchronized (m_lock)
		{
			while (!m_running && !m_shutdown)
				m_lock.wait();
			return !m_shutdown;
		}
	}

	private boolean isRunning()
	{
		synchronized (m_lock)
		{
			return m_running && !m_shutdown;
		}
	}

	private void watch()
	{
		long seq = 0;
		try
		{
			while (waitUntilRunning())
			{
				final long tickSeq = ++seq;
				final long postedAt = SystemClock.uptimeMillis();
				m_uiHandler.post(() -> m_lastTickSeq = tickSeq);

				boolean reported = false;
				Thread.sleep(TICK_INTERVAL_MS);
				// A pause (stop) while waiting ends this round without a report.
				while (m_lastTickSeq < tickSeq && isRunning())
				{
					final long stalledMs = SystemClock.uptimeMillis() - postedAt;
					if (!reported && stalledMs >= STALL_MS)
					{
						reportStall(stalledMs);
						reported = true;
					}
					Thread.sleep(TICK_INTERVAL_MS / 4);
				}
				if (reported && m_lastTickSeq >= tickSeq)
					LogH.w(TAG, "UI thread recovered after " + (SystemClock.uptimeMillis() - postedAt) + " ms");
			}
		}
		catch (InterruptedException e)
		{
			// shutdown() interrupts the sleep; the thread just ends.
		}
	}

	private void reportStall(long stalledMs)
	{
		Throwable uiStack = new Throwable("UI thread stack");
		uiStack.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
		SentryLogcatAdapter.w(TAG, "UI thread stalled for " + stalledMs + " ms", uiStack);
	}
}
