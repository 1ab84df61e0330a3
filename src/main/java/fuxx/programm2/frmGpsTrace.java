/*
 * Records a GPS route on a map, or shows a saved one when the launching intent carries a "routeID"
 * extra. In record mode, the first press of the action button starts a one-second clock, and GPS
 * fixes are added to locData, drawn as segments and summed into totalDistance. The three color
 * buttons remember the current position and open frmCategoryChoice, and its result adds a marker
 * and a PointOfInterest. A second press asks for a route name, and saveData serializes the points,
 * markers, minutes and kilometres for PostQueue. In show mode, the route is fetched over HTTP and
 * processResult draws its segments and markers.
 */
package fuxx.programm2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import fuxx.library.HttpAsyncGet;
import fuxx.library.PostQueue;
import fuxx.library.ResultsListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class frmGpsTrace extends MapActivity implements View.OnClickListener,LocationListener, ResultsListener{

	/**
	 * Chosen once in onCreate; it decides whether onStart and onStop register for GPS updates.
	 */
	private enum Mode {RECORD_TRACE,SHOW_TRACE};
	
	MapView mapView;  
	FixedMyLocationOverlay locationOverlay;  
	SkillOverlay skillOverlay;
	TextView lblTime;
	Button btnAction;
	LinearLayout linearLayout;

	ProgressDialog gpsWaitDialog;
	
	private static final int CODE_CHOOSE_CAT = 1;  

	private LocationManager locationManager;  
	
	private Mode mode;
	
	/**
	 * Read from the "stdID" extra and sent with every request this screen makes.
	 */
	int studentID;
	/**
	 * Set in onClick and read back in onActivityResult, so a second color tap before the chooser
	 * returns overwrites the pending choice.
	 */
	GeoPoint selectedLocation;
	SkillOverlay.SkillLevel selectedSkillLevel;

	/**
	 * Milliseconds since the epoch when recording started; used by the clock and by the duration
	 * in saveData.
	 */
	long  startTime;
	
	/**
	 * One marker placed during this recording session, kept so saveData can serialize it.
	 */
	private class PointOfInterest
	{
		public PointOfInterest(GeoPoint loc,SkillOverlay.SkillLevel skill,String cat,String desc,String drawName)
		{
			location=loc;skillLevel=skill;category=cat;description=desc;drawableName=drawName;
		}
		
		GeoPoint location;
		SkillOverlay.SkillLevel skillLevel;
		String category;
		String description;
		String drawableName;
	}
	
	List<PointOfInterest> poiData = new ArrayList<PointOfInterest>();
	
	/**
	 * Every recorded fix in arrival order; saveData sends it as the route.
	 */
	List<GeoPoint> locData=new ArrayList<GeoPoint>();
	
	/**
	 * Previous fix, which is the start of the next segment and distance step; it is seeded at the
	 * first fix from the last known GPS location.
	 */
	Location oldLoc;
	
	/**
	 * Metres, because Location.distanceTo returns metres; it is divided by 1000 wherever
	 * kilometres are shown.
	 */
	double totalDistance=0;
	
	
    /**
     * Set on the first press and never cleared, so later presses open the save dialog;
     * onBackPressed also uses it to ask before leaving.
     */
    boolean started=false;
    Timer timer;
    /**
     * Set by the first-fix runnable; if a fix already exists when recording starts, no wait dialog
     * is shown.
     */
    boolean fixFound = false;
    
    View.OnClickListener btnAction_onClick = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			
 			if(!started)
 			{
 					started = true;
 					startTime = (new Date()).getTime(); 						
 					timer = new Timer();
 					// Delay 0 and period 1000 ms; the task runs on the Timer's thread, so the
 					// label update is posted to the view instead of being set directly.
 					timer.scheduleAtFixedRate( new TimerTask() {
						
						@Override
						public void run() {
							lblTime.post( new Runnable() {
								public void run() {
									// Whole seconds since start; for example 3725 s gives
									// 3725/3600 = 1 h, 125/60 = 2 min and 125%60 = 5 s.
									long secondsPassed = ((new Date()).getTime() - startTime)/1000;
									lblTime.setText(
											MessageFormat.format(getString(R.string.zeit_dh_02dm_02ds_strecke_2fkm), secondsPassed/3600, (secondsPassed%3600)/60 ,(secondsPassed%3600)%60,totalDistance/1000));}
							});							
						}
 					},0,1000);
 					
 					// Indeterminate and cancelable; the first-fix runnable or the first
 					// onLocationChanged closes it.
 					if(!fixFound)
 					gpsWaitDialog = ProgressDialog.show(frmGpsTrace.this, getString(R.string.bitte_warten_), getString(R.string.warten_auf_das_gps_signal), true,true);

 					// From now on the button leads to the else branch, which saves.
 					btnAction.setText(R.string.sichern);

 			}else {
 				
 				final EditText etRouteName = new EditText(frmGpsTrace.this);
 				etRouteName.setHint(R.string.meine_route);
 				final CheckBox cbxImportant = new CheckBox(frmGpsTrace.this);
 				cbxImportant.setText(R.string.wichtige_strecke);
 				LinearLayout llRouteName = new LinearLayout(frmGpsTrace.this);
 				llRouteName.setOrientation(LinearLayout.VERTICAL);
 				llRouteName.addView(etRouteName);
 				llRouteName.addView(cbxImportant);
 				new AlertDialog.Builder(frmGpsTrace.this)
 				.setTitle(R.string.streckenname)
 				.setMessage(R.string.streckennamen_angeben)
 				.setView(llRouteName)
 				.setPositiveButton(R.string.sichern, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								String routeName = etRouteName.getText().toString();
								boolean importantRoute = cbxImportant.isChecked();
								// An empty name falls back to the field's hint text.
								if(routeName.equals(""))
								{
									routeName=etRouteName.getHint().toString();
								}
								
								saveData(routeName, importantRoute);
							}
 				})
 				.setNegativeButton(android.R.string.cancel,null)
 				.show();
 				
 			}
 		}
 	};
 	 	 	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmgpstrace);	
		
		Bundle extras = getIntent().getExtras();
		
		studentID=extras.getInt("stdID");
		
		btnAction = (Button)this.findViewById(R.id.frmGpsTrace_btnAction);
		
		lblTime = (TextView)this.findViewById(R.id.frmGpsTrace_lblTime);
		
		mapView = (MapView)findViewById(R.id.mapview);  
				
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);  

		List<Overlay> mapOverlays = mapView.getOverlays();  
		
		locationOverlay = new FixedMyLocationOverlay(this, mapView);  
		
		mapOverlays.add(locationOverlay);  
			
		
		// The presence of "routeID" alone selects show mode; buttons are hidden because nothing is
		// recorded.
		if(extras.containsKey("routeID")){
			
			mode = Mode.SHOW_TRACE;
			btnAction.setVisibility(View.GONE);
			this.findViewById(R.id.frmGpsTrace_llButtons).setVisibility(View.GONE);
			// The route id is read as a long, matching the long extra that frmGpsTraceList puts;
			// the reply arrives in processResult.
			String url = String.format("get_route_data.php?route_id=%d&student_id=%d", extras.getLong("routeID"),studentID);
			new HttpAsyncGet().setOnResultsListener(this).execute(url);
		}
		else
		{
			mode = Mode.RECORD_TRACE;
			btnAction.setOnClickListener(btnAction_onClick);
			findViewById(R.id.frmGpsTrace_btnGreen).setOnClickListener(this);
			findViewById(R.id.frmGpsTrace_btnYellow).setOnClickListener(this);
			findViewById(R.id.frmGpsTrace_btnRed).setOnClickListener(this);		

            locationOverlay.runOnFirstFix(new Runnable() {
                    public void run() {
                            mapView.getController().animateTo(locationOverlay.getMyLocation());
                            mapView.getController().setZoom(16);
                            if (gpsWaitDialog != null) 
                            	gpsWaitDialog.cancel();                                
                            
                            // Gives the first onLocationChanged a starting point; if this is null,
                            // that method starts from its own fix.
                            oldLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            fixFound = true;
                    }
            });					
		}		
	}

	/**
	 * Not cancelable, and OK closes the screen, because recording cannot continue without GPS.
	 */
	private void showGPSAlert(){
		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(R.string.gps_erfordelich)
		.setMessage(R.string.bitte_aktivieren_sie_die_gps_funktionalit_t_um_die_gps_aufnahme_zu_benutzen)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
	    	}
		}).show();
	}
	
	@Override  
	protected void onStart() {  
			super.onStart();  
			locationOverlay.enableMyLocation(); 
			// GPS updates are requested only while recording, at most every 10000 ms or 50 m as
			// hints.
			if(mode==Mode.RECORD_TRACE)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 50F, this);  
	}  
				
	@Override  
	protected void onStop() {  
			super.onStop();  
			locationOverlay.disableMyLocation();
			if(mode==Mode.RECORD_TRACE)
				locationManager.removeUpdates(this);  
	}  
				
	@Override
	protected void onDestroy() {
			super.onDestroy();
			// The clock's timer thread would otherwise run on and keep the closed screen.
			if(timer!=null)
				timer.cancel();
	}

	@Override  
	protected boolean isRouteDisplayed() {  
			return false;  
	}  
	  
	@Override  
	public void onClick(View view) {  
		
		// Only the three color buttons are registered with this listener, so one case always
		// matches.
		SkillOverlay.SkillLevel skillLevel=null;
		
		// Without a current fix, a color tap does nothing.
		GeoPoint curPos = locationOverlay.getMyLocation();
		
	    if (curPos != null) {  
	                        
	            switch (view.getId()) {  
	            case R.id.frmGpsTrace_btnGreen:  
	                    skillLevel = SkillOverlay.SkillLevel.GREEN;  
	                    break;  
	            case R.id.frmGpsTrace_btnYellow:  
	                    skillLevel = SkillOverlay.SkillLevel.YELLOW;  
	                    break;  
	            case R.id.frmGpsTrace_btnRed:  
	                    skillLevel = SkillOverlay.SkillLevel.RED;  
	                    break;  
	            }  
	              
	            //Koordinaten und Farbe zwischenspeichern
	            selectedLocation = curPos;
	            selectedSkillLevel = skillLevel;  
	            //Bildschirm frmCategoryChoice aufrufen
	            Intent intent = new Intent(frmGpsTrace.this, frmCategoryChoice.class);  
	            // The answer comes back in onActivityResult under CODE_CHOOSE_CAT.
	            startActivityForResult(intent, CODE_CHOOSE_CAT);  
	    }  
				
	}
	
	/**
	 * Builds the form body and hands it to PostQueue. Each marker becomes
	 * "letter,lat,lon;category;description;drawable|", using the first letter of the level. For
	 * example, GREEN at latitude E6 48500000 and longitude E6 11250000 gives "G,48.5,11.25;…|".
	 */
	void saveData(String routeName, boolean importantRoute)
	{
		String poiString="";
		
		for(PointOfInterest p : poiData)
		{
			poiString += p.skillLevel.name().substring(0,1)+","+p.location.getLatitudeE6()/1000000.0+","+p.location.getLongitudeE6()/1000000.0+";"+p.category+";"+p.description+";"+p.drawableName+"|";
		}
		
		String locString="";
		
		for(GeoPoint p : locData)
		{
			// Each route point becomes "lat;lon|" in decimal degrees, the format
			// GeoPointFromString reads back.
			locString+=p.getLatitudeE6()/1000000.0+";"+p.getLongitudeE6()/1000000.0+"|";
		}
		
		// Whole minutes by integer division; anything under a minute is raised to 1, so 40 s gives
		// 1 and 150 s gives 2.
		long valueTime=((new Date()).getTime()-startTime)/60000;
		if(valueTime==0)valueTime=1;
		
		String callURLStr = "post_praxis_aufnahme.php?student_id="+studentID;
		// encode so that '&' or '=' in the typed name cannot break the form data
		String encodedRouteName;
		try{
			encodedRouteName = URLEncoder.encode(routeName, "UTF-8");
		}catch(UnsupportedEncodingException ex){
			// UTF-8 is always available in Java, so this fallback only satisfies the checked
			// exception.
			encodedRouteName = routeName;
		}
		// String.format uses the default locale, so the km value may carry a comma; readers of
		// route data replace ',' with '.' before parsing.
		String valuesStr = String.format("dauer=%d&laenge=%f&daten_strecke=%s&daten_poi=%s&name=%s&pruefung=%d", valueTime,totalDistance/1000,locString,poiString,encodedRouteName,importantRoute ? 1 : 0);
		PostQueue.getInstance().postAndSendTask(this,new PostQueue.PostTask(getString(R.string.gps_daten_2f_km_d_min_, totalDistance/1000,valueTime),callURLStr,valuesStr,null), PostQueue.getStandartResultListener(this));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode){
				case CODE_CHOOSE_CAT:
				// A cancelled chooser adds no marker.
				if(resultCode == RESULT_OK){  
				        final Bundle extras = data.getExtras();
				                
				        String title = extras.getString("title");  
				        String description = extras.getString("description");
				        String drawableName = extras.getString("drawableName");
				        // The drawable is looked up by name; getIdentifier returns 0 when no
				        // resource matches.
				        SkillOverlayItem item = new SkillOverlayItem(selectedLocation, title,  
				        				description, selectedSkillLevel,  
				                        getResources().getIdentifier(drawableName, "drawable", getPackageName()));  
				  
				        getSkillOverlay().addOverlay(item);
				        
				        // Markers are both drawn and stored, and only the stored list reaches
				        // saveData.
				        poiData.add(new PointOfInterest(selectedLocation, selectedSkillLevel, title, description, drawableName));
				        
				        
				} 
				break;
				
			}
		}

	@Override
	public void processResult(String routeData) {
		// The expected response is route fields separated by "|", then "{points}" with "lat;lon"
		// entries separated by "|", then a final "{...}" block of points of interest separated by
		// "#". A failed request ("Error: ...") has no "{" and is reported instead.
		if(routeData.startsWith("Error: ")){
			Toast.makeText(this, R.string.die_daten_konnten_nicht_geladen_werden, Toast.LENGTH_LONG).show();
			return;
		}
		// Route fields before the first "{": index 1 is the name, 4 the minutes and 5 the
		// kilometres; -1 keeps empty trailing fields so the indices stay fixed.
		String[] routeInfo = routeData.substring(0, routeData.indexOf("{")).split(Pattern.quote("|"),-1);
		String[] routePoints = routeData.substring(routeData.indexOf("{")+1, routeData.indexOf("}")).split(Pattern.quote("|"),-1);
		// This local array hides the poiData field, so loaded markers are drawn but never added to
		// the field.
		String[] poiData = routeData.substring(routeData.lastIndexOf("{")+1, routeData.lastIndexOf("}")).split("#");
		
		setTitle(MessageFormat.format(getString(R.string.strecke_0_),routeInfo[1]));
		// Stored minutes are turned into seconds to reuse the clock format; for example, 75 min
		// gives 4500 s, shown as 1 h 15 min 0 s.
		int secondsPassed = Integer.parseInt(routeInfo[4])*60;
		totalDistance = Double.parseDouble(routeInfo[5].replace(',', '.'))*1000;
		
		lblTime.setText(
				MessageFormat.format(getString(R.string.zeit_dh_02dm_02ds_strecke_2fkm), secondsPassed/3600, (secondsPassed%3600)/60 ,(secondsPassed%3600)%60,totalDistance/1000));
		
		List<GeoPoint> path = new ArrayList<GeoPoint>();
		
		for(String routePoint : routePoints)
		{
			GeoPoint p = GeoPointFromString(routePoint);					
			// Entries that do not split into exactly two parts, such as the empty one after a
			// trailing "|", are skipped.
			if(p!=null)
				path.add(p);
		}
		
		// Each pair of neighbouring points gets one segment, so n points give n-1 overlays.
		for (int i = 1; i<path.size();i++) {
		    mapView.getOverlays().add(new RouteOverlay(path.get(i-1), path.get(i)));
		}

		if(path.size()>0)
		{
			mapView.getController().animateTo(path.get(0));
			mapView.getController().setZoom(16);
		}
		
		for(String poiString : poiData)
		{
			// Marker fields: [0] level letter, [1] "lat,lon", [2] drawable name, [3] title, [4]
			// description; shorter entries are skipped.
			String[] poiDetails = poiString.split(Pattern.quote("|"),-1);
			if(poiDetails.length<5)
				continue;
			// "G" and "Y" map to their levels, and any other letter gives RED.
			SkillOverlay.SkillLevel level = poiDetails[0].equals("G") ? SkillOverlay.SkillLevel.GREEN : poiDetails[0].equals("Y") ? SkillOverlay.SkillLevel.YELLOW : SkillOverlay.SkillLevel.RED;
			
			// The comma between latitude and longitude becomes ";" so GeoPointFromString can split
			// it.
			SkillOverlayItem item = new SkillOverlayItem(GeoPointFromString(poiDetails[1].replace(",",";")), poiDetails[3],
					poiDetails[4], level , getResources().getIdentifier(poiDetails[2], "drawable", getPackageName()));  
			  
	        getSkillOverlay().addOverlay(item);	        		
		}
	}
	
	/**
	 * Created on first use and added to the map once, so every marker shares one overlay.
	 */
	private SkillOverlay getSkillOverlay() {
	    if (skillOverlay == null) {  
	            skillOverlay = new SkillOverlay(getResources().getDrawable(R.drawable.green), this);  
	            mapView.getOverlays().add(skillOverlay);  
	    }  
	    return skillOverlay;  
	}
	
	/**
	 * Parses "lat;lon" in degrees into E6 integers by truncation, so "48.5;11.25" gives 48500000
	 * and 11250000; any other number of parts returns null.
	 */
	private static GeoPoint GeoPointFromString(String geoPointString)
	{
		String[] pointCoords = geoPointString.split(";");
		if(pointCoords.length!=2)
			return null;
		
		return new GeoPoint((int)(Double.parseDouble(pointCoords[0])*1000000),(int)( Double.parseDouble(pointCoords[1])*1000000));
	}

	@Override
	public void onLocationChanged(Location location) {
		

		
		if(gpsWaitDialog != null)
		{
			gpsWaitDialog.cancel();
			// Cleared after cancelling so later fixes skip this step.
			gpsWaitDialog =null;
		}
			
		// With no earlier location, the first step measures from this fix to itself and adds 0 m.
		if(oldLoc == null)
			oldLoc = location;
	
		GeoPoint curLoc = new GeoPoint( (int)(location.getLatitude()*1000000),(int)(location.getLongitude()*1000000));			
		
		totalDistance+=location.distanceTo(oldLoc);
		
		mapView.getOverlays().add(new RouteOverlay(new GeoPoint((int)(oldLoc.getLatitude()*1000000), (int)(oldLoc.getLongitude()*1000000)), curLoc));  

		// Updated only after the distance and segment use the old value.
		oldLoc = location;
		
		locData.add(curLoc);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {

		// Only losing the GPS provider shows the alert; other providers are ignored.
		if(provider.equals(LocationManager.GPS_PROVIDER))
			showGPSAlert();
		
	}
	
	@Override
	public void onBackPressed() {
		// After recording has started, leaving needs confirmation because unsaved points would be
		// lost.
		if(started)
		{
			new AlertDialog.Builder(frmGpsTrace.this)
			.setTitle(R.string.streckeaufnahme_verlassen)
			.setMessage(R.string.wollen_sie_zur_ckgehen_und_die_ungespeicherten_daten_verlieren_)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
			})
			.setNegativeButton(android.R.string.no,null)
			.show();
		}else
			
			finish();
	}

	@Override
	public Context getContext() {
		return this;
	}
}
