/*
 * Final step of password recovery. Once inflated, it logs a screen view, applies asset fonts and
 * shows the email held in LoginContainer.instance.recoveryEmail. That field is read only once,
 * here, so it has to be set before this layout is inflated. The return button logs a press, clears
 * ContentContainer's stack and loads a freshly inflated login layout.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;

public class PasswordRecoveryEnd extends RelativeLayout {

	String className;
	ResponsiveButton returnBtn;
	TextView passRecoveryTxtView;
	TextView emailedTxtView;
	TextView emailTxtView;
	
	public PasswordRecoveryEnd(Context context, AttributeSet attrs) {
		super(context, attrs);
		className = this.getClass().getSimpleName();

	}
	
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	    
	    // The screen name is set before the hit is sent, so the view is recorded under this
	    // class's simple name.
	    JOMApplication.instance.mTracker.setScreenName(this.className);
	 	JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    	
	   
	    Typeface museoSans700 = null;
	    Typeface museoSlab500 = null;
	   
	    // Fonts are read from assets only at runtime; in the layout editor both variables stay
	    // null.
	    if (!isInEditMode()) {
		    museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		    museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
	    }
	    
	    this.passRecoveryTxtView = (TextView)findViewById(R.id.passRecoveryEndTitleTxtView);
	    this.emailedTxtView = (TextView)findViewById(R.id.passRecoveryEndYourPassTxtView);
	    this.emailTxtView = (TextView)findViewById(R.id.passRecoveryEndUserEmailTxtView);
	    this.returnBtn = (ResponsiveButton)findViewById(R.id.passRecoveryEndReturnBtn);
	    
	    this.passRecoveryTxtView.setTypeface(museoSans700);
	    this.emailedTxtView.setTypeface(museoSlab500);
	    this.emailTxtView.setTypeface(museoSlab500);
	    
	    this.emailTxtView.setText(LoginContainer.instance.recoveryEmail);
	    
	    
	    this.returnBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(PasswordRecoveryEnd.this.className + ":return_button").build());
				
				// The stack is cleared before the login layout is loaded. Inflating with a null
				// parent means layout attributes on the login root are not turned into layout
				// params here.
				ContentContainer.instance.clearStack();
				
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				RelativeLayout nib = (RelativeLayout) inflater.inflate(R.layout.login, null);
				
				ContentContainer.instance.loadNib(nib, true, false);
			}
		});
	}
}
