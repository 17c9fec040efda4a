package org.obdabex.threedbrain;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens a read-only copy of brain.db kept in the app's files folder, copying it there from the
 * assets when it is not present yet.
 */
public class DatabaseHelper {
			 
	   private String DB_PATH = null;
	   private String DB_NAME = "brain.db";
	   private SQLiteDatabase myDataBase; 
	 
	   private final Context myContext;
	 
	 
	   /**
	    * Constructor
	    * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	    * @param context
	    */
	   public DatabaseHelper(Context context) {
			   	
		   // The trailing slash lets DB_NAME be appended directly to form the full file path.
		   DB_PATH = context.getFilesDir().getPath() + "/";
	       this.myContext = context;			   
	   	}	
	 
	   /**
	    * Copies the database from the assets if it isn't in the files folder yet.
	    * */
	   public void createDatabase(){
	 
		    Log.v("3DBrain", "createDB");
		   boolean dbExist = checkDatabase();
	 
	    	if(!dbExist){
	        	copyDatabase();
	    	} 
	 
	   }
	 
	   /**
	    * Check if the database already exist to avoid re-copying the file each time you open the application.
	    * @return true if it exists, false if it doesn't
	    */
	   private boolean checkDatabase(){
	 
		   SQLiteDatabase checkDB = null;
	 
	    	try{
	    		String myPath = DB_PATH + DB_NAME;
	    		Log.v("3DBrain", "checkDB: " + myPath); 
	    		// This opens the file only to probe for it. A missing or unopenable file throws
	    		// SQLiteException, and that is treated as "does not exist".
	    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	    	} catch(SQLiteException e){
	    		//database does't exist yet.
	    	}
	 
	    	if(checkDB != null){
	    		checkDB.close();
	    	}
	 
	    	boolean ret = checkDB != null;
	    	Log.v("3DBrain", "checkDB: " + ret);
	    	return ret;
	    }
	 
	   /**
	    * Copies your database from your local assets-folder to the files folder,
	    * from where it can be accessed and handled.
	    * This is done by transfering bytestream.
	    * */
	   private void copyDatabase(){
		Log.v("3DBrain", "copyDB");

		try {
			InputStream myInput = myContext.getAssets().open(DB_NAME);

			// Path to the db file
			String outFileName = DB_PATH + DB_NAME;
			// Open the db file as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, so the loop stops on any value of 0 or less.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (Exception e) {
			// Copy errors are logged and a partly written file is deleted, so openDatabase fails and
			// the next search copies again.
			Log.v("3DBrain", "Error Copying DB: " + e.getMessage());
			myContext.deleteFile(DB_NAME);
		}

	}
	 
	   public void openDatabase() throws SQLException{
	 
		    Log.v("3DBrain", "openDB"); 
	    	//Open the database
	        String myPath = DB_PATH + DB_NAME;
	    	// search reads myDataBase, so it must be called only after this has succeeded.
	    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	 
	    }
	 
		public synchronized void close() {
	 
	    	    if(myDataBase != null)
	    		    myDataBase.close();
	 
	    }

	    /** 
	     * Search the sqlite db using FTS3 for keywords from search query
	     * @param search term
	     * @return ArrayList result
	     */	
	    
	    public ArrayList<ArrayList<String>> search(String search) {
	    	//Get a list of results, return a list of ArrayLists with 0,1,2 as title, snippet, & view
	    	
	    	ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
	    	
	    	String table = "pages";
	    	String[] columns = {"title", "view", "snippet(pages)"};
	    	String where = "body MATCH ?";
	    	String[] vals = {search};
	    	// This is an FTS3 query with the search text bound as an argument. offsets() yields a
	    	// longer string the more term hits a row has, so pages with more hits come first.
	    	Cursor c = myDataBase.query(table, columns, where, vals, null, null, "length(offsets(pages)) DESC");
	        
	        if (c.moveToFirst()) {
	        	do {
	        		String title = c.getString(c.getColumnIndexOrThrow("title"));
	        		String view = c.getString(c.getColumnIndexOrThrow("view"));
	        		String snippet =c.getString(c.getColumnIndexOrThrow("snippet(pages)"));
	        		// The order is title, snippet, view; SearchInfo reads indexes 0, 1 and 2 in
	        		// this order.
	        		ArrayList<String> row = new ArrayList<String>();
	        		row.add(title);
	        		row.add(snippet);
	        		row.add(view);
	        		result.add(row);
	        	} while (c.moveToNext());
	        }
	        c.close();
	        
	        Log.v("3DBrain", "Found Results: " + result);
	        
	    	return result;
	    }
	    
	    
}
