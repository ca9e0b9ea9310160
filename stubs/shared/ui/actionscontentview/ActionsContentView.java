/*
 * Stand-in for the unpublished sliding panel: two children, the actions panel (first) and the
 * content (second). The content covers the panel and slides aside to show it.
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ActionsContentView extends ViewGroup {
	private static final float ACTIONS_WIDTH = 0.8f;
	private boolean actionsShown;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private View actions() {
		return getChildAt(0);
	}

	private View content() {
		return getChildAt(1);
	}

	public boolean isActionsShown() {
		return actionsShown;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		actions().setVisibility(INVISIBLE);
	}

	public void showActions() {
		actionsShown = true;
		actions().setVisibility(VISIBLE);
		requestLayout();
	}

	public void showContent() {
		actionsShown = false;
		actions().setVisibility(INVISIBLE);
		requestLayout();
	}

	public void toggleActions() {
		if (actionsShown) {
			showContent();
		} else {
			showActions();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		actions().measure(MeasureSpec.makeMeasureSpec((int) (width * ACTIONS_WIDTH), MeasureSpec.EXACTLY), heightSpec);
		content().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offset = actionsShown ? actions().getMeasuredWidth() : 0;
		actions().layout(0, 0, actions().getMeasuredWidth(), b - t);
		content().layout(offset, 0, offset + r - l, b - t);
	}
}
