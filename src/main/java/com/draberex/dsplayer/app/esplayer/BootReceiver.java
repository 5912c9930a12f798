/*
 * Launches MainActivity once the device reports that booting has completed, and ignores every
 * other broadcast it receives.
 */
package com.draberex.dsplayer.app.esplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	
	private final String action = Intent.ACTION_BOOT_COMPLETED;
		
	@Override
	public void onReceive( Context context, Intent intent ) {
		if ( action.equals( intent.getAction() )) {
			Intent i = new Intent( context, MainActivity.class );
	        // A receiver's context is not an activity, so starting one from here needs a new task.
	        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	         context.startActivity( i );
		}
	}
}
