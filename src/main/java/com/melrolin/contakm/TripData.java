/*
 * Holds the state of one trip as plain mutable fields: the accumulated path, running speed and
 * altitude averages each paired with a sample count, the latest position readings, and a
 * measure-system code. Nothing is computed here; each setter stores its argument unchanged and
 * each getter returns the stored value.
 */
package com.melrolin.contakm;

/*
 * handles trip data: path, speed and altitude averages with their sample counts,
 * current latitude, longitude, speed, bearing, altitude, accuracy and measureSys
 * has getter and setter for each value
 */

public class TripData {
	
	private String title = "TripPath"; // default name
	private double tripPath = 0.0;
	/**
	 * An average and its sample count are separate fields that no method links, so callers must
	 * update both together or the pair goes out of step. Everything starts at zero, so a new
	 * instance reads as a trip with no samples.
	 */
	private double tripSpeedAverage = 0.0;
	private long tripSpeedAverageSamples = 0;
	private double tripAltitudeAverage = 0.0;
	private long tripAltitudeAverageSamples = 0;
	
	/**
	 * Latest readings, each replaced by its setter with no history kept. Their 0.0 start values
	 * look the same as a real zero reading.
	 */
	private double currLat = 0.0;
	private double currLon = 0.0;
	private double currSpd = 0.0;
	private double currBrg = 0.0;
	private double currAlt = 0.0;
	private double currAcc = 0.0;
	
	/**
	 * Stored as a bare int with no range check, so any value is accepted.
	 */
	private int measureSys = 0;

    public String getTitle() { return title; }
    public void setTitle(String str) { title = str; }
    
    public double getTripPath() { return tripPath; }
    public void setTripPath(double path) { tripPath = path; }
    
    public double getTripSpeedAverage() { return tripSpeedAverage; }
    public void setTripSpeedAverage(double spdAvg) { tripSpeedAverage = spdAvg; }
    
    public long getTripSpeedAverageSamples() { return tripSpeedAverageSamples; }
    public void setTripSpeedAverageSamples(long samples) { tripSpeedAverageSamples = samples; }
    
    public double getTripAltitudeAverage() { return tripAltitudeAverage; }
    public void setTripAltitudeAverage(double altAvg) { tripAltitudeAverage = altAvg; }

    public long getTripAltitudeAverageSamples() { return tripAltitudeAverageSamples; }
    public void setTripAltitudeAverageSamples(long samples) { tripAltitudeAverageSamples = samples; }
    
    public double getCurrLat() { return currLat; }
    public void setCurrLat(double val) { currLat = val; }
    
    public double getCurrLon() { return currLon; }
    public void setCurrLon(double val) { currLon = val; }
    
    public double getCurrSpd() { return currSpd; }
    public void setCurrSpd(double val) { currSpd = val; }

    public double getCurrBrg() { return currBrg; }
    public void setCurrBrg(double val) { currBrg = val; }
    
    public double getCurrAlt() { return currAlt; }
    public void setCurrAlt(double val) { currAlt = val; }
    
    public double getCurrAcc() { return currAcc; }
    public void setCurrAcc(double val) { currAcc = val; }
    
    public int getMeasureSys() { return measureSys; }
    public void setMeasureSys(int msr) { measureSys = msr; }

}
