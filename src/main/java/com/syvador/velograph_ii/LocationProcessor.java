/*
 * Runs a GPS fix search for VelographII_act and drives its on-screen countdown.
 * StartLocationSearch registers for GPS updates and starts a timer whose ticks, moved to the UI
 * thread, count down a 180-second window through SetTimeToEnd; if it ends without a fix,
 * NoLocationSet is called and the search stops. The first fix replaces that timer with a 10-second
 * refinement phase in which only more accurate fixes overwrite the stored one, after which updates
 * are removed and ApplyLocationAction is called. The timer, both step counters and curr_location
 * are shared between the listener callbacks and the timer task.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationProcessor implements LocationListener {

	
	private VelographII_act a_parent;
	LocationManager locationManager;
	boolean LocationEnabled;
    boolean location_search = false;
	public CurrLocation curr_location;
	private Timer timer = null;
	/**
	 * Each step count must equal its wait time divided by its period in seconds: 180 / 10 = 18 for
	 * the search and 10 / 1 = 10 for refinement.
	 */
	public static final int full_wait_time = 180;
	public static final int max_steps_count = 18;//int(full_wait_time/(update_timeout/1000))
	public static final int update_timeout = 10000;
	int curr_wait_step = 0;
	public static final int full_wait_time2 = 10;
	public static final int max_steps_count2 = 10;//int(full_wait_time2/(update_timeout2/1000))
	public static final int update_timeout2 = 1000;
	int curr_wait_step2 = 0;
	
	
	/**
	 * If the provider check throws, the constructor returns before curr_location is created and
	 * LocationEnabled stays false, so StartLocationSearch refuses to start.
	 */
	LocationProcessor(VelographII_act parent_act){
		a_parent = parent_act;
		locationManager = (LocationManager) a_parent.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		try
		{
			LocationEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		}
		catch (IllegalArgumentException e)
		{
			LocationEnabled = false;
			return;
		}
		curr_location = new CurrLocation();
	}
	
	/**
	 * Besides stopping the timer and updates, it clears location_set, so the next search starts
	 * without a fix.
	 */
	public void cancel() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		curr_location.location_set = false;
		locationManager.removeUpdates(this);
	}

	public boolean LocationIsEnabled()
	{
		return LocationEnabled;		
	}
	
	/**
	 * Any exception from requestLocationUpdates, including a missing-permission SecurityException,
	 * returns false before the timer is created. Zero minimum time and distance ask for every
	 * update. The first tick comes after 1 s, then one every 10 s.
	 */
	public boolean StartLocationSearch(){
		if (!LocationEnabled) return false;
		try {
			curr_location.satellite = 0;				
			locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 0, 0, this);
			location_search = true;
			curr_location.location_set = false;
		} catch(IllegalArgumentException e) {
			return false;
	    } catch (RuntimeException ex) {
	    	return false;
		} catch (Exception e) {
        	return false;
        }	
        if (timer != null) 
        {
			timer.cancel();
		}
		timer = new Timer();
		curr_wait_step = 0;
		TimerTask task = new SearchTask(0);			
		timer.schedule(task, 1000, update_timeout);	
		return true;
	}
	
	
	
	
	/**
	 * onFail true clears location_search; false, used after a successful refinement, leaves it
	 * set. The timer is cancelled either way.
	 */
	public void StopLocationSearch(boolean onFail){
		try
		{
		    locationManager.removeUpdates(this);
		    if (onFail) {
		    	location_search = false;
		    }
		}
		catch( IllegalArgumentException e ){}
		if (timer != null)
		{
  			timer.cancel();		  		
	    }
		timer = null;
	}
	


	class SearchTask extends TimerTask {

		private int type;// 0 - search location, 1 - after location

		SearchTask(int type){
			this.type = type;
		}
		@Override
		public void run() {
			a_parent.runOnUiThread(new Runnable() {
				public void run() {
					switch (type){
					case 0:{
						// Trace: tick k leaves curr_wait_step at k and shows (18 - k) * 10
						// seconds, so tick 1 shows 2:50 and tick 17 shows 0:10. Tick 18, about 171
						// s after the start, sees 17 > 16 and times out.
						if (curr_wait_step > (max_steps_count-2)){
							if (!curr_location.location_set){
								a_parent.NoLocationSet();
							}
							StopLocationSearch(true);
							return;
						}
						curr_wait_step++;
						int steps = max_steps_count - curr_wait_step;
						int waitsec = steps*full_wait_time/max_steps_count;
						a_parent.SetTimeToEnd(waitsec/60, waitsec%60, curr_location.satellite);
						break;
						}
					case 1:{
						// waitsec is counted in tenths, steps * 100 / 10, and dividing by 10 gives
						// whole seconds. Ticks 1 to 9 show 9 down to 1, and tick 10, about 9.5 s
						// after the first fix, finishes.
						if (curr_wait_step2 > (max_steps_count2-2)){
							StopLocationSearch(false);
							a_parent.ApplyLocationAction();
							return;
						}
						curr_wait_step2++;
						int steps = max_steps_count2 - curr_wait_step2;
						int waitsec = steps*full_wait_time2*10/max_steps_count2;
						a_parent.SetTimeToEnd(waitsec/10, curr_location.satellite);
						break;}
					}
				}
			});
		}
	}
	


    public class CurrLocation { 
		public boolean location_set = false;
		double latitude = 0;
		double longitude = 0;
		float accuracy = 0;
		Location location;
		int satellite = 0;
		
        /**
         * Marks the fix as set only after copying coordinates and accuracy from the given
         * Location.
         */
        public void SetLocation(Location l){
        	location = l;
        	latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            location_set = true;
        }
    }
	


	/**
	 * Only GPS fixes count. The first one starts the refinement timer in place of the search
	 * timer, which ends the 180-second countdown. Later fixes replace it only when their accuracy
	 * radius is strictly smaller: a stored 12 m is replaced by 8 m but not by another 12 m.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location==null) {
			return;
		}
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			Bundle extras = location.getExtras();
			if (extras != null) {
				// Bundle.getInt returns 0 when the "satellites" key is absent.
				curr_location.satellite = extras.getInt("satellites");
			}
			if (!curr_location.location_set) {
				curr_location.SetLocation(location);
				if (timer != null) {
		  			timer.cancel();		  		
			    }
				timer = new Timer();
				curr_wait_step2 = 0;
				TimerTask task = new SearchTask(1);			
				timer.schedule(task, 500, update_timeout2);
			} else {
				if (location.getAccuracy() < curr_location.accuracy) {
					curr_location.SetLocation(location);
				}
			}			
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
	}


	@Override
	public void onProviderEnabled(String provider) {
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			curr_location.satellite = extras.getInt("satellites");
	    }
	}

}
