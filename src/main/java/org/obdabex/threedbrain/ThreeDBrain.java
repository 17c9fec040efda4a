/*
 * Main activity that shows a brain region as 36 rotating frames, plus a labels image and an HTML
 * info page, on three tabs built in onCreate. Frames arrive through startSpinning. Touches then
 * pass through a GestureDetector: a scroll steps one frame, and a fling sets a momentum value that
 * a posted Runnable decays while it advances frames. The two spinners pick a region by its index
 * into views and start a reload, and text and label images are read from the zip set through
 * setZipFile. onStop drops the frames and clears loaded. onStart and the gesture handlers start a
 * reload when neither loaded nor loading is set. A static instance lets the search screen drive
 * this activity.
 */
package org.obdabex.threedbrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class ThreeDBrain extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener,
		AdapterView.OnItemSelectedListener, TabHost.OnTabChangeListener {
	
    // scanners and slides
    private GestureDetector gestureScanner;
    private Runnable spinBrain;
    private ImageView brain;
	private ImageView labels;
	/**
	 * Index of the frame shown, kept in 0..35.
	 */
	private int curSlide = 0;
    /**
     * Signed fling momentum. The sign sets the direction, the size sets the step per tick, and
     * each tick shrinks it by 10%.
     */
    private float distance = 0;
    /**
     * Spinner positions index this array both in onItemSelected and in setSpinners, so its order
     * must match the spinner entries.
     */
    private String[] views = {"wholebrain", "amygdala", "basalGanglia", "brainStem", "brocas", "cerebellum",
            "cingulate", "corpusCallosum", "dentateGyrus", "entorhinal", "frontalLobe", "hippocampus", "hypothalamus",
            "limbicSystem", "midInfTemporal", "occipital", "parietalLobe", "perirhinal", "pons", "prefrontal",
            "premotor", "primaryMotor", "somatosensory", "subiculum", "superiorTemporalGyrus", "temporalLobe",
            "thalamus", "ventricles", "wernickesArea"};
    private String currentView;
    private Drawable[] brainDrawables;
    private ZipFile zipFile;
    private WebView info;
    private static ThreeDBrain instance;
    private Boolean highlighted = false;
    private Boolean shownAlphaNotice = false;
    
	//Current selection
	int curSelection = 0;
    public Boolean loaded = false;
    public Boolean loading = false;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The last created activity is the one getContext hands out.
        instance = this;

        Log.v("3DBrain", "onCreate called in Main Activity");
        
		setContentView(R.layout.main);
		TabHost tabs = (TabHost) findViewById(R.id.tabhost);

		// Setup
		tabs.setup();

		TabHost.TabSpec brainSpec = tabs.newTabSpec("brain");
		brainSpec.setContent(R.id.brainarea);
		brainSpec.setIndicator("3D View");
		tabs.addTab(brainSpec);

		TabHost.TabSpec labelsSpec = tabs.newTabSpec("labels");
		labelsSpec.setIndicator("Labels");
		labelsSpec.setContent(R.id.labelarea);
		tabs.addTab(labelsSpec);
		
		info = (WebView) findViewById(R.id.mycontent2);
		TabHost.TabSpec infoSpec = tabs.newTabSpec("info");
		infoSpec.setIndicator("Info");
		infoSpec.setContent(R.id.mycontent2);
		tabs.addTab(infoSpec);

		tabs.setCurrentTabByTag("brain");

		Log.v("3DBrain", "Setup tabs!");
		setContentView(tabs);

		brain = (ImageView) findViewById(R.id.mycontent);
		labels = (ImageView) findViewById(R.id.mycontent3);
		tabs.setOnTabChangedListener(this);
		new downloadBrainTask(this).execute(new File[] {});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Frames are released at stop. Clearing loaded makes onStart, or the next gesture, load
		// them again.
		brainDrawables = null;
		loaded = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(!loaded && !loading) {
			loading = true;
			new loadImageTask(this, true).execute(currentView);
		}			
	}

	public static ThreeDBrain getContext() {
		return instance;
	}

	public void setTab(int index) {
		TabHost tabs = (TabHost) findViewById(R.id.tabhost);
		tabs.setCurrentTab(index);
	}

	public ZipFile getZipFile() {
		return zipFile;
	}

	public void setZipFile(ZipFile zf) {
		zipFile = zf;
	}
	public Drawable[] getDrawables() {
		return brainDrawables;
	}
	
	public void showFrame(int n) {
		brain.setImageDrawable(brainDrawables[n]);
	}
	
	public void setView(String view) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "Search");
		menu.add(Menu.NONE, 2, Menu.NONE, "Help");
        menu.add(Menu.NONE, 3, Menu.NONE, "About");
		return true;
	}
	
	public void showAlphaNotice() {
	}

	/**
	 * Renders an HTML file from the zip in a scrollable dialog with clickable links.
	 */
	public void showHtmlDialog(String file) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        ScrollView sv = new ScrollView(this);
		TextView tv = new TextView(this);
		 
	    tv.setText(Html.fromHtml(getTextFile(file)));
	    tv.setMovementMethod(LinkMovementMethod.getInstance());
	    tv.setPadding(10,10,10,10);
	    
        sv.addView(tv);
        alertbox.setView(sv);
        alertbox.setPositiveButton("Okay", null);
        AlertDialog alert = alertbox.create();
	    alert.show();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids match the three items added in onCreateOptionsMenu.
        switch (item.getItemId()) {
                case 1:
                        onSearchRequested();
                        break;
                case 2:
                	showHtmlDialog("_help.html");
                        break;
                case 3:
                	showHtmlDialog("_about.html");
                        break;
        }      
        return true;     
    }
    
    /**
     * Joins the lines with no separator, so line breaks are dropped. Any failure, including an
     * unset zip or a missing entry, returns "Error loading file".
     */
    public String getTextFile(String file) {
    	String thetext = "";
		try {
			InputStream ins = zipFile.getInputStream(zipFile.getEntry(file));
			BufferedReader r = new BufferedReader(new InputStreamReader(ins));
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				thetext = thetext+line;
			}
			r.close();
		} catch (Exception e) {
			Log.v("3DBrain", "Failed to load file "+file+" from zip.");
			thetext = "Error loading file";
		}
    	return thetext;
    }

    public void setHtml(String view, String keywords) {
    	// The stack trace is used only to log which method called this one.
    	Throwable t = new Throwable();
    	StackTraceElement[] ste = t.getStackTrace(); 
        String calleeMethod = ste[0].getMethodName(); 
        String callerMethodName = ste[1].getMethodName(); 
        String callerClassName = ste[1].getClassName(); 

        Log.v("3DBrain", "CallerClassName=" + callerClassName+" , Caller method name: "+callerMethodName); 
        Log.v("3DBrain", "Callee method name: "+calleeMethod); 
 

    	Log.v("3DBrain", "sethtml "+keywords);
		// Stored so that later reloads in onStart or the gestures use the same region.
		currentView = view;
    	String thetext = "<style type='text/css'> body { background: #4d4d4d; color: white; }\n a { font-weight: bold; color: white; } </style>";
		thetext = thetext + getTextFile(view + ".html");
		if (keywords != null) {
			//Hilite keywords
			thetext = thetext.replaceAll("(>[^<]*)"+Pattern.quote(keywords), "$1<span style='background: white; color: black; font-weight: bold'>"+Matcher.quoteReplacement(keywords)+"</span>");
			highlighted = true;
		}
		
		info.loadDataWithBaseURL("3dbrain://", thetext, "text/html", "UTF-8", "3dbrain://");
	}
	
	/**
	 * Installs the frames, shows frame 1, attaches the touch and spinner listeners and loads
	 * labelview + ".labels.jpg". Errors are only logged, and spinBrain is built either way.
	 */
	public void startSpinning(Drawable[] brains, String labelview) {
	    try {
			Log.v("3DBrain", "startSpinning");
	    	brainDrawables = brains;
	    	//Draw first screen
	       	brain.setImageDrawable(brainDrawables[1]);
	    	gestureScanner = new GestureDetector(this);
	    	brain.setOnTouchListener(this);

	    	((Spinner)findViewById(R.id.spinner)).setOnItemSelectedListener(this);
	    	((Spinner)findViewById(R.id.spinner2)).setOnItemSelectedListener(this);
	    	curSlide = 0;
			Log.v("3DBrain", "Loading Labels..");
	    	Drawable dlabels = new BitmapDrawable(zipFile.getInputStream(zipFile.getEntry(labelview+".labels.jpg")));
	    	labels.setImageDrawable(dlabels);
		} catch (Exception e) {
			Log.v("3DBrain", "Error: "+e.getMessage());
		}
	    spinBrain = new Runnable() {
	        public void run() {
		    	// Step size grows with momentum. For example, a fling at 2000 gives distance 1700
		    	// and d = (int)(1 + 1700/3000*5) = 3. Once |distance| drops below 600, d is 1, so
		    	// that tick moves one frame and is not reposted.
		    	int d = (int)(1+Math.abs(distance)/3000*5);
		        if (distance > 0) {
		        		curSlide = (curSlide+d)%36;
		        		// onStop drops the frames; the ticks go on without drawing until they are back.
		        		if (brainDrawables != null) brain.setImageDrawable(brainDrawables[curSlide]);
		        }
		        if (distance < 0) {
		        		// Backward steps wrap modulo 36 too. For example, 2 minus 3 gives 35.
		        		curSlide-=d;
		        		while (curSlide < 0) curSlide = 36-Math.abs(curSlide);
		        		if (brainDrawables != null) brain.setImageDrawable(brainDrawables[curSlide]);
		        }
		        distance*=0.90f;
		        if (d > 1) brain.postDelayed(spinBrain, 20);
	        	}
	    };
    }

    /**
     * A linear search in which setting i to views.length ends the loop. An unknown view changes
     * nothing.
     */
    public void setSpinners(String view) {
	   	for (int i=0;i<views.length;i++) {
			if (view.equals(views[i])) {
		    	((Spinner)findViewById(R.id.spinner)).setSelection(i);
		    	((Spinner)findViewById(R.id.spinner2)).setSelection(i);
				curSelection = i;
				i = views.length;
			}
		}
    }
    public boolean onDown(MotionEvent e) {
		return false;
	}

	//user is done moving brain slider
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Boolean ret = false;
		// The first gesture after a stop only starts the reload and returns false, without moving
		// the image.
		if (!loaded && !loading) {
			loading = true;
			new loadImageTask(this, true).execute(currentView);
		} else if (!loading) {
			Log.v("3DBrain", "velocityX: " + velocityX/100);
			// Only flings faster than 500 px/s in either direction start spinning.
			if(velocityX > 500 || velocityX < -500) {
		  		distance = .85f*velocityX;
		  		brain.postDelayed(spinBrain, 20);
			}
		  	ret = true;
		}		  	
	  	return ret;
  	}

  	public void onLongPress(MotionEvent e) {
  		Log.v("3DBrain", "Trying onSearchRequested");
  		onSearchRequested();
	}

	//user slides finger across image
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Boolean ret = false;
		if (!loaded && !loading) {
			loading = true;
			new loadImageTask(this, true).execute(currentView);
		} else if (!loading) {
			// GestureDetector reports the previous position minus the current one, so a finger
			// moving right (negative distanceX) advances the frame. Moves under 5 px are ignored.
			if(distanceX < -5)
				brain.setImageDrawable(brainDrawables[curSlide=((curSlide+1)%36)]);
			if(distanceX > 5) {
				curSlide--;
				// The same backward wrap as the fling.
				if(curSlide < 0) curSlide = 35;
				brain.setImageDrawable(brainDrawables[curSlide]);
			}
			ret = true;
		}
		return ret;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Consumes every touch. gestureScanner is created in startSpinning, which is also where this
	 * listener is attached.
	 */
	public boolean onTouch(View v, MotionEvent event) {
	    gestureScanner.onTouchEvent(event);
	    return true;
	}


	/**
	 * Setting both spinners fires this again with the same position, which the curSelection check
	 * ignores.
	 */
	public void onItemSelected(AdapterView<?> dropdown, View v, int position, long id) {
		//Set the other dropdown at the same time
		//Reload the thumbnails with appropriate name
		if (position != curSelection) {
			Log.v("3DBrain", "Switching to item "+position);
	    	((Spinner)findViewById(R.id.spinner)).setSelection(position);
	    	((Spinner)findViewById(R.id.spinner2)).setSelection(position);
	    	new loadImageTask(this, brainDrawables, true).execute(views[position]);
	    	curSelection = position;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.equals(Configuration.HARDKEYBOARDHIDDEN_YES)) {
		}
	}
	public void onTabChanged(String tabId) {
	}
}
