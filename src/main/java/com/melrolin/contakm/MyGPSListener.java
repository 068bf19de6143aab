/*
 * Turns each GNSS status report into two counts kept in MyLocationListener's static fields,
 * overwriting the previous report's figures.
 */
package com.melrolin.contakm;

import android.location.GnssStatus;

/**
 * Counts the satellites in each GPS status report: MyLocationListener.totalSat gets the satellites
 * seen and MyLocationListener.totalSatFix those used in the fix.
 */
public class MyGPSListener extends GnssStatus.Callback {

	@Override
	public void onSatelliteStatusChanged(GnssStatus status) {
		int used = 0;
		for(int i = 0; i < status.getSatelliteCount(); i++){
			if(status.usedInFix(i))
				used++;
		}
		// Both counts are replaced together, so a report with no satellites sets both to zero.
		MyLocationListener.totalSat = status.getSatelliteCount();
		MyLocationListener.totalSatFix = used;
	}
}
