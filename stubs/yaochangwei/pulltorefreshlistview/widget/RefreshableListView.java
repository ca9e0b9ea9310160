/*
 * Stand-in for the unpublished pull-to-refresh list: a ListView whose row 0 is the pull header.
 * Dragging the list down past the header while it is at the top and letting go runs the update
 * task: onUpdateStart, then updateBackground off the main thread, then updateUI on it.
 */
package yaochangwei.pulltorefreshlistview.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class RefreshableListView extends ListView {

	public interface OnUpdateTask {
		void onUpdateStart();

		void updateBackground();

		void updateUI();
	}

	private final TextView header;
	private OnUpdateTask updateTask;
	private float downY = -1;
	private boolean updating;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("Pull down to refresh");
		addHeaderView(header, null, false);
	}

	public void setOnUpdateTask(OnUpdateTask task) {
		updateTask = task;
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = atTop() ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY < 0 && atTop()) {
					downY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				float pulled = downY < 0 ? 0 : event.getY() - downY;
				downY = -1;
				if (pulled > Math.max(header.getHeight(), 1) && atTop()) {
					update();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				downY = -1;
				break;
		}
		return super.onTouchEvent(event);
	}

	private void update() {
		if (updateTask == null || updating) {
			return;
		}
		updating = true;
		header.setText("Loading...");
		updateTask.onUpdateStart();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				updateTask.updateBackground();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				updateTask.updateUI();
				header.setText("Pull down to refresh");
				updating = false;
			}
		}.execute();
	}
}
