/*
 * Decodes a numbered series of JPEG slices for one view from the shared archive into Drawables,
 * then hands them to the ThreeDBrain activity to spin. The archive is taken from
 * ThreeDBrain.getZipFile at construction, so it must be set before the task is created.
 * doInBackground fills the array off the UI thread while onPreExecute and onPostExecute show and
 * dismiss a progress dialog. The first entry that fails stops loading and returns 1, with
 * errormessage naming that file.
 */
package org.obdabex.threedbrain;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.zip.ZipFile;

	class loadImageTask extends AsyncTask<String, Integer, Integer> {
		private Context context;
		private	ZipFile brainimgs;
		private Drawable[] brainDrawables;
		private ProgressDialog dialog;
		private int numSlides;
		private String errormessage,view;
		private Boolean html = true;
		
		public loadImageTask(Context context, Boolean html) {
			// Element 0 of the stack trace is this constructor and element 1 its caller, which is
			// only logged.
			Throwable t = new Throwable();
		    StackTraceElement[] elements = t.getStackTrace();
		    String calleeMethod = elements[0].getMethodName();
		    String callerMethodName = elements[1].getMethodName();
		    String callerClassName = elements[1].getClassName();
		    Log.v("3DBrain","CallerClassName="+callerClassName+" , Caller method name: "+callerMethodName);
		    Log.v("3DBrain","Callee method name: "+calleeMethod);
			this.context=context;
			this.html=html;
			brainimgs = ((ThreeDBrain) context).getZipFile();
		}
		
		/**
		 * Passing an existing array lets the task refill it instead of allocating a new one.
		 */
		public loadImageTask(Context context, Drawable[] brainDrawables, Boolean html){
			Throwable t = new Throwable();
			StackTraceElement[] elements = t.getStackTrace();
			String calleeMethod = elements[0].getMethodName();
			String callerMethodName = elements[1].getMethodName();
			String callerClassName = elements[1].getClassName();
			Log.v("3DBrain","CallerClassName="+callerClassName+" , Caller method name: "+callerMethodName);
			Log.v("3DBrain","Callee method name: "+calleeMethod);
			this.context=context;
			brainimgs = ((ThreeDBrain) context).getZipFile();
			this.brainDrawables = brainDrawables;
			this.html=html;
		}

		protected void onPreExecute(){
			Log.v("3DBrain","loadImageTask.");
			dialog = ProgressDialog.show(context, "", "Loading...", true);
		}
	
		protected void  onPostExecute(Integer result) {
			Log.v("3DBrain","loadImageTask finished. html="+html);
			dialog.dismiss();
			if (result==0){
				// With html true the view name also goes to setHtml before spinning starts.
				if (html) ((ThreeDBrain) context).setHtml(view,null);
				((ThreeDBrain) context).startSpinning(brainDrawables,view);
			}else if (brainimgs!=null){
				// With no archive open yet (the first start's onStart) the load is redone after the download.
				new AlertDialog.Builder(context).setMessage(errormessage).setPositiveButton("Okay", null).show();
			}
		}
		
		protected Integer doInBackground(String... name){
			Log.v("3DBrain","loadImageTask working.");
			// The loop loads numSlides+1 images, i.e. 36, into indices 0 to 35.
			numSlides=35;
			view=name[0];
			if (brainDrawables==null) brainDrawables=new Drawable[numSlides+1];
			DecimalFormat df = new DecimalFormat("00");
			Log.v("3DBrain","Loading image set");
			// Entry names join the view name and a two-digit index, e.g. "wholebrain" with i=7
			// gives wholebrain07.jpg.
			for(int i=1; i<=numSlides+1; i++){
				try {
					// Clearing the old slot first lets its bitmap be collected before the new one
					// is decoded; every fourth image also requests a GC.
					brainDrawables[i-1]=null;
					if (i%4==0) System.gc();
					// An entry missing from the archive makes getEntry return null, and the
					// failing getInputStream call lands in the catch below.
					brainDrawables[i-1]=new BitmapDrawable(brainimgs.getInputStream(brainimgs.getEntry(name[0]+df.format(i)+".jpg")));
				}catch (Exception de){
					Log.v("3DBrain","OH GOD OH GOD OH GOD");
					errormessage="Error loading " + name[0]+df.format(i)+".jpg"+"\nRe-download data files.";
					return 1;
				}
			}	
			Log.v("3DBrain","Images Loaded.");
			((ThreeDBrain) context).loaded=true;
			((ThreeDBrain) context).loading=false;
			return 0;
		}	
	}
