/*
 * LinearLayout that tells a removed child of either Friendly layout type about the removal by
 * calling its onRemove with this parent. The base onRemove does nothing, so subclasses override it
 * to react.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FriendlyLinearLayout extends LinearLayout
{
    public FriendlyLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void removeView(View v)
    {
        // The child is detached before it is notified, so onRemove sees it already out of this
        // parent.
        super.removeView(v);

        if (v instanceof FriendlyLinearLayout)
        {
            ((FriendlyLinearLayout)v).onRemove(this);
        }
        else if (v instanceof FriendlyRelativeLayout)
        {
            ((FriendlyRelativeLayout)v).onRemove(this);
        }
    }

    protected void onRemove(ViewGroup parent)
    {
    }
}
