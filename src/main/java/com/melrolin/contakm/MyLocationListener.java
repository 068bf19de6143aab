/*
 * Builds trip distance and running speed and altitude sums in ContaKmService.tripData from each
 * location fix. onLocationChanged always copies the current position, speed, bearing, altitude and
 * accuracy. When the position differs from the last stored point, it measures the distance from
 * prevGeoPoint with Location.distanceBetween. The distance and samples are added only when
 * totalSatFix is at least 3; either way prevGeoPoint moves to the new fix, so a rejected stretch
 * is never counted later.
 */
package com.melrolin.contakm;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class MyLocationListener implements LocationListener {

	private MyGeoPoint prevGeoPoint = null;
	private MyGeoPoint currentGeoPoint = null;
	
	/**
	 * Both start at 0, so until something sets totalSatFix every movement is rejected.
	 */
	static int totalSat;
	static int totalSatFix;
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			
			ContaKmService.tripData.setCurrLat(location.getLatitude());
			ContaKmService.tripData.setCurrLon(location.getLongitude());
			ContaKmService.tripData.setCurrSpd(location.getSpeed()); 				// in meter per second
			ContaKmService.tripData.setCurrBrg(location.getBearing());
			ContaKmService.tripData.setCurrAlt(location.getAltitude());
			ContaKmService.tripData.setCurrAcc(location.getAccuracy());				// mt
			
			// The coordinates are compared exactly, so a fix at the same spot adds nothing. On the
			// first fix both points come from it, giving a distance of 0.
			if(prevGeoPoint == null 
				|| Double.compare(prevGeoPoint.getLat(), location.getLatitude()) != 0 
					|| Double.compare(prevGeoPoint.getLon(), location.getLongitude()) != 0){
							
					if(currentGeoPoint == null)	
				   		currentGeoPoint = new MyGeoPoint(location.getLatitude(),location.getLongitude());
				    else{
				    	currentGeoPoint.setLat(location.getLatitude());
				    	currentGeoPoint.setLon(location.getLongitude());
				    }
	
			    	if(prevGeoPoint == null)
			    		prevGeoPoint = new MyGeoPoint(location.getLatitude(),location.getLongitude());
			     	
		    		// results[0] receives the distance in metres.
		    		float[] results = new float[3];
		    		Location.distanceBetween(prevGeoPoint.getLat(), prevGeoPoint.getLon(), currentGeoPoint.getLat(), currentGeoPoint.getLon(), results);
		    		
		    		// With fewer than 3 fixed satellites the position is not trusted and no distance is added
		    		if(totalSatFix < 3){
		    			Log.i("ContaKmService", "onLocationChanged: error position");
		    			prevGeoPoint.setLat(location.getLatitude());
		    	    	prevGeoPoint.setLon(location.getLongitude());
		    		}
		    		else{
						double increaseDist = ContaKmService.tripData.getTripPath() + results[0];
						ContaKmService.tripData.setTripPath(increaseDist);

						// Speed is not available every time... So when is not available we not update the average
						if(location.hasSpeed() && location.getSpeed() > 0){
							// Speed sum is kept in km/h
							double increaseSpd = ContaKmService.tripData.getTripSpeedAverage() + ((location.getSpeed() / 1000F) * 3600F);
							long increaseSpdSamples = ContaKmService.tripData.getTripSpeedAverageSamples() + 1;
							ContaKmService.tripData.setTripSpeedAverage(increaseSpd);
							ContaKmService.tripData.setTripSpeedAverageSamples(increaseSpdSamples);
						}
						
						// Altitude is not available every time... So when is not available we not update the average
						if(location.hasAltitude() && location.getAltitude() > 0){
							double increaseAlti = ContaKmService.tripData.getTripAltitudeAverage() + location.getAltitude();
							long increaseAltiSamples = ContaKmService.tripData.getTripAltitudeAverageSamples() + 1;
							ContaKmService.tripData.setTripAltitudeAverage(increaseAlti);
							ContaKmService.tripData.setTripAltitudeAverageSamples(increaseAltiSamples);
						}
							
		        		prevGeoPoint.setLat(location.getLatitude());
		        		prevGeoPoint.setLon(location.getLongitude());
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
		
	}
	
	/**
	 * One mutable point per role is reused and updated in place on each fix.
	 */
	private class MyGeoPoint{
		private double lat;
		private double lon;

		MyGeoPoint(double lat, double lon){
			this.lat = lat;								
			this.lon = lon;
		}
		
		public double getLat() {
			return lat;
		}
		public void setLat(double lat) {
			this.lat = lat;
		}
		public double getLon() {
			return lon;
		}
		public void setLon(double lon) {
			this.lon = lon;
		}
	}
}
