/*
 * Shows a destination on a map inside a WebView, with an optional driving route and a list of
 * turn-by-turn steps. onCreate reads the destination from intent extras and saves the last GPS
 * position into the "restapp" preferences. About 100 ms later it calls BindLocation, which builds
 * an inline Google Maps JavaScript page: a route page when a usable current location is stored,
 * otherwise a marker-only page. A route page also sends a Directions web-service request;
 * setBackApiResponse turns the reply into rows of tblStep, or falls back to setDefaultLoc when no
 * route comes back. The Get Direction button slides between the map panel rel1 and the steps panel
 * rel2, and the Zoom button opens a full-screen popup with the same map. The fields destiLat,
 * destiLong, Address, strRequest, isStepFound and isZoomMapVisible carry state between these steps
 * and the WebViewClient callbacks.
 */
package com.zalrora;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.JSONParser;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Steps;
import com.zalrora.utils.Utils;
import com.zalrora.utils.customLoaderDialog;
import com.zalrora.utils.globalfunction;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class locationmapActivity extends commonActivity{

	ProgressDialog mProgressDialog;

	/**
	 * Bold face for the header, title and buttons; the regular condensed face in font1 is for the
	 * address lines.
	 */
	Typeface font = null;
	Typeface font1 = null;
	int currLocation = 0;
	int nextid =0;
	int previd =0;
	globalfunction objGlob = new globalfunction(locationmapActivity.this);
	/**
	 * Loader dialog shared by the whole screen: page-start callbacks show it, and page-finish and
	 * error callbacks, the delayed bind and MessageBoxClick hide it.
	 */
	customLoaderDialog cm = new customLoaderDialog(locationmapActivity.this);
	/**
	 * Set to "M" whenever a map page is built and to "S" when processHTML loads a steps page;
	 * myWebClient only logs it.
	 */
	String strflg ="";
	
	/**
	 * Screen position of the Zoom button, refreshed in onWindowFocusChanged and handed to
	 * showPopup.
	 */
	Point p;
	/**
	 * Filled at the end of onCreate, before any Zoom click can happen, and used by showPopup to
	 * size the popup to the whole display.
	 */
	DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Key names that parseJsonData uses to walk the Directions JSON: routes, then legs, then
	 * steps, then distance.text.
	 */
	String ROUTES = "routes";
    String LEGS = "legs";
    String STEPS = "steps";
    String DISTANCE = "distance";
    String DISTANCE_TXT = "text";
    ArrayList<Steps> stepList;
    /**
     * Set to true once a Directions reply with at least one step has been parsed, and never set
     * back to false. showPopup uses it to choose between a route page and a marker-only page.
     */
    boolean isStepFound;
    
	JSONObject json;
	/**
	 * "restapp" preferences, which hold the logo URL and the current-location JSON with keys
	 * loccity, loclat and loclng.
	 */
	private SharedPreferences prefs;
	String url = "";
    /**
     * Tag of the request in flight; setBackApiResponse acts only when it is "stepApi".
     */
    String strRequest = "";
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	public void MessageBoxClick(View v) {
		globalfunction.ButtonClickEffect(v);
		cm.hide();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationmaplayout);
		
		// Records this screen as the current activity in the "currentActivity" preferences.
		PrefUtils.SaveCurrentActivityName(getSharedPreferences("currentActivity", MODE_PRIVATE), "locationmapActivity");
		
		stepList = new ArrayList<Steps>();
		prefs = getSharedPreferences("restapp", MODE_PRIVATE);
		font = Utils.HELVETICA_CONDENSED_BOLD(locationmapActivity.this);
		font1 = Utils.HELVETICA_CONDENSED(locationmapActivity.this);
		((TextView)findViewById(R.id.txtHeader)).setText("DIRECTION");
		((TextView)findViewById(R.id.txtHeader)).setTypeface(font);
		// The logo is loaded only for a non-empty URL, but imgLogo is made visible either way.
		if(PrefUtils.getRestaruantLogo(prefs)!=null&&PrefUtils.getRestaruantLogo(prefs).length()>0){
			Picasso.with(context).load(PrefUtils.getRestaruantLogo(prefs)).into((ImageView)findViewById(R.id.imgLogo));
		}
		((ImageView)findViewById(R.id.imgLogo)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.imgBack)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.imgBack)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backEvent();
			}
		});
		
		Button layBtnGetDirection=(Button) findViewById(R.id.btnGetDirection);
		// Stays disabled until myWebClient.onPageFinished runs for the main map, so the panels
		// cannot be toggled before a map page has loaded.
		layBtnGetDirection.setEnabled(false);
		layBtnGetDirection.setTypeface(font);
				
		try {
			// Without extras the destination fields keep their "" defaults. toCoordinate turns a
			// missing latitude or longitude into null and a non-numeric one into "".
			if (getIntent().getExtras() != null) {
				
				Address = getIntent().getStringExtra("address");
				Name = getIntent().getStringExtra("name");
				fullAddress = getIntent().getStringExtra("fullAddress");
				destiLat = toCoordinate(getIntent().getStringExtra("latitude"));
				destiLong = toCoordinate(getIntent().getStringExtra("longitude"));
				
			}
			// The latest GPS position replaces the stored location, with loccity blanked. When
			// there is no position the value saved earlier stays. Any exception here, such as a
			// SecurityException when location permission is not granted, hides Get Direction
			// through the outer catch.
			Location last = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null) PrefUtils.saveCurrentLocation(prefs, new JSONObject().put("loccity", "").put("loclat", String.valueOf(last.getLatitude())).put("loclng", String.valueOf(last.getLongitude())));
	        
	        JSONObject jsoncurrLoc = PrefUtils.getCurrentLocation(prefs);
	        // Only checks that both keys exist: getString throws JSONException when one is
	        // missing, and that hides the button. BindLocation later sets the button's visibility
	        // again from the parsed values.
	        if(jsoncurrLoc!=null){
	        	try {
					jsoncurrLoc.getString("loclat");
					jsoncurrLoc.getString("loclng");
					
				} catch (JSONException e1) {
					e1.printStackTrace();
					layBtnGetDirection.setVisibility(View.INVISIBLE);
				}
	        }else{
				layBtnGetDirection.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			layBtnGetDirection.setVisibility(View.INVISIBLE);
		}
		
		
		// The loader is shown now, and binding runs 100 ms later on the main looper, after
		// onCreate has returned. The loader is hidden as soon as BindLocation returns, and the
		// page callbacks show and hide it again.
		cm.show();
		Handler mHandler = new Handler(getMainLooper());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BindLocation(currLocation);
				cm.hide();
			}
		}, 100);

		
		Button layBtnZoom=(Button) findViewById(R.id.btnZoom);
		layBtnZoom.setTypeface(font);
		// The popup opens only when globalfunction.isOnline reports a connection; otherwise an
		// alert is shown through cm.
		layBtnZoom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				globalfunction.ButtonClickEffect(v);
				if(globalfunction.isOnline()){
					showPopup(locationmapActivity.this,p);
				}else{
					cm.showAlert("Internet connection is not available.");
				}
				
			}
		});	
		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    // Runs on every focus change, so p follows the button's current on-screen position, for
	    // example after layout has finished.
	    int[] location = new int[2];
	    Button button = (Button) findViewById(R.id.btnZoom);
	    button.getLocationOnScreen(location);
	    
	    //Initialize the Point with x, and y positions
	    p = new Point();
	    p.x = location[0];
	    p.y = location[1];
	}
	
	/**
	 * Finishes with a slide-left transition. The back arrow and the back key both use it so they
	 * look the same.
	 */
	private void backEvent(){
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is acted on. The method returns false for every key and does not call
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backEvent();
		}
		return false;
	}

	
	/**
	 * Destination data copied from the intent extras; each field defaults to "" when no extras are
	 * supplied.
	 */
	String Address ="";
	String destiLat="";
	String destiLong="";
	String fullAddress= "";
	String Name = "";

	// Renders a coordinate as a plain numeric literal for the map page
	private static String toCoordinate(String value) {
		if (value == null) {
			return null;
		}
		try {
			return String.valueOf(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	// Escapes text for use inside a double-quoted JavaScript string of the map page
	private static String escapeJs(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void BindLocation(int index) {
		
		TextView lblLocName=((TextView)findViewById(R.id.txtLocationTitle));
		lblLocName.setTypeface(font);
		TextView lblAddr1=((TextView)findViewById(R.id.txtLocationAddress));
		lblAddr1.setTypeface(font1);
		TextView lblAddr2=((TextView)findViewById(R.id.txtLocationCity));
		lblAddr2.setTypeface(font1);
		TextView lblAddr3=((TextView)findViewById(R.id.txtLocationState));
		lblAddr3.setTypeface(font1);
		TextView lblAddr4=((TextView)findViewById(R.id.txtLocationCountry));
		lblAddr4.setTypeface(font1);
		
		// When there were no extras, fullAddress is "" rather than null, so this block still runs.
		if(fullAddress!=null){
			
			if(Name!=""){
				lblLocName.setVisibility(View.VISIBLE);
				lblLocName.setText(Name);
			}
			// The address line is set only for non-blank text, after passing it through
			// globalfunction.unescape.
			if(fullAddress!=""&&fullAddress.trim().length()>0){
				lblAddr1.setText(globalfunction.unescape(fullAddress));
			}
			// The whole address is shown on one line, so the city, state and country lines are
			// hidden.
			lblAddr2.setVisibility(View.GONE);
			lblAddr3.setVisibility(View.GONE);
			lblAddr4.setVisibility(View.GONE);	
			final Button layBtnGetDirection=(Button) findViewById(R.id.btnGetDirection);
			
			// Offline, the whole map area relMain and Get Direction are hidden, and no page or
			// request is made.
			if(globalfunction.isOnline()){
				
				JSONObject jsonobj_currLoc = PrefUtils.getCurrentLocation(prefs);
				String currentLat = "";
		        String currentLng = "";
		        if(jsonobj_currLoc!=null){
		        	
		        	try {
						// A stored value that does not parse becomes "", and a missing key throws
						// before the assignment, so both cases leave the empty default checked
						// below.
						currentLat = toCoordinate(jsonobj_currLoc.getString("loclat"));
						currentLng = toCoordinate(jsonobj_currLoc.getString("loclng"));
					} catch (Exception e) {
						e.printStackTrace();
					}
			        
		        }
		        
		        String strHTML = "";
		        
		        WebView wvMap = (WebView)findViewById(R.id.webView1);
		        // currentLat or currentLng stays "" when no location is stored, when loclat or
		        // loclng is missing, or when either does not parse. In that case the page shows
		        // only a destination marker and Get Direction is hidden.
		        if(currentLat.length()== 0 || currentLng.length()== 0){
		        	layBtnGetDirection.setVisibility(View.GONE);
			        // Marker-only page centred on the destination at zoom 17. Tapping the marker
			        // opens an info window with Address, escaped for the double-quoted JavaScript
			        // string.
			        strHTML = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng("+destiLat+","+destiLong+"); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); var marker = new google.maps.Marker({position: latlng,map:map}); directionsDisplay.setMap(map); marker.setMap(map); var infowindow = new google.maps.InfoWindow(); google.maps.event.addListener(marker, 'click', function() { infowindow.setContent(\""+escapeJs(Address)+"\"); infowindow.open(map, this); });} </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
			        
		        }else{
		        	
		        	layBtnGetDirection.setVisibility(View.VISIBLE);
		        	
			        // Route page: initialize centres on the destination and calls calcRoute.
			        // calcRoute asks DirectionsService for a DRIVING route from the current
			        // position and draws it only when the status is OK.
			        strHTML = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng("+destiLat+","+destiLong+"); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); directionsDisplay.setMap(map); calcRoute(); } function calcRoute() { var start = new google.maps.LatLng("+currentLat+","+currentLng+"); var end = new google.maps.LatLng("+destiLat+","+destiLong+"); var request = { origin:start, destination:end, travelMode: google.maps.DirectionsTravelMode.DRIVING }; directionsService.route(request, function(result, status) { if (status == google.maps.DirectionsStatus.OK) { directionsDisplay.setDirections(result); } }); } </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
		        }
		        
		        // The same WebView as wvMap. History, form data and the old content are cleared
		        // before each load. myWebClient's onPageFinished then enables Get Direction and
		        // shows the map panel.
		        WebView rootWebView = (WebView)findViewById(R.id.webView1);
				rootWebView.clearCache(false);
				rootWebView.clearHistory();
				rootWebView.clearFormData();
				rootWebView.clearView();
				rootWebView.setWebViewClient(new myWebClient());
				rootWebView.getSettings().setJavaScriptEnabled(true);
				rootWebView.loadDataWithBaseURL(null, strHTML, "text/html", "UTF-8", null);
								
				//request to get step from the google api
				RequestStepList(currentLat,currentLng,destiLat,destiLong);
				
				strflg="M";
				
			    
			    // The button text tells which panel is showing. Text containing "Map" means the
			    // steps panel is up, so rel1 is made visible and slides down while rel2 slides up
			    // and becomes GONE. rel1 must be made visible first because an earlier slideUp
			    // left it GONE. The other branch does the reverse and labels the button "Map".
			    layBtnGetDirection.setOnClickListener(new View.OnClickListener() {
					
				
					@Override
					public void onClick(View v) {
						globalfunction.ButtonClickEffect(v);
						if(layBtnGetDirection.getText().toString().contains("Map")){
							layBtnGetDirection.setText("Steps");
							RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.rel1);
						    RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.rel2);
							rel1.setVisibility(View.VISIBLE);
							slideUp(rel2);
							slideDown(rel1);
						}else{
							layBtnGetDirection.setText("Map");
							RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.rel1);
						    RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.rel2);
						    rel2.setVisibility(View.VISIBLE);
							slideDown(rel2);
							slideUp(rel1);
							
						}
					}
				});
				
				
			}else{
				((RelativeLayout)findViewById(R.id.relMain)).setVisibility(View.GONE);
				layBtnGetDirection.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fills the two placeholders in the URL. For example, current 12.5,77.6 and destination
	 * 13.0,77.5 give origin=12.5,77.6&destination=13.0,77.5.
	 */
	private void RequestStepList(String curLat,String curLng,String desLat,String desLng){
   	 
        	// Must be set before the request is sent so that setBackApiResponse recognises the
        	// reply.
        	strRequest = "stepApi";
        	String strMapUrl = "http://maps.googleapis.com/maps/api/directions/json?origin=%d1&destination=%d2&sensor=false";
        	strMapUrl = strMapUrl.replace("%d1", curLat+","+curLng);
        	strMapUrl = strMapUrl.replace("%d2", desLat+","+desLng);
        	
        	Log.d("System out","stepApi:req: "+strMapUrl);
           // GET through HttpHelper, with "Loading.." as the progress message.
           HttpHelper httpHelper = new HttpHelper(this, "Loading..", null);
         	httpHelper.execute("GET", strMapUrl);
        
   }
	
	@Override
	public void setBackApiResponse(String json) {
		Log.d("System out","stepApi:res: "+json);
		if (strRequest.equalsIgnoreCase("stepApi")){
			
			try {
				
				
				 JSONObject jsonObject = new JSONObject (json);
				 
				 // A status without "OK", or an OK reply with no routes, rebuilds the map as
				 // marker-only through setDefaultLoc. An empty legs or steps array changes
				 // nothing.
				 if(jsonObject.get("status").toString().contains("OK")){
					 
					 
					 JSONArray routes = jsonObject.getJSONArray("routes");
				      if(routes.length()>0){
				    	  // Only the first route and its first leg are used.
				    	  JSONObject jsonobjRoutes = routes.getJSONObject(0);
				    	  if(jsonobjRoutes!=null){
				    		  JSONArray  jsonArrLegs= jsonobjRoutes.getJSONArray("legs");
				    		  if(jsonArrLegs.length()>0){
				    			  JSONObject jsonLegs = jsonArrLegs.getJSONObject(0);
				    			  if(jsonLegs!=null){
				    				  JSONArray  jsonArrSteps = jsonLegs.getJSONArray("steps");
				    				  if(jsonArrSteps.length()>0){
				    					  
				    					  isStepFound = true;
				    					  String durationText = "";
				    					  String distanceText = "";
				    					  // One row per step is appended to tblStep. Rows already
				    					  // present are not removed first, so a second reply would
				    					  // add its rows after the first set.
				    					  for (int i = 0; i < jsonArrSteps.length(); i++) {
				    						  JSONObject jsonobjStep = jsonArrSteps.getJSONObject(i);
				    						  
				    						  JSONObject duration = null;
				    						  JSONObject distance = null;
				    						  // getString on a nested object returns its JSON
				    						  // text, which is then parsed back into a JSONObject
				    						  // to read its "text" field.
				    						  durationText = jsonobjStep.getString("duration");
				    						  distanceText = jsonobjStep.getString("distance");
				    						  duration = new JSONObject(durationText);
				    						  distance = new JSONObject(distanceText);
				    						  
				    						  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    						  View stepLayout = null;
				    						  stepLayout = inflater.inflate(R.layout.step_list_layout, null);
				    						  
				    						  	TextView instruction_txt = (TextView) stepLayout.findViewById(R.id.instruction_txt);
					    						instruction_txt.setTypeface(font);
					    						TextView distance_txt = (TextView) stepLayout.findViewById(R.id.distance_txt);
					    						distance_txt.setTypeface(font);
					    						Log.d("System out","instruction:"+Html.fromHtml(jsonobjStep.getString("html_instructions")));
					    						Log.d("System out","distance:"+distance.getString("text")+" ("+duration.getString("text")+")");
					    						// Html.fromHtml renders the HTML markup in
					    						// html_instructions as styled text.
					    						instruction_txt.setText(Html.fromHtml(jsonobjStep.getString("html_instructions")));
					    						
					    						// Shown as distance then duration, for example "0.3
					    						// km (1 min)".
					    						distance_txt.setText(distance.getString("text")+" ("+duration.getString("text")+")");
				    						  LinearLayout table = (LinearLayout) findViewById(R.id.tblStep);
				    						  table.addView(stepLayout);
				    						  
				    					  }
				    				  }
				    			  }
				    		  }
				    	  }
				      }else{
				    	  setDefaultLoc();
				      }
				 }else{
					 setDefaultLoc();
				 }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when the Directions reply has no usable route. It reloads the main map as a
	 * marker-only page and hides Get Direction, the same result as BindLocation gives when no
	 * current location is stored.
	 */
	private void setDefaultLoc() {
		Log.d("System out","setDetaulLoc.....");
		final Button layBtnGetDirection=(Button) findViewById(R.id.btnGetDirection);
		// Offline, nothing changes and the map from BindLocation stays.
		if(globalfunction.isOnline()){
			
			JSONObject jsonobj_currLoc = PrefUtils.getCurrentLocation(prefs);
	        if(jsonobj_currLoc!=null){
	        	
	        	try {
					jsonobj_currLoc.getString("loclat");
					jsonobj_currLoc.getString("loclng");
				} catch (JSONException e) {
					e.printStackTrace();
				}
		        
	        }
	        
	        String strHTML = "";
	        
	        WebView wvMap = (WebView)findViewById(R.id.webView1);
	        Log.d("System out","destLati: "+ destiLat);
	        Log.d("System out","destLang: "+ destiLong);
	        Log.d("System out","strAddress: "+ Address);
	        layBtnGetDirection.setVisibility(View.GONE);
	        // The same marker-only page as in BindLocation, with Address escaped for the info
	        // window.
	        strHTML = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng("+destiLat+","+destiLong+"); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); var marker = new google.maps.Marker({position: latlng,map:map}); directionsDisplay.setMap(map); marker.setMap(map); var infowindow = new google.maps.InfoWindow(); google.maps.event.addListener(marker, 'click', function() { infowindow.setContent(\""+escapeJs(Address)+"\"); infowindow.open(map, this); });} </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
	        Log.i("System out","stringWithFormat:" + strHTML);
	        WebView rootWebView = (WebView)findViewById(R.id.webView1);
			rootWebView.clearCache(false);
			rootWebView.clearHistory();
			rootWebView.clearFormData();
			rootWebView.clearView();
			rootWebView.setWebViewClient(new myWebClient());
			rootWebView.getSettings().setJavaScriptEnabled(true);
			rootWebView.loadDataWithBaseURL(null, strHTML, "text/html", "UTF-8", null);
	        
			strflg="M";
		    
		    // The same Map/Steps toggle as in BindLocation, except that rel1 is not made visible
		    // before it slides down.
		    layBtnGetDirection.setOnClickListener(new View.OnClickListener() {
				
			
				@Override
				public void onClick(View v) {
					globalfunction.ButtonClickEffect(v);
					
					if(layBtnGetDirection.getText().toString().contains("Map")){
						layBtnGetDirection.setText("Steps");
						RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.rel1);
					    RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.rel2);
						slideUp(rel2);
						slideDown(rel1);
					}else{
						
						layBtnGetDirection.setText("Map");
						RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.rel1);
					    RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.rel2);
					    rel2.setVisibility(View.VISIBLE);
						slideDown(rel2);
						slideUp(rel1);
						
					}
					
					
				}
			});
		}
	}
	
	/**
	 * Slides the view down from one full own height above its place to its place over 500 ms.
	 * Fill-after keeps it at the end position.
	 */
	private void slideDown(View view) {
	    TranslateAnimation animate = new TranslateAnimation(
	                                Animation.RELATIVE_TO_SELF, 0.0f, // fromXDelta
	                                Animation.RELATIVE_TO_SELF, 0.0f, // toXDelta
	                                Animation.RELATIVE_TO_SELF, -1.0f, // fromYDelta
	                                Animation.RELATIVE_TO_SELF, 0.0f); // toYDelta
	     animate.setDuration(500);
	     animate.setFillAfter(true);
	     animate.setFillEnabled(true);
	     view.startAnimation(animate);
	}

	/**
	 * Slides the view up by its own height over 500 ms and then hides it.
	 */
	private void slideUp(final View view) {
	    TranslateAnimation animate = new TranslateAnimation(
	                                Animation.RELATIVE_TO_SELF, 0.0f, // fromXDelta
	                                Animation.RELATIVE_TO_SELF, 0.0f, // toXDelta
	                                Animation.RELATIVE_TO_SELF, 0.0f, // fromYDelta
	                                Animation.RELATIVE_TO_SELF, -1.0f); // toYDelta
	     animate.setDuration(500);
	     animate.setFillAfter(true);
	     animate.setFillEnabled(true);
	     view.startAnimation(animate);

	     // When the layout is hidden it is still occupying hence the setGone()
	     Handler handler = new Handler();
	         // The delay equals the animation's 500 ms, so GONE applies just as the slide ends.
	         // clearAnimation drops the fill-after offset, so the view shows in its normal place
	         // the next time it is made visible.
	         handler.postDelayed(new Runnable() {

	            @Override
	            public void run() {
	                view.clearAnimation();
	                view.setVisibility(View.GONE);
	            }
	    }, animate.getDuration());

	}
	
	boolean isZoomMapVisible = false;
	// The method that displays the popup.
	@SuppressLint("SetJavaScriptEnabled")
	private void showPopup(final Activity context, Point p) {
		
		// This is set before the popup page loads so myWebClient.onPageFinished can tell the
		// popup's load from the main map's load. It is reset whenever the popup is dismissed: by
		// the close button, the back key or a touch outside it.
		isZoomMapVisible = true;
	    // The popup covers the full display size captured in metrics.
	    int popupWidth= metrics.widthPixels;
	    int popupHeight= metrics.heightPixels;
	    // Inflate the mappopup layout
	    RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup);
	    LayoutInflater layoutInflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The popup layout mappopup is inflated into the activity's popup container, and its own
	    // WebView webView4 holds the zoomed map.
	    View layout = layoutInflater.inflate(R.layout.mappopup, viewGroup);
	    
	    WebView webView1 = (WebView) layout.findViewById(R.id.webView4);
	    if(globalfunction.isOnline()){
	    	JSONObject jsonobj_currLoc = PrefUtils.getCurrentLocation(prefs);
			String currentLat="";
			String currentLng="";
	        if(jsonobj_currLoc!=null){
	        	
	        	try {
					currentLat = toCoordinate(jsonobj_currLoc.getString("loclat"));
					currentLng = toCoordinate(jsonobj_currLoc.getString("loclng"));
				} catch (Exception e) {
					e.printStackTrace();
				}
		        
	        }
	        
	        WebView wvMap = (WebView)findViewById(R.id.webView1);
	        
	        String strHTML = "";
	        
	        
	        // A route page is used only when a Directions reply had steps and both current
	        // coordinates parse; otherwise the page is marker-only.
	        if(isStepFound){
	        	
	        	if(currentLat.length()== 0 || currentLng.length()== 0){
	        	
		        	strHTML = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng("+destiLat+","+destiLong+"); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); var marker = new google.maps.Marker({position: latlng,map:map}); directionsDisplay.setMap(map); marker.setMap(map); var infowindow = new google.maps.InfoWindow(); google.maps.event.addListener(marker, 'click', function() { infowindow.setContent(\""+escapeJs(Address)+"\"); infowindow.open(map, this); });} </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
			        
		        }else{
		        	
			        strHTML = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng("+destiLat+","+destiLong+"); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); directionsDisplay.setMap(map); calcRoute(); } function calcRoute() { var start = new google.maps.LatLng("+currentLat+","+currentLng+"); var end = new google.maps.LatLng("+destiLat+","+destiLong+"); var request = { origin:start, destination:end, travelMode: google.maps.DirectionsTravelMode.DRIVING }; directionsService.route(request, function(result, status) { if (status == google.maps.DirectionsStatus.OK) { directionsDisplay.setDirections(result); } }); } </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
			        
		        }
	        }else{
		        strHTML = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng("+destiLat+","+destiLong+"); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); var marker = new google.maps.Marker({position: latlng,map:map}); directionsDisplay.setMap(map); marker.setMap(map); var infowindow = new google.maps.InfoWindow(); google.maps.event.addListener(marker, 'click', function() { infowindow.setContent(\""+escapeJs(Address)+"\"); infowindow.open(map, this); });} </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
	        }
		        
		        // myWebClient is reused here. Because isZoomMapVisible is already true, its
		        // onPageFinished leaves the main panels and button alone for this load.
		        webView1.clearCache(false);
		        webView1.clearHistory();
		        webView1.clearFormData();
		        webView1.clearView();
		        webView1.setWebViewClient(new myWebClient());
		        webView1.getSettings().setJavaScriptEnabled(true);
		        webView1.loadDataWithBaseURL(null, strHTML, "text/html","UTF-8", null);
		        
		    strflg="M";
	    }
	    
	    // Creating the PopupWindow
	    final PopupWindow mapPopup = new PopupWindow(context);
	    // Offline, the popup still opens with an empty WebView, but the Zoom button only calls
	    // showPopup when online.
	    mapPopup.setContentView(layout);
	    mapPopup.setWidth(popupWidth);
	    mapPopup.setHeight(popupHeight);
	    mapPopup.setFocusable(true);
	    // Clear the default translucent background
	    mapPopup.setBackgroundDrawable(new BitmapDrawable());
	    // Clears the flag however the popup is closed, so later main-map loads go back to
	    // resetting the panels.
	    mapPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
	        @Override
	        public void onDismiss() {
	        	isZoomMapVisible = false;
	        }
	    });
	    // Displaying the popup at the top-left corner.
	    mapPopup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
	    
		// Getting a reference to Close button, and close the popup when clicked.
	    ImageButton close = (ImageButton) layout.findViewById(R.id.btnClose);
	    // The flag is cleared here as well as in the dismiss listener; clearing it twice is
	    // harmless.
	    close.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            
	        	isZoomMapVisible = false;
	        	globalfunction.ButtonClickEffect(v);
	                mapPopup.dismiss();
	        }
	    });
	}
	
	class MyJavaScriptInterface
	{
	        /**
	         * Loads the given HTML as the steps page in webView2. When that page finishes,
	         * myWebClientForSteps slides the steps panel into view.
	         */
	        public void processHTML(String html)
	        {
	        	RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.rel1);
			    RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.rel2);
			    WebView webView2 = (WebView) findViewById(R.id.webView2);
				webView2.setWebViewClient(new myWebClientForSteps());
				webView2.loadData(html, "text/html; charset=utf-8", "UTF-8");
            	strflg="S";
	        	
	        }
	}
	
	/**
	 * Shows the loader while a page loads and hides it on finish or error. Returning true from
	 * shouldOverrideUrlLoading stops the WebView from following links, so it stays on the
	 * generated page.
	 */
	public class myWebClientForPopup extends WebViewClient
	{
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	               super.onPageStarted(view, url, favicon);
	                cm.show();
	    }

	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	                cm.hide();
	                
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	            cm.hide();
	    }

	    @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                    return true;
	             }

	     }   

	/**
	 * Client for both the main map and the popup map. Link navigations are blocked here too.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public class myWebClient extends WebViewClient
	{
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	               super.onPageStarted(view, url, favicon);
	                cm.show();
	    }
		 @SuppressLint("NewApi")
		    public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view, url);
		    	Log.d("System out", "on finished, url:"+url);
		                    
		                cm.hide();
		                // A popup load only hides the loader.
		                if(isZoomMapVisible){
		                	Log.d("System out", "Full screen map view visible");
		                }else{
		                
			                Button tempBtnGetDirection=(Button) findViewById(R.id.btnGetDirection);
			                Log.v("WebView 1", "strflg: "+strflg);
		                	// After a main-map load, Get Direction is enabled and the map panel is
		                	// shown with the steps panel GONE. This resets the layout each time a
		                	// map page is rebuilt, including after setDefaultLoc.
		                	tempBtnGetDirection.setEnabled(true);
		                	 RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.rel1);
		    			     RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.rel2);
		            		rel1.setVisibility(View.VISIBLE);
		            		rel2.setVisibility(View.GONE);
		                }
		    }
		    
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		            super.onReceivedError(view, errorCode, description, failingUrl);
		            cm.hide();
		    }

		    @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                    return true;
		             }
	     }  

	/**
	 * Client for the steps page that processHTML loads into webView2.
	 */
	public class myWebClientForSteps extends WebViewClient
	{
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	               super.onPageStarted(view, url, favicon);
	                cm.show();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    	Button btnSteps=(Button) findViewById(R.id.btnGetDirection);
	    	Log.v("SetWebViewClient", "onPageFinished");
            // Relabels the button with the MAP string, slides the steps panel down into view and
            // slides the map panel up out of view.
            btnSteps.setText(getString(R.string.MAP));
            
            RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.rel1);
            RelativeLayout rel2 = (RelativeLayout) findViewById(R.id.rel2);
            rel2.setVisibility(View.VISIBLE);
    		slideDown(rel2);
    		slideUp(rel1);
            
            cm.hide();
	                
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	            cm.hide();
	    }

	    @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                    return true;
	             }

	     }   
	
	/**
	 * Builds Steps objects holding each step's html_instructions and its distance text, taken from
	 * the first route's first leg. An empty routes or legs array, or any missing key, throws
	 * inside the try, and the method then returns null instead of a partial list.
	 */
	public ArrayList<Steps> parseJsonData(JSONObject json){
		try{
			
			ArrayList<Steps> steps = new ArrayList<Steps>();
			JSONArray jArray = json.getJSONArray(ROUTES);
			
			JSONObject jsonObject1 = jArray.getJSONObject(0);
			Log.v("JSON OBJ", "Values: "+jsonObject1.toString());
			JSONArray jArrayLeg = jsonObject1.getJSONArray(LEGS);
			JSONObject jsonObject2 = jArrayLeg.getJSONObject(0);
			Log.v("JSON LEGS", "Values: "+jsonObject2.toString());
			JSONArray jArrayStep = jsonObject2.getJSONArray(STEPS);
			
			for(int i=0;i<jArrayStep.length();i++){
				
				Steps s = new Steps();
				JSONObject jsonObjStep = jArrayStep.getJSONObject(i);
				
				String html_instruction = jsonObjStep.getString("html_instructions");
				String distance = jsonObjStep.getJSONObject(DISTANCE).getString(DISTANCE_TXT);
				
				s.instruction =  html_instruction;
				s.distance = distance;
				
				steps.add(s);
			}
			return steps;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the stored loccity, or null when no location is stored. A stored object without
	 * loccity throws JSONException to the caller. After onCreate saves a GPS position, loccity is
	 * "", so the result is "".
	 */
	public String getCurrentLocation() throws JSONException{
		SharedPreferences prefs2 = getSharedPreferences("restapp", MODE_PRIVATE);
    	JSONObject json = new JSONObject();
   	 	JSONObject jsoncurrLoc = PrefUtils.getCurrentLocation(prefs2);
   	 	if(jsoncurrLoc!=null){
   	 		String cityName = jsoncurrLoc.getString("loccity");
   	 		Log.v("current City", "City: "+cityName);
   	 		return cityName;
   	 	}
   	 	return null;
	}
	
	/**
	 * Fetches Directions JSON on a background thread through JSONParser. A URISyntaxException is
	 * printed and yields a null result. onPostExecute only hides the loader.
	 */
	class GetStepsTask extends AsyncTask<String,Void, JSONObject>{

		InputStream inputStream = null;
		JSONObject parsedObject = null;
		String jsonText = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			Log.v("Step URL", "url "+params[0]);
			JSONParser jsonParser = new JSONParser();
			JSONObject json = null;
			try {
				json = jsonParser.getJSONFromUrl(params[0]);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);		
			cm.hide();
		}
		
	}

}
