/*
 * Carries one stored trip record: an id, a title, the path and the speed and altitude averages,
 * each behind an unchecked getter and setter. Unlike TripData it keeps no sample counts.
 */
package com.melrolin.contakm;

public class TripDb {
	
	/**
	 * Stays 0 until setId is called, since nothing here assigns ids.
	 */
	private long id = 0;
	private String titleName = "titleName";
	private double tripPath = 0.0;
	private double speedAverage = 0.0;
	private double altitudeAverage = 0.0;
	
	public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getTitleName() { return titleName; }
    public void setTitleName(String name) { titleName = name; }
    
    public double getTripPath() { return tripPath; }
    public void setTripPath(double path) { tripPath = path; }

    public double getSpeedAverage() { return speedAverage; }
    public void setSpeedAverage(double value) { speedAverage = value; }

    public double getAltitudeAverage() { return altitudeAverage; }
    public void setAltitudeAverage(double value) { altitudeAverage = value; }
	
}
