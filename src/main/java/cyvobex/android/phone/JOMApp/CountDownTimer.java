/*
 * Drives a countdown by reposting one Runnable on a Handler tied to the creating thread's looper,
 * or to the main looper when that thread has none. start() fixes the end time on the elapsed-time
 * clock, drops any queued step and posts a new one. Each step measures the time left, then ticks,
 * waits or finishes, and cancel() sets a flag and removes the queued step.
 */
package cyvobex.android.phone.JOMApp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down on the thread that made it, calling onTick every interval and onFinish at the end.
 * cancel() stops further ticks and the finish, also when called from onTick.
 */
public abstract class CountDownTimer {
	private final long mMillisInFuture;
	private final long mCountdownInterval;
	private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private long mStopTimeInFuture;
	private boolean mCancelled;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			if (mCancelled) {
				return;
			}
			long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
			if (millisLeft <= 0) {
				onFinish();
				return;
			}
			// With 3000 ms and a 1000 ms interval, ticks come near 2999 and 1999 left. Near 999
			// left, below the interval, it waits out that remainder without a tick and then calls
			// onFinish.
			if (millisLeft < mCountdownInterval) {
				mHandler.postDelayed(this, millisLeft);
				return;
			}
			onTick(millisLeft);
			if (!mCancelled) {
				mHandler.postDelayed(this, Math.min(mCountdownInterval, millisLeft));
			}
		}
	};

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public synchronized final CountDownTimer start() {
		mCancelled = false;
		mHandler.removeCallbacks(mStep);
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.post(mStep);
		return this;
	}

	public synchronized final void cancel() {
		mCancelled = true;
		mHandler.removeCallbacks(mStep);
	}
}
