package com.dalvitix.dev18.hebrewaudiobible;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop, e.g. to blink the
 * time of a paused track.
 */
public class BlinkTimer
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (running)
			{
				task.run();
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
