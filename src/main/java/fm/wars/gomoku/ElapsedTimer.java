/*
 * Measures time since a given start minus an offset, clamping results below zero to 0, and posts a
 * callback to the creating thread's looper at a fixed period until stop is called.
 */
package fm.wars.gomoku;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class ElapsedTimer {
	private long startTime;

	private long offset = 0;

	private long period = 500;
	
	private Timer timer;

	public ElapsedTimer(long startTime, Runnable handler) {
		this(startTime, handler, 0, 500);
	}

	/**
	 * Example: startTime 1000, offset 200 and now 1500 give 300, while now 1100 gives a raw -100,
	 * which is clamped to 0.
	 */
	public long getElapsedMillis() {
		long result = (System.currentTimeMillis() - startTime - offset);
		if (result < 0) return 0;
		return result;
	}
	
	public long stop() {
		long result = System.currentTimeMillis();
		timer.cancel();
		timer = null;
		result -= startTime;
		result -= offset;
		if (result < 0) { return 0; }
		return result;
	}

	public ElapsedTimer(long startTime, final Runnable handler, long offset, long period) {
		this.offset = offset;
		this.period = period;
		this.startTime = startTime;
		
		// new Handler() binds to this thread's Looper, so construct the timer on a looper thread.
		final Handler looperHandler = new Handler();
		
		timer = new Timer(false);
		
		// Runs the handler on the creating thread's looper at each tick
		timer.scheduleAtFixedRate(new TimerTask() {
		
			@Override
			public void run() { 
				looperHandler.post(handler);
			}
			
		}, this.offset, this.period);
	}
}
