/*
 * Runs the background Runnable on a worker thread and then callback on the UI thread, skipping
 * each one if the task was cancelled; background must be set before execute.
 */
package cyvobex.android.phone.JOMApp;

import android.os.AsyncTask;

public class GenericAsyncTask extends AsyncTask<Void, Void, Void> {
	public Runnable background;
	public Runnable callback;
	public Object result;
	
	@Override
	protected Void doInBackground(Void... params) {
		if (!isCancelled()) {
			background.run();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (callback != null && !isCancelled()) {
			callback.run();
		}
	}
}
