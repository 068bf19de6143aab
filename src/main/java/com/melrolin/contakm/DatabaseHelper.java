/*
 * Manages a SQLite database with one Trips table, whose rows hold an id, a title, a trip path, an
 * average speed and an average altitude. Each method gets its database handle from
 * SQLiteOpenHelper. Callers supply the ids: addTrip inserts the id it is given, and no id is
 * generated here. getAllTrips loads every row and sorts the list by id, highest first. The context
 * passed to the constructor is kept so that delete errors can be shown as toasts.
 */
package com.melrolin.contakm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/* * * * * * * * * * * * * * * * * * *
 *       	DATABASE          		 *
 *		   I/O MANAGER      		 * 
 * * * * * * * * * * * *	* * * * * */

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Context used only to show toasts when a delete fails.
	 */
	private Context ctx = null; 
	
	// database version 
	private static final int DATABASE_VERSION = 1;
 
	// database name 
	private static final String DATABASE_NAME = "ContaKm.db";
 
	/* * * * * * * * * * * * * * * * * * 
	 *           Table name            *
	 * * * * * * * * * * * * * * * * * */
	
	private static final String TABLE_TRIPS = "Trips";
 
	/* * * * * * * * * * * * * * * * * * 
	 *           Column names          *
	 * * * * * * * * * * * * * * * * * */
	
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE_NAME = "title";
	private static final String KEY_TRIP_PATH = "trip_path"; 
	private static final String KEY_SPEED_AVERAGE = "speed_average"; 
	private static final String KEY_ALTITUDE_AVERAGE = "altitude_average"; 
 
	/**
	 * Raising DATABASE_VERSION calls onUpgrade, which drops every stored trip.
	 */
	public DatabaseHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); 
		ctx = context;
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Schema: id is the primary key and title cannot be null. The other three columns may hold
		// nulls.
		String CREATE_TRIPS_TABLE = "create table " + TABLE_TRIPS + "("
				+ KEY_ID + " long primary key," 
				+ KEY_TITLE_NAME + " text not null," 
				+ KEY_TRIP_PATH + " double,"
				+ KEY_SPEED_AVERAGE + " double,"
				+ KEY_ALTITUDE_AVERAGE + " double" + ");";
 
		db.execSQL(CREATE_TRIPS_TABLE);
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop old table
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIPS);
 
		// creo tabella 
		onCreate(db);
	}
	
	// cancella tutti i viaggi
	public void deleteAllTrips(){
		
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// A null where clause deletes every row.
			db.delete(TABLE_TRIPS, null,null);
			db.close();
		} catch (SQLException e){
			Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show(); 
		}
	}
	 
	/* * * * * * * * * * * * * * * * * * * * 
	 *    ALL CRUD OPERATIONS USING METHODS  * 
	 * * * * * * * * * * * * * * * * * * * * */
 
	// Adding new entry
	void addTrip(TripDb tdb) { 
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID, tdb.getId()); 
		values.put(KEY_TITLE_NAME, tdb.getTitleName());
		values.put(KEY_TRIP_PATH, tdb.getTripPath()); 
		values.put(KEY_SPEED_AVERAGE, tdb.getSpeedAverage()); 
		values.put(KEY_ALTITUDE_AVERAGE, tdb.getAltitudeAverage()); 


		// inserisco nel database 
		db.insert(TABLE_TRIPS, null, values);
		db.close();
	}
 
	// Get trip
	TripDb getTrip(long id) {
		
		SQLiteDatabase db = this.getReadableDatabase();
 
		// Looks up one row by id. If no row matches, moveToFirst leaves the cursor with no current
		// row, so the getString calls below throw.
		Cursor cursor = db.query(TABLE_TRIPS, new String[] { KEY_ID, KEY_TITLE_NAME,
				KEY_TRIP_PATH, KEY_SPEED_AVERAGE, KEY_ALTITUDE_AVERAGE }, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
 
		TripDb tdb = new TripDb();
		// Each column is read as a string and parsed, so a null trip_path, speed or altitude makes
		// parseDouble throw.
		tdb.setId(Long.parseLong(cursor.getString(0)));
		tdb.setTitleName(cursor.getString(1)); 
		tdb.setTripPath(Double.parseDouble(cursor.getString(2)));
		tdb.setSpeedAverage(Double.parseDouble(cursor.getString(3)));
		tdb.setAltitudeAverage(Double.parseDouble(cursor.getString(4)));
		cursor.close();

		
	
		return tdb;
	}
	
	/**
	 * Sorts trips by descending id, e.g. ids 3, 7, 5 come out as 7, 5, 3.
	 */
	private class MyComparable implements Comparator<TripDb> {

		@Override
		public int compare(TripDb s1, TripDb s2) {
			return ((s1.getId()>s2.getId())?-1: ((s1.getId()==s2.getId())?0:1));
		}
	}
 
	// Getting all trips
	public List<TripDb> getAllTrips() {
		List<TripDb> tpList = new ArrayList<TripDb>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_TRIPS;
 
		// Loads every row in database order; the order that callers see comes from the sort below.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TripDb tdb = new TripDb();
				tdb.setId(Long.parseLong(cursor.getString(0)));
				tdb.setTitleName(cursor.getString(1)); 
				tdb.setTripPath(Double.parseDouble(cursor.getString(2)));
				tdb.setSpeedAverage(Double.parseDouble(cursor.getString(3)));
				tdb.setAltitudeAverage(Double.parseDouble(cursor.getString(4)));

				// Adding trip to list
				tpList.add(tdb);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// ordino per id decrescente
		Collections.sort(tpList, new MyComparable());
		
		// return trip list
		return tpList;
	}
 
	// Updating single trip
	public int updateTrip(TripDb tdb) {
		SQLiteDatabase db = this.getWritableDatabase();
 
		ContentValues values = new ContentValues();
		values.put(KEY_ID, tdb.getId()); 
		values.put(KEY_TITLE_NAME, tdb.getTitleName());
		// updating row
		values.put(KEY_TRIP_PATH, tdb.getTripPath()); 
		values.put(KEY_SPEED_AVERAGE, tdb.getSpeedAverage());
		values.put(KEY_ALTITUDE_AVERAGE, tdb.getAltitudeAverage());
		
		// Returns the number of rows changed, which is 0 when no row has that id.
		return db.update(TABLE_TRIPS, values, KEY_ID + "=?",new String[] { String.valueOf(tdb.getId()) });
	}
	
	// Deleting single trip
	public void deleteTrip(TripDb tdb) {
		
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// The id is joined into the where clause as a number, so only the row with that exact
			// id is deleted.
			db.delete(TABLE_TRIPS, "id = " + tdb.getId(), null);
			db.close();
		} catch (SQLException e){
			Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show(); 
		}
	}
 
 
	// Getting trips count
	public int getTripsCount() {
		
		// Counts trips by fetching all rows and reading the cursor's row count.
		String countQuery = "SELECT  * FROM " + TABLE_TRIPS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int c = cursor.getCount();
		cursor.close();
 
		// return count
		return c;
	}


}
