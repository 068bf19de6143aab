/*
 * Runs as a background service that keeps the shared static tripData saved to an app-private file
 * while GPS tracking is active. On creation it loads the last saved trip state, starts a
 * background handler thread and fetches the location manager. Each start command registers the
 * GNSS status callback and GPS updates, then posts a message whose handler polls tripData every 20
 * seconds and rewrites the file only when the trip path changed. onDestroy unregisters both
 * listeners, ends the polling loop and the thread, and writes the file one last time. Other
 * classes read tripData directly, for example its measurement system.
 */
package com.melrolin.contakm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ContaKmService extends Service {
	
	/**
	 * True from the end of onCreate until onDestroy; other classes can read it through
	 * isServiceActive().
	 */
	public static boolean isServiceActive = false;
	/**
	 * Shared trip state: filled by readConfigFromFile, saved by writeConfigToFile, and updated
	 * elsewhere while the service runs.
	 */
	public static TripData tripData = new TripData();
	/**
	 * Name of the app-private file that holds one comma-separated line of trip state.
	 */
	public static String CONFIG_FILE_NAME = "Contakm";
	
	public static LocationManager locationManager = null; 
	
	//  servizio 
	private Looper mServiceLooper = null;
	private ServiceHandler mServiceHandler = null; 
	/**
	 * Keeps the polling loop running; handleMessage sets it to true at the start of each message
	 * and onDestroy clears it.
	 */
	private boolean isAlive = false;
	
	// per gps  
	private LocationListener locationListener = null;
	private MyGPSListener myGPSListener = null; 
	
	@Override
	public void onCreate() { 
		
		// legge il file di config
		readConfigFromFile(this.getApplicationContext());
			
		// costruisco un nuovo thread per il servizio 
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND); 
		thread.start(); 
		mServiceLooper = thread.getLooper(); 
		mServiceHandler = new ServiceHandler(mServiceLooper); 
		
		//  GPS
		myGPSListener = new MyGPSListener(); 
		locationListener = new MyLocationListener();
		locationManager =(LocationManager)getSystemService(Context.LOCATION_SERVICE);
				
		//  segnale service aperto
		isServiceActive = true; 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
			
		// registro listener gps
		if(locationManager != null)
		{
			// Both registrations run again on every start command with the same listener objects;
			// a minimum time and distance of 0 ask for updates as often as the GPS provider gives
			// them.
			locationManager.registerGnssStatusCallback(myGPSListener);	
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		// start thread trattamento gps
		Message msg = mServiceHandler.obtainMessage(); 
		// The start id goes with the message so the loop can call stopSelf(startId) when it ends.
		msg.arg1 = startId; 
		mServiceHandler.sendMessage(msg); 
		return START_STICKY; 
	}
	
	@Override
	public IBinder onBind(Intent intent) {return null; }
	
	@Override
	public void onDestroy() { super.onDestroy(); 
		locationManager.removeUpdates(locationListener); 
		locationManager.unregisterGnssStatusCallback(myGPSListener);
		isAlive = false; 
		// Drops start requests still queued, so no later loop sets isAlive again, and ends the thread.
		mServiceLooper.quit();
		isServiceActive = false; 
		// A final save keeps changes made since the last 20-second poll.
		writeConfigToFile(this.getApplicationContext());
	}
	
    /* * * * * * * * * * * * * * * *
	 *                             *
	 *     Gestione del Thread     *
	 *                             *
	 * * * * * * * * * * * * * * * */
	
	private final class ServiceHandler extends Handler { 
			
		public ServiceHandler(Looper looper) { super(looper); }
		@Override 
		public void handleMessage(Message msg) { 
			// inizio  thread ed imposto variabile che determina la sua vita 
			double tp_old=0, tp_new=0;
			isAlive = true; 
			while(isAlive) { 
				synchronized(this){
					try{
						// legge trip_path
						tp_new = tripData.getTripPath();
						// Exact double comparison: only a changed value triggers a write, e.g.
						// 1520.0 then 1520.0 writes nothing.
						if(tp_old!=tp_new){							
							tp_old = tp_new;
							writeConfigToFile(getApplicationContext());
						}						
						// The sleep happens while the handler's lock is held, and any exception,
						// including an interrupt, is swallowed, so the loop notices a cleared
						// isAlive up to 20 seconds late.
						Thread.sleep(20000); 			
					} 
					catch(Exception e){}
				}
			}
		 // stopSelf(startId) stops the service only if no newer start request has arrived since
		 // this id.
		 stopSelf(msg.arg1); 
		} 
	}
	
	/**
	 * Static and synchronized on the class, so writes never overlap with readConfigFromFile.
	 * MODE_PRIVATE replaces the whole file with one line that has no trailing newline.
	 */
	public static synchronized void writeConfigToFile(Context ctx)
	{
		try (FileOutputStream fos = ctx.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE)) {
			// Nine comma-separated fields. The order must match the token indexes in
			// readConfigFromFile.
			String data = tripData.getTitle() + "," + 
						  tripData.getTripPath() + "," +
						  tripData.getTripSpeedAverage() + "," + 
						  tripData.getTripSpeedAverageSamples() + "," + 
						  tripData.getTripAltitudeAverage() +"," + 
						  tripData.getTripAltitudeAverageSamples() + "," + 
						  tripData.getCurrLat() + "," + 
						  tripData.getCurrLon() + "," + 
						  tripData.getMeasureSys();		 		
			fos.write(data.getBytes());
		}	// name,trip_path,speed_av,speed_samples,alt_av,alt_samples,lat,lon,unit
		 catch (FileNotFoundException e) { 
			e.printStackTrace(); 
		 } 
		  catch (IOException e) {
			e.printStackTrace(); 
		} catch (NullPointerException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Reads only the first line. If the file does not exist yet, as on first run, or is empty, the
	 * exception is caught and tripData keeps its current values.
	 */
	public static synchronized void readConfigFromFile(Context ctx){
		try { 
			FileInputStream fis = ctx.openFileInput(CONFIG_FILE_NAME); 
			InputStreamReader isr = new InputStreamReader(fis); 
			BufferedReader buffreader = new BufferedReader(isr); 

			try {
				// legge la prima riga
				String readString = buffreader.readLine(); 
				buffreader.close();
	
					// name,trip_path,speed_av,speed_samples,alt_av,alt_samples,lat,lon,unit
					String[] token = readString.split(",");
					// At least nine tokens are needed. A parse error partway through leaves the
					// fields before it already set.
					if( token.length > 8){
						tripData.setTitle(token[0]); 	// titolo
						tripData.setTripPath(Double.parseDouble(token[1])); // trip_path
						tripData.setTripSpeedAverage(Double.parseDouble(token[2])); // speed av
						tripData.setTripSpeedAverageSamples(Integer.parseInt(token[3])); // speed campioni 
						tripData.setTripAltitudeAverage(Double.parseDouble(token[4])); // quota av
						tripData.setTripAltitudeAverageSamples(Integer.parseInt(token[5])); // quota campioni
						tripData.setCurrLat(Double.parseDouble(token[6])); // lat
						tripData.setCurrLon(Double.parseDouble(token[7])); // lon
						// 0 means metric, which is how DatabaseManager reads this value.
						tripData.setMeasureSys(Integer.parseInt(token[8])); // metric, imperial
					}					
				}  
			catch (IOException e) { e.printStackTrace(); } 	
			catch (NumberFormatException e) { e.printStackTrace(); }
			catch (NullPointerException e) { e.printStackTrace(); }
		} 
		catch (FileNotFoundException e) { e.printStackTrace();} 
		catch (NullPointerException e) { e.printStackTrace(); } 
	}
	
	public static boolean isServiceActive(){ return isServiceActive; } 	
}
