/*
 * Shows the saved trips from MainActivity.databaseHelper as a list, highest id first. Tapping a
 * row asks for confirmation and then deletes every trip with the same title as that row. The
 * options menu item asks for confirmation and then empties the table. After each delete a new
 * adapter is built, and its constructor reloads the list from the database. Each row shows
 * distance and average speed in metric or imperial units, chosen from ContaKmService.tripData.
 */
package com.melrolin.contakm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class DatabaseManager extends ListActivity  {
	
	/**
	 * Position of the tapped row. The dialog reads it as an index into a fresh getAllTrips list,
	 * which matches the adapter because both lists use the same descending-id sort.
	 */
	public static int selected_index = 0;
	/**
	 * The default title is replaced by the localized string in onCreate. onOptionsItemSelected
	 * finds the menu item by this title, because the item has no id.
	 */
	private String MENU_DB_DELETEALL = "Delete All";
	private ListItemView listAdapter = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
        	Resources res = getResources(); 
        	// The catch below also covers a null MainActivity.databaseHelper: the adapter
        	// constructor calls it and throws before any toast is shown.
        	getListView().setBackgroundColor(res.getColor(R.color.Gray2));
        	
        	// crea l'adapter della lista
        	listAdapter = new ListItemView(this);
            setListAdapter(listAdapter);           
            MENU_DB_DELETEALL = res.getString(R.string.DeleteAll); 
            
            // controllo se database è vuoto
            int count = MainActivity.databaseHelper.getTripsCount();
            // An empty table still shows the empty list, with a long toast on top.
            if( 0 >= count) 
            	Toast.makeText(this,res.getString(R.string.DBEMPTY), Toast.LENGTH_LONG).show();            
         
        } catch (NullPointerException e) { e.printStackTrace(); } 
    }
	
	@Override
	protected void onDestroy() { super.onDestroy(); }

	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// ottengo l'indice dell'elemento settato nella lista 
		selected_index = position;
		
		//
		// richiamo una dialog per proporre 
		//
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	// elimina le voci con lo stesso titolo
					List<TripDb> listData = MainActivity.databaseHelper.getAllTrips(); 
					if(listData != null){
						// The list is reloaded here instead of using the adapter's copy, so a
						// title edited since the list was drawn is matched by its current value.
						TripDb selected  = listData.get(selected_index);
						// cerco conferma dati
						for(TripDb data : listData){
							// String.equals is an exact, case-sensitive match. Tapping a trip
							// titled "Rome" deletes every row titled "Rome", including the tapped
							// row.
							if(data.getTitleName().equals(selected.getTitleName())){
								MainActivity.databaseHelper.deleteTrip(data);
							}								
						}					
					}	
					// resetta lista
		            listAdapter = new ListItemView(DatabaseManager.this);
		            setListAdapter(listAdapter);              
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.Question))
        .setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener)
        .setTitle(getResources().getString(R.string.Delete))
        .setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener).show();
	}
	
    /* * * * * * * * * * * * * * * * * * * * * * * * *
     *  			     MENU   				     *  
     * * * * * * * * * * * * * * * * * * * * * * * * */
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_DB_DELETEALL).setIcon(R.drawable.db_erase_icon);	
		return true;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		// Matches the menu item by its title string.
		if(item.getTitle().equals(MENU_DB_DELETEALL)){
	        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which){
	                case DialogInterface.BUTTON_POSITIVE:
	                	MainActivity.databaseHelper.deleteAllTrips(); 
						// resetta lista
			            listAdapter = new ListItemView(DatabaseManager.this);
			            setListAdapter(listAdapter);  
	                    break;

	                case DialogInterface.BUTTON_NEGATIVE:
	                    //No button clicked
	                    break;
	                }
	            }
	        };

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getResources().getString(R.string.Question))
	        .setTitle(getResources().getString(R.string.DeleteAll))
	        .setPositiveButton(getResources().getString(android.R.string.yes), dialogClickListener)
	        .setNegativeButton(getResources().getString(android.R.string.no), dialogClickListener)
	        .show();
		}
         
		// Returns true for every item, whether or not it matched.
		return true;
	}	
	
    /* * * * * * * * * * * * * * * * * * * * * * * * * 
     * 				PRIVATE INFO LIST 		      *
     * * * * * * * * * * * * * * * * * * * * * * * * */
	
	private class ListItemView extends BaseAdapter {
		
		private Activity activity = null;
		/**
		 * A snapshot of all trips, taken once when the adapter is built; later database changes
		 * appear only after a new adapter replaces this one.
		 */
		private List<TripDb> listData = null;
		private NumberFormat nf = null;
		private NumberFormat nf2 = null;
			
		public ListItemView(Activity act) { 
			activity=act; 
			// ottiene tutti i dati 
			listData = MainActivity.databaseHelper.getAllTrips();	
			// formatta numeri
			nf = NumberFormat.getInstance(Locale.ITALIAN);
			nf2 = NumberFormat.getInstance(Locale.ITALIAN);
			nf.setMinimumFractionDigits(3); 
			nf.setMaximumFractionDigits(3);
			nf2.setMinimumFractionDigits(2); 
			nf2.setMaximumFractionDigits(2);
		}
		
		public int getCount() { return listData.size(); } 
		/**
		 * Returns the position, not the TripDb; the dialog finds the trip from selected_index
		 * instead.
		 */
		public Object getItem(int position) { return position; } 
		public long getItemId(int position) { return position; } 

		public View getView(int position, View convertView, ViewGroup parent) { 
			
			View row = convertView;
			// Reuses a recycled row view when the list passes one in, and inflates a new one only
			// when it is null.
			if(row==null) row = activity.getLayoutInflater().inflate(R.layout.list_item_database	, null);		
						
			// In base alle opzioni selezionate determino le unità di misura 
			boolean isMetric = ContaKmService.tripData.getMeasureSys() == 0;
			
			// distanza 
			double gpsTripPath = (isMetric) ? MainActivity.mt2km(listData.get(position).getTripPath()) : 
							   	  MainActivity.mt2mi(listData.get(position).getTripPath()); 
			// velocità etc: stored in km/h by onClickButtonReset
			double avarageSpeed = listData.get(position).getSpeedAverage();
			// Dividing km/h by 3.6 gives m/s before ms2mph, e.g. 36 km/h becomes 10 and then
			// ms2mph(10).
			avarageSpeed = (isMetric) ? avarageSpeed : MainActivity.ms2mph(avarageSpeed / 3.6);
			// label 
			String kmhMphLabel = (isMetric) ? "km/h" : "mi/h"; 
			String s = (isMetric) ? "km" : "mi"; 
			// parametri per lista 
			String title = listData.get(position).getTitleName(); 
			// Two lines: the distance with three decimals, then the average speed with two
			// decimals, each followed by its unit label.
			String description = getResources().getString(R.string.Distance) + ": " + nf.format(gpsTripPath) + " "+ s + "\n" + 
								 getResources().getString(R.string.AverageSpeed)+  ": "+ nf2.format(avarageSpeed) + " " + kmhMphLabel;				
				
			((TextView)row.findViewById(R.id.titleListItem)).setText(title);
			((TextView)row.findViewById(R.id.descriptionListItem)).setText(description);
			((ImageView)row.findViewById(R.id.imgListItem)).setImageResource(R.drawable.dbicon2);
			
			return row;
			}				
		}
	}
