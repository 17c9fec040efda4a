/*
 * Shows search results when started by a search intent: it copies the bundled database into place
 * if needed, opens it, runs the full-text search and lists each hit's title and snippet with the
 * query in bold. Each row's view name is kept in a parallel list, in the same order as the rows.
 * Tapping a row drives the main activity through its static instance: it selects that region,
 * switches tabs, loads the region's page with the keywords highlighted, starts an image load and
 * then finishes.
 */
package org.obdabex.threedbrain;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchInfo extends ListActivity implements AdapterView.OnItemClickListener {
	   
	 	private String root;
	   	private String searchKeywords;
	   	/**
	   	 * Entry i is the view name of list row i, so onItemClick can look up the tapped position
	   	 * directly.
	   	 */
	   	private ArrayList<String> viewresults = new ArrayList<String>();
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
           Log.v("3DBrain", "onCreate called in SearchActivity");
           
           Intent queryIntent = getIntent();
           String queryAction = queryIntent.getAction();

           // If starting this intent was the result of the user searching, the
           // query will be in the ACTION_SEARCH intent's "query" parameter.
           if (Intent.ACTION_SEARCH.equals(queryAction)) {
               searchKeywords = queryIntent.getStringExtra(SearchManager.QUERY);
               setTitle("Search Results: " + searchKeywords);
               try {
            	   ListView lv = getListView();
            	   lv.setOnItemClickListener(this);           	   
                   // createDatabase must run before openDatabase, because openDatabase opens the
                   // file read-only and fails if the copy is not there yet.
                   DatabaseHelper myDbHelper = new DatabaseHelper(this);
         	       myDbHelper.createDatabase();
         	       myDbHelper.openDatabase();

		   				
		   				ArrayList<HashMap<String, Spanned>> list = new ArrayList<HashMap<String, Spanned>>();
		   		        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.searchresults,
		   		                        new String[] { "line1", "line2" },
		   		                        new int[] { R.id.text1, R.id.text2 });
		   		        
		   				// Each result row holds title, snippet and view at indexes 0, 1 and 2.
		   				for(ArrayList<String> result : myDbHelper.search(searchKeywords)) {
		   					HashMap<String, Spanned> item = new HashMap<String, Spanned>();
		   					item.put( "line1", Html.fromHtml(result.get(0)));
		   	                // The replace is an exact, case-sensitive match, so a query of "lobe"
		   	                // bolds "lobe" but not "Lobe".
		   	                item.put( "line2", Html.fromHtml(result.get(1).replace(searchKeywords, "<b>"+searchKeywords+"</b>")));
		   	                list.add(item);	   	                
		   	                viewresults.add(result.get(2));
		   				}
		   				myDbHelper.close();
		   				setListAdapter(adapter);
                                  } 
                 catch (Exception e) { Log.v("3DBrain", e.getMessage()); }
           	   } 
             }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Depends on ThreeDBrain.onCreate having set the static instance.
			ThreeDBrain main = ThreeDBrain.getContext();
			Drawable[] dbrains = main.getDrawables();
			
			main.setSpinners(viewresults.get(position));
			// Index 2 is the Info tab, the third one added in ThreeDBrain.onCreate.
			main.setTab(2);
			main.setHtml(viewresults.get(position), searchKeywords);
			// Marks a load as running, so onStart and the gesture handlers don't start a second
			// one.
			main.loading = true;
			new loadImageTask(main, dbrains, false).execute(viewresults.get(position));
			finish();
		}
		
}
