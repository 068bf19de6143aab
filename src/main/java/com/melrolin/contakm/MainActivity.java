/*
 * Drives a trip-odometer screen that reads the shared ContaKmService.tripData once a second and
 * shows distance, GPS status, current readings and averages in metric or imperial units. onCreate
 * picks a layout by screen density, loads the configuration and creates the DatabaseHelper. It
 * then starts a Timer whose ticks are passed to the UI thread through Timer_Tick. The start/stop
 * button starts or stops the service and an ongoing notification, choosing which by the button's
 * label. Reset can save the finished trip, then replaces tripData while keeping the unit choice
 * and writes the config, which onDestroy also does after cancelling the timer.
 */
package com.melrolin.contakm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	/**
	 * One id is shared by setNotification and cancelNotification, so stopping removes exactly the
	 * notification that starting posted.
	 */
	private static final int NOTIFICATION_ID = 1000 ;

    /**
     * English defaults are replaced by localized strings in onCreate; onOptionsItemSelected routes
     * items by comparing titles with these values, so two equal titles would both go to the first
     * branch checked.
     */
    private String MENU_EXIT = "Exit";
    private String MENU_DATABASE = "Database";
    private String MENU_UNITS   = "UnitsOfMeasure";
    
	/**
	 * The button's current text is the only start/stop state: onClickButtonStartStop compares it
	 * with startLabel to decide what to do.
	 */
	private final String startLabel = "Start";
	private final String stopLabel = "Stop";
	
	/**
	 * Metres are the base unit kept in tripData; for example 1000 m * 3.2808 gives 3280.84 ft.
	 */
	static final double MT2FEET = 3.2808399200439453;			// 1 mt = 3.2808399 feet
	/**
	 * Multiplying metres by this gives miles, so 10000 m becomes about 6.21 mi.
	 */
	static final double MILES2MT = 0.0006213712040334940; 		// 1 mt = 0.0006213712 miles
	/**
	 * Recreated on every onCreate; the reset dialog stores finished trips through it.
	 */
	public static DatabaseHelper databaseHelper = null;
	
	private Timer myTimer;

	/**
	 * Starts true, so a density matched by no case in onCreate keeps the large layout.
	 */
	private boolean isLargeScreen = true; 	// Selects the layout for high or low density screens
	
	static double mt2ft(double n){
		return n * MT2FEET;
	}

	static double ft2mt(double n){
		return n / MT2FEET;
	}

	static double mt2mi(double n){
		return n * MILES2MT;
	}

	static double mi2mt(double n){
		return n / MILES2MT;
	}

	static double mt2km(double n){
		return n / 1000;
	}

	/**
	 * 1 m/s is 3.6 km/h, so 10 m/s gives 36 km/h.
	 */
	static double ms2kmh(double n){
		return n * 3.6F;
	}

	static double ms2mph(double n){
		return n * 2.2369363F;				// 1 m/s = 2.2369363 mph
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		
		// Low, medium and TV densities get the compact layout and smaller padding; high and above
		// get the large one.
		switch(density){
		case DisplayMetrics.DENSITY_LOW: 	// 120
			isLargeScreen = false;
			break;
		case DisplayMetrics.DENSITY_MEDIUM: // 160
			isLargeScreen = false;
			break;
		case DisplayMetrics.DENSITY_TV: 	// 213
			isLargeScreen = false;
			break;
		case DisplayMetrics.DENSITY_HIGH: 	// 240
			isLargeScreen = true;
			break;
		case DisplayMetrics.DENSITY_XHIGH: 	// 320
			isLargeScreen = true;
			break;
		case DisplayMetrics.DENSITY_XXHIGH: // 480
			isLargeScreen = true;
			break;
		default:
			break;
		}

		if(isLargeScreen)
			setContentView(R.layout.main_activity);
		else
			setContentView(R.layout.main_activity2);
		
		// Get menu string labels for exit and database from Android Resources
        MENU_EXIT = getResources().getString(R.string.Exit);
        MENU_DATABASE = getResources().getString(R.string.History);
        MENU_UNITS = getResources().getString(R.string.UnitsMeasure);        
        
        // This runs before the timer is scheduled, so what it loads is in place when the first
        // tick (delay 0) reads tripData.
        ContaKmService.readConfigFromFile(getApplicationContext());
        
        databaseHelper = new DatabaseHelper(getApplicationContext());

		myTimer = new Timer();
		// Ticks come every 1000 ms from the Timer's own thread, starting at once; TimerMethod
		// passes each tick to the UI thread because views may only be changed there.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000);
		
		// Initialize the font and the view components
		Typeface tf2 = Typeface.createFromAsset(getAssets(), "fonts/chumbly.ttf");
		
		TextView tvData = findViewById(R.id.ViewData);
		TextView tvGps = findViewById(R.id.textViewGps);
		TextView tvAverage = findViewById(R.id.textViewAverage);
		if(tvData != null)
			tvData.setText("--");
		Button btn = findViewById(R.id.StartStop);
		Button btn2 = findViewById(R.id.Reset);
		
		// The button is restored from the service state, so reopening the screen while the service
		// runs shows Stop.
		if(ContaKmService.isServiceActive()){
			btn.setText(stopLabel);
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stopicon, 0, 0, 0);
		}
		else{
			btn.setText(startLabel);
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.starticon, 0, 0, 0);
		}
		btn2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trashicon, 0, 0, 0);
		
		// High density gives 160 px of side padding and medium 110; low density overrides this to
		// 80.
		int paddingLR = (isLargeScreen)? 160:110;
		if(DisplayMetrics.DENSITY_LOW == density)
			paddingLR = 80;
		
		btn.setPadding(paddingLR, 0, paddingLR, 0);
		btn2.setPadding(paddingLR, 0, paddingLR, 0);
				
       	tvData.setTypeface(tf2);
       	tvGps.setTypeface(tf2);
       	tvAverage.setTypeface(tf2);
       	btn.setTypeface(tf2);
       	btn2.setTypeface(tf2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add the units, history and exit entries
		menu.add(MENU_UNITS).setIcon(R.drawable.settings_icon);
		menu.add(MENU_DATABASE).setIcon(R.drawable.dbicon);		
		menu.add(MENU_EXIT).setIcon(R.drawable.exiticon);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// True is returned for every item, even one whose title matches none of the three.
		if(item.getTitle().equals(MENU_EXIT)){
			finish();
		}
		else if(item.getTitle().equals(MENU_DATABASE)){
			Intent myIntent = new Intent(this, DatabaseManager.class);
			startActivity(myIntent);
		}
		else if(item.getTitle().equals(MENU_UNITS)){
			// Index 0 is metric and 1 imperial, matching the getMeasureSys() == 0 test in
			// Timer_Tick.
			String[] list = {getResources().getString(R.string.Metric), getResources().getString(R.string.Imperial)};

			// Limit measure settings to Metric and Imperial
			int sysId = ContaKmService.tripData.getMeasureSys();
			// Any stored value above 1 is preselected as metric so the index fits the two-entry
			// list; the stored value only changes if the user picks.
			if(sysId > 1)
				sysId = 0;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(MENU_UNITS);
			builder.setSingleChoiceItems(list, sysId, new DialogInterface.OnClickListener(){
	            @Override
	            public void onClick(DialogInterface dialog, int which){
	                // Choice selected
	                ContaKmService.tripData.setMeasureSys(which);
	                dialog.dismiss();
	            }});
	        builder.create();
	        builder.show();
		}
		
		return true;
	}

	// Called from button start/stop event
    public void onClickButtonStartStop(View view) {
        
    	Button btn = findViewById(R.id.StartStop);
		
    	if(btn != null){
	    	Intent intent = new Intent(this, ContaKmService.class);
	    	
	    	if(((String)btn.getText()).equals(startLabel)){
	    		
				btn.setText(stopLabel);
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stopicon, 0, 0, 0);
	    		
				startService(intent);
	
				// The notification is posted only after the service is started.
				setNotification(getResources().getString(R.string.app_name), getResources().getString(R.string.Enabled));

	        	LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
	    		boolean gpsIsAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    		// If the GPS provider is off, the system location settings are opened; the service
	    		// has already been started either way.
	    		if(gpsIsAvailable == false){
	    			startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
	    		}
	    	}
	    	else{
				btn.setText(startLabel);
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.starticon, 0, 0, 0);
	    		// Stopping mirrors starting: service stopped, label and icon reset, notification
	    		// cancelled.
	    		stopService(intent);
	    		cancelNotification(NOTIFICATION_ID);
	    	}
    	}
    }

    // Called from reset event
	public void onClickButtonReset(View view) {
    	
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            	switch (which){
            	case DialogInterface.BUTTON_POSITIVE:

            		// The timestamp becomes the trip title; Locale.US keeps the digits ASCII.
            		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
            		Date currentTime = new Date();
            		String dateString = formatter.format(currentTime);
            		
            		double tripPath = ContaKmService.tripData.getTripPath();
            		double spdAverage = 0;
            		// Guarding on a positive sum avoids dividing by a zero sample count. The speed
            		// sum is kept in km/h, so the saved average is km/h: 180 over 3 samples gives
            		// 60.
            		if(ContaKmService.tripData.getTripSpeedAverage() > 0)
            			spdAverage = ContaKmService.tripData.getTripSpeedAverage() / ContaKmService.tripData.getTripSpeedAverageSamples(); 

            		double altAverage = 0;
            		if(ContaKmService.tripData.getTripAltitudeAverage() > 0)
            			altAverage = ContaKmService.tripData.getTripAltitudeAverage() / ContaKmService.tripData.getTripAltitudeAverageSamples();
            		
            		// Trips of zero length are not stored; the id is the current time in
            		// milliseconds.
            		if(tripPath > 0){ // Save it only if trip path is greater than zero!!!
	            		TripDb tdb = new TripDb();
	            		tdb.setId(System.currentTimeMillis());
	            		tdb.setTitleName(dateString);
	            		tdb.setTripPath(tripPath);
	            		tdb.setSpeedAverage(spdAverage);
	            		tdb.setAltitudeAverage(altAverage);
	            		
	            		databaseHelper.addTrip(tdb);
            		}

            		// The unit choice is copied across so it survives replacing tripData, and
            		// writing the config persists the cleared trip.
            		int measureSys = ContaKmService.tripData.getMeasureSys();
                	ContaKmService.tripData = new TripData();
                	ContaKmService.tripData.setMeasureSys(measureSys);
                	ContaKmService.writeConfigToFile(getApplicationContext());
                	break;
            	case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            	}
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.Question)).setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener)
        	.setTitle(getResources().getString(R.string.Reset)).setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener).show();
    }
    
	/**
	 * This runs on the Timer thread and does no work itself.
	 */
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}
    
	/**
	 * Each tick recomputes every shown value from the current tripData; nothing is cached between
	 * ticks.
	 */
	private Runnable Timer_Tick = new Runnable() {
		@Override
		public void run() {
    
			TripData tp = ContaKmService.tripData;
			
			boolean isMetric = tp.getMeasureSys() == 0;

			// Distance goes from metres to km or miles; accuracy and altitude stay in metres in
			// metric mode.
			double gpsTripPath = (isMetric)?mt2km(tp.getTripPath()):mt2mi(tp.getTripPath());
			double gpsAccuracy = (isMetric)?tp.getCurrAcc():mt2ft(tp.getCurrAcc());
			double gpsCurrSpeed = (isMetric)?ms2kmh(tp.getCurrSpd()):ms2mph(tp.getCurrSpd());
			double gpsCurrAltitude = (isMetric)?tp.getCurrAlt():mt2ft(tp.getCurrAlt());
			
			double avarageSpeed = 0;
			// Example: 180 km/h summed over 3 samples gives 60 km/h, /3.6 is 16.67 m/s, then 60
			// km/h or about 37.28 mi/h.
			if(tp.getTripSpeedAverage() > 0)	// the speed sum is kept in km/h, bring it back to m/s
				avarageSpeed = tp.getTripSpeedAverage() / tp.getTripSpeedAverageSamples() / 3.6;
			
			if(isMetric)
				avarageSpeed = ms2kmh(avarageSpeed);
			else
				avarageSpeed = ms2mph(avarageSpeed);

			double avarageAltitude = 0;
			if(tp.getTripAltitudeAverage() > 0)
				avarageAltitude = tp.getTripAltitudeAverage() / tp.getTripAltitudeAverageSamples();
			
			if(!isMetric)
				avarageAltitude = mt2ft(avarageAltitude);
			
			String kmhMphLabel = (isMetric)?"km/h":"mi/h";			
			String mtFtLabel = (isMetric)?"m":"ft";
			String kmMiLabel = (isMetric)?"km":"mi";

        	LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    		boolean gpsIsAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        	String s = (gpsIsAvailable == true)?"ON":"OFF";
        
        	// The satellite counts come from MyLocationListener's static fields.
        	String gpsStatusStr = s + " FIX: " + MyLocationListener.totalSatFix + "/" + MyLocationListener.totalSat ;
			
			// The Italian locale uses a comma decimal separator, e.g. 1234.5 shows as "1.234,50".
			// One formatter is reused with 2, then 5, then 3 decimals, so each text must be
			// formatted before the next setter call.
			NumberFormat nf = NumberFormat.getInstance(java.util.Locale.ITALIAN);
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
			
			// Accuracy is shown only when it is positive.
			if(gpsAccuracy > 0)
				gpsStatusStr += " (" + nf.format(gpsAccuracy) + mtFtLabel + ")";
			
			String spdAverage =  nf.format(avarageSpeed);
			String altAverage =  nf.format(avarageAltitude);

			String currSpd =  nf.format(gpsCurrSpeed);
			String currAlt =  nf.format(gpsCurrAltitude);
			String currBrg =  nf.format(tp.getCurrBrg());

			nf.setMinimumFractionDigits(5);
			nf.setMaximumFractionDigits(5);

	        TextView tvGps = findViewById(R.id.textViewGps);
	        if(tvGps != null)	
	        	tvGps.setText("GPS: " + gpsStatusStr
	        		+"\nLAT: " + nf.format(tp.getCurrLat()) + "\u00B0\n" 
	        		+"LON: " + nf.format(tp.getCurrLon()) + "\u00B0\n"		          			
	        		+ getResources().getString(R.string.SPD) +": " + currSpd + " " + kmhMphLabel + "\n"
	        		+ getResources().getString(R.string.BRG) +": " + currBrg + "\u00B0\n"
	        		+"ALT: " + currAlt + " " + mtFtLabel);
	        
			nf.setMinimumFractionDigits(3);
			nf.setMaximumFractionDigits(3);
			
	        TextView tv = findViewById(R.id.ViewData);
	        
	        if(tv != null)
	        	tv.setText(nf.format(gpsTripPath) + "\n" + kmMiLabel );
    
	        TextView tvAverage = findViewById(R.id.textViewAverage);
	        if(tvAverage != null)
	        	tvAverage.setText(getResources().getString(R.string.STATISTICS) + ":\n"
	        			+ getResources().getString(R.string.AVERAGESPD) + ": " 
	        			+ spdAverage + " " + kmhMphLabel + "\n"
	        			+ getResources().getString(R.string.AVERAGEALT) + ": " 
	        			+ altAverage + " " + mtFtLabel
	        			);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops ticks from being posted to the destroyed activity; the config is saved
		// after.
		myTimer.cancel();
		
		ContaKmService.writeConfigToFile(getApplicationContext());
	}

	private void setNotification(String notificationTitle, String notificationMessage) {

        String appName = getResources().getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.clicknrun32x32, appName +" start service...", System.currentTimeMillis());

        // Keep the notification ongoing and not clearable
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification reopens this activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(MainActivity.this, notificationTitle, notificationMessage, pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

	public void cancelNotification(int notifyId) {
	    NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    nMgr.cancel(notifyId);
	}
	
}
