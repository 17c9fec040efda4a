/*
 * Fetches the brain data archive onto external storage when no usable copy is there, then opens
 * it, hands it to the ThreeDBrain activity and starts a loadImageTask for the "wholebrain" set.
 * onPreExecute runs on the UI thread and either marks an existing archive as downloaded or asks
 * the user to agree, with the Yes button setting ready. doInBackground polls those two volatile
 * flags before doing any network work. Progress adds received bytes into data and compares them
 * with size, and onPostExecute treats result 1 as failure and shows errormessage in an alert that
 * closes the activity.
 */
package org.obdabex.threedbrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipFile;

public class downloadBrainTask extends AsyncTask<File, Integer, Integer> {
	/**
	 * Static, so every instance of this task shares the last context passed in; it is cast to both
	 * Activity and ThreeDBrain, so it must be the ThreeDBrain activity.
	 */
	static Context context;
	private String errormessage;
	private File file,root;
	private ProgressDialog pdialog;
	private long data = 0, size = 0;
	private int prog = 0;
	/**
	 * Written on the UI thread by onPreExecute and the Yes handler and read by the polling loop in
	 * doInBackground, hence volatile.
	 */
	private volatile Boolean downloaded = false, ready = false;
	
	public downloadBrainTask(Context c){
		context=c;
		// Every path below is resolved under this directory, e.g. root/3DBrain/brain.zip.
		root = Environment.getExternalStorageDirectory();
		Log.v("3DBrain","Saving data to "+root.getPath());
	}

	protected void onPreExecute(){
		Log.v("3DBrain","onPreExecute");
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)){
			deadAlert("This app requires an SD card to run.");
			return;
		}else if(new File(root, "/3DBrain/brain.zip").exists()){
			file = new File(root, "/3DBrain/brain.zip");
			try{
				// An existing archive is only kept if it contains the marker entry of the current data set
				ZipFile f = new ZipFile(file);
				if (f.getEntry("25FEB")!=null) { downloaded=true; f.close(); }
				else {
					f.close();
					// Deleting the stale archive leaves downloaded false, so the code below goes
					// on to the download prompt.
					file.delete();
					file = null;
				}
			}catch(Exception e){}
		}
		if (!downloaded){
			ConnectivityManager connMgr = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("This app requires 14 MB of data files to work.\n"
						+"You may want to connect to a wifi network before downloading them.\n\n"
						+"Do you want to download the files now?")
					.setCancelable(false)
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							pdialog = new ProgressDialog(context);
							pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							pdialog.setMessage("Loading...");
							pdialog.setCancelable(false);
							pdialog.show();
							// ready is set only after the progress dialog exists, because
							// onProgressUpdate uses pdialog without a null check.
							ready = true;
						}
					}).setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							((Activity) context).finish();
							// Cancelling makes isCancelled true, so the polling loop in
							// doInBackground returns 1 within about a second.
							cancel(true);
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}else{
				deadAlert("This app requires an internet connection to download the"
				+" data files to your SD card the first time it is run.");
			}
		}
	}

	protected void onPostExecute(Integer result){
		Log.v("3DBrain","onPostExecute, result="+result);
		if (pdialog!=null) pdialog.dismiss();
		if (result==1){
			Log.v("3DBrain","throwing error message: "+errormessage);
			deadAlert(errormessage);
		}else{
			try{
				// file is either the kept archive from onPreExecute or the one just written by
				// doInBackground.
				ZipFile brains = new ZipFile(file);
				((ThreeDBrain) context).setZipFile(brains);
				new loadImageTask(context,true).execute("wholebrain");
			}catch(Exception e){
				deadAlert("Error Opening Data File:\n"+e);
			}
		}
	}

	protected void onProgressUpdate(Integer... progress) {
		Log.v("3DBrain","onProgressUpdate");
		data+=progress[0];
		// data/1024 is integer division, so 1500 bytes show as 1kB.
		pdialog.setMessage("Downloading Data Files\nDownloaded "+data/1024+"kB");
		// Example: 512000 of 1024000 bytes gives 0.5*100 = 50; setProgress is called only when the
		// whole percentage changes.
		int myProg=(int) (((float)data/size)*100);
		if(myProg!=prog) { prog=myProg; pdialog.setProgress(myProg); }
	}
	
	protected Integer doInBackground(File... files) {
		Log.v("3DBrain","doInBackground");
		// Wait until the user agrees to the download or a valid archive is already present;
		// an alert that ends the app cancels the wait
		while(!ready && !downloaded) {
			if (isCancelled()) return 1;
			try{ Thread.sleep(1000); } catch(InterruptedException e) {}
		}
		if (downloaded) return 0;
		try{
			Log.v("3DBrain","Download Connecting...");
			URL url=new URL("http://brainfiles.example/elements/appbrain.zip");
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.connect();
			new File(root, "/3DBrain/").mkdirs();
			this.file = new File(root, "/3DBrain/brain.zip");
			FileOutputStream f = new FileOutputStream(this.file);
			// The message is built before the body is read, so any later failure in the read or
			// write reports the HTTP status line already received.
			errormessage="Download Error:\n"+conn.getResponseCode()+": "+conn.getResponseMessage();
			InputStream in = conn.getInputStream();
			size=conn.getContentLength();
			Log.v("3DBrain","Downloading...");
			byte[] buffer = new byte[2048];
			int len1;
			while ((len1 = in.read(buffer, 0, buffer.length)) != -1) {
				f.write(buffer, 0, len1);
				// Each chunk length, at most 2048, is handed to onProgressUpdate on the UI thread,
				// which adds it to data.
				publishProgress(len1);
				f.flush();
			}
			Log.v("3DBrain","Downloaded!");
			f.close();
		}catch(Exception e){
			Log.v("3DBrain","Download error: "+e.getMessage());
			// The full stack trace is rendered into one string so it goes to the log as a single
			// entry.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream stream = new PrintStream(baos);
			e.printStackTrace(stream);
			stream.flush();
			Log.e("3DBrain",new String(baos.toByteArray()));
			return 1;
		}
		return 0;
	}

	private void deadAlert(String msg){
		// Cancelling first ends the wait loop in doInBackground, and AsyncTask then calls
		// onCancelled instead of onPostExecute, so no second alert follows; Quit finishes the
		// activity.
		cancel(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg).setCancelable(false)
			.setPositiveButton("Quit",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((Activity) context).finish();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
