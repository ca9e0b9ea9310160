/*
 * Reacts to connectivity broadcasts by checking Wi-Fi and then mobile data. Once either is
 * connected, it reloads the main content and, if it is not yet loaded, the monthly offer. It then
 * disables its own manifest component, so further broadcasts stop reaching it until
 * setEnabledState enables it again.
 */
package cyvobex.android.phone.JOMApp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.MonthlyOffer;

public class ConnectivityReceiver extends BroadcastReceiver {
	/**
	 * Status meaning neither network is connected; it differs from both TYPE_WIFI and TYPE_MOBILE.
	 */
	static final int TYPE_NONE = -1;
	
	@Override
	public void onReceive(Context context, final Intent intent) {
		int status = TYPE_NONE;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				status = ConnectivityManager.TYPE_WIFI;
			}
		}
		
		// Checked after Wi-Fi, so when both are connected the status ends as mobile; either value
		// counts as online below.
		activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (activeNetwork != null) {
			try {
				if (activeNetwork.isConnected()) {
					status = ConnectivityManager.TYPE_MOBILE;
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		
		if (status != TYPE_NONE) {
			if (ContentContainer.instance != null) {
				ContentContainer.instance.reload();
			}
			
			if (MonthlyOffer.instance != null && !MonthlyOffer.instance.loaded) {
				MonthlyOffer.instance.reload();
			}
			
			setEnabledState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		}
	}
	
	public static void setEnabledState(Context context, int enabledState) {
		ComponentName component = new ComponentName(context, ConnectivityReceiver.class);
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		pm.setComponentEnabledSetting(component, enabledState, PackageManager.DONT_KILL_APP);
	}
}
