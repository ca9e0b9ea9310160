/*
 * An image button for the navigation bar that swaps between active and inactive backgrounds and
 * loads its own layout into the content area. setResources has to run before selection, since
 * select uses the stored images and layout ID. Selecting always closes the nav drawer, and a
 * repeat tap reloads only when forced.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.MainContainer;

public class NavButton extends ImageView {
	
	private boolean _selected = false;
	private int _resIdActive;
	private int _resIdInactive;
	private int _layout;

	public NavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * With the fields still at 0, selection would use no valid resource, so this must be called
	 * first.
	 */
	public void setResources(int resIdActive, int resIdInactive, int layout){
		_resIdActive = resIdActive;
		_resIdInactive = resIdInactive;
		_layout = layout;
	}
	
	public void deselect(){
		// Already inactive buttons are left alone, so deselecting twice is harmless.
		if(_selected){
			_selected = false;
			setBackgroundResource(_resIdInactive);
		}
	}
	
	public void select(){
		select(false);
	}
	public void select(boolean force){
		MainContainer.instance.closeNav();
		
		// A first selection switches the image and loads the layout. A repeat selection does
		// nothing unless force is true, in which case it reloads without touching the image.
		if(!_selected){
			_selected = true;
			setBackgroundResource(_resIdActive);	
			loadLayout();
		}else if(force){
			loadLayout();
		}
	}
	
	private void loadLayout(){

		// The content stack and loader are reset before any screen is loaded.
		ContentContainer.instance.clearStack();
		ContentContainer.instance.loaderFinish();
		
		// The featured layout goes through loadFeatured. Any other layout is inflated against
		// MainContainer for its layout params, but not attached, and then handed to loadNib.
		if(_layout == R.layout.featured){
			MainContainer.instance.loadFeatured();
			ContentContainer.instance.clearActive();
			ContentContainer.instance.activeNibLayoutResID = R.layout.featured;
		}else{
			LayoutInflater inflater = LayoutInflater.from(this.getContext());
			ViewGroup nib = (ViewGroup)inflater.inflate(_layout, MainContainer.instance, false);
			ContentContainer.instance.loadNib(nib, true, false, _layout);
		}
	}

}
