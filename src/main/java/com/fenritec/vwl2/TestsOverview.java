/*
 * Lists test chapters from the database's tests overview, with subtitle rows as headers, and
 * starts the test for a tapped chapter inside the parent tab group. Each row is a string array
 * whose columns give volume, chapter, a label or the SUBTITEL marker, a title, the answered count,
 * the question total and the correct answers. Purchase state on the application object decides
 * both how a row is coloured and whether a tap opens the test or the purchase screen. Unless the
 * tests SKU is FREE, only the chapter matching the TestVolume and TestChapter strings opens
 * without a purchase.
 */
package com.fenritec.vwl2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class TestsOverview extends Activity {

	private static final String TAG = TestsOverview.class.getSimpleName();
	private Activity activity;
	private GlossarApp app;
	
	private ListView listView;
	
	
    /**
     * refresh() replaces this adapter. The click listener reads this field at click time, so taps
     * resolve positions against the current adapter's data.
     */
    public MyAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tests_overview);
		app = (GlossarApp) getApplication();
		activity = this;
		
		String[][] data = app.dbHelper.getTestsOverview();
		Log.d(TAG,"data: "+data.length);
    	adapter = new MyAdapter(this,R.layout.chapter_row,data);
    	listView = (ListView)findViewById(R.id.ChapterListView);
    	listView.setAdapter(adapter);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		private static final String TAG = "OnItemClickListener";
    		
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position,
    				long rowId) {
    			String[] chapter = adapter.getChapterAtPosition(position); // Get the row of the selected chapter
    			// Subtitle rows act as headers and ignore taps.
    			if (!chapter[2].equalsIgnoreCase("SUBTITEL")) {
    				
    				// Only the sample test is open without a purchase
    				if (!app.SKU_TESTS.equalsIgnoreCase("FREE") && !(chapter[0].equalsIgnoreCase(TestsOverview.this.getResources().getString(R.string.TestVolume)) && chapter[1].equalsIgnoreCase(getResources().getString(R.string.TestChapter)))
    						&& !(app.inventory != null && app.inventory.hasPurchase(app.SKU_TESTS))) {
    					// This is reached when the tests SKU is not FREE, the row is not the
    					// sample chapter and the inventory lacks that SKU. A null inventory counts
    					// as no purchase.
    					Intent i = new Intent(app,InAppDummy.class);
						startActivity(i);	
	    				return;
    				}
    				
    				Intent i = new Intent(view.getContext(),Test.class);
    		        // Columns 0 and 1 must hold integer strings, or parseInt throws. They travel
    		        // as the same "chapter" and "volume" extras that the subtotal screen passes
    		        // on.
    		        i.putExtra("chapter", Integer.parseInt(chapter[1])).putExtra("volume", Integer.parseInt(chapter[0]));
    		        // The test is started under the "tests" id with CLEAR_TOP and shown by
    		        // replacing the group's current view.
    		        View newView = ((TabGroupActivitiy)TestsOverview.this.getParent()).group.getLocalActivityManager()
    		        		.startActivity("tests", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
    		        ((TabGroupActivitiy)TestsOverview.this.getParent()).group.replaceView(newView);
    			}
    		}
    	});
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(TAG,"onResume");
    };
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG,"onActivityResult");
		 // Redraws the rows from the adapter's existing array. This picks up purchase changes in
		 // colours and labels but does not reload the progress columns; refresh() does that.
		 adapter.notifyDataSetChanged();  
	}

	 @Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		 // This runs on every focus change, for example on returning from the purchase screen, so
		 // row colours follow the current inventory.
		 adapter.notifyDataSetChanged();  
	 }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.tests_overview, menu);
		return true;
	}
    
    /**
     * Queries the database again and installs a new adapter, so, unlike notifyDataSetChanged, it
     * shows updated progress numbers.
     */
    public void refresh() {
    	Log.d(TAG,"refreshhhhhh");
		String[][] data = app.dbHelper.getTestsOverview();
    	adapter = new MyAdapter(this,R.layout.chapter_row,data);
    	listView.setAdapter(adapter);    	
    }
	
	private class MyAdapter extends ArrayAdapter<String[]> {
		
        Context context;
        String data[][] = null;

        public MyAdapter(Context context, int layoutResourceId, String[][] data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.data = data;
        }
        
        /**
         * Returns the raw row array for a list position, relying only on the array's own bounds
         * check.
         */
        public String[] getChapterAtPosition(int position) {
        	return data[position];
        }
        
        @Override
        public int getItemViewType(int index) {
            return 0;
        }
        @Override
        public int getViewTypeCount() {
            return 1; 
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // The log line needs columns 0 to 4 in every row. Chapter rows also read column 5, and
            // column 6 when the chapter is complete.
            String[] chapter = this.data[position];
            Log.d(TAG,chapter[0]+" - "+chapter[1]+" - "+chapter[2]+" - "+chapter[3]+" - "+chapter[4]+" - ");

            int rowID = 0;
            if (chapter[2].equalsIgnoreCase("SUBTITEL")) {
            	rowID = R.layout.chapter_row_subtitle;
            } else {
                rowID = R.layout.chapter_row;
            }
            
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // A fresh row is inflated on each call with the layout chosen for that row, so
            // convertView is never reused and both layouts can share one view type.
            row = inflater.inflate(rowID, parent, false);                

            if (chapter[2].equalsIgnoreCase("SUBTITEL")) {
            	TextView subTitle = (TextView)row.findViewById(R.id.subTitle);
            	subTitle.setText(chapter[3]);
            } else {

                TextView chapterField = (TextView)row.findViewById(R.id.chapter);
                chapterField.setText(chapter[2]+": "+chapter[3]);

        		Log.d(TAG,chapter[4]+" - "+Integer.parseInt(chapter[4]));
                String text = "";
                // Column 4 must parse as an integer. For example, "3" and "10" give "3 von 10
                // Fragen gelöst", while "10", "10" and "8" give "Gelöst mit 8 von 10 richtigen
                // Antworten".
                if (Integer.parseInt(chapter[4]) == 0) {
                	text="Noch nie gelöst";
                } else {
                	// The answered count and the total are compared as strings, not as numbers.
                	if (!chapter[4].equalsIgnoreCase(chapter[5])) {
                    	text=chapter[4]+" von "+chapter[5] + " Fragen gelöst";
                	} else {
                    	text="Gelöst mit "+chapter[6]+" von "+chapter[5] + " richtigen Antworten";
                	}
                }
                TextView titleField = (TextView)row.findViewById(R.id.chapterTitle);
                titleField.setText(text);

                
        		Log.d(TAG,app.SKU_TESTS+"");
        		Log.d(TAG,app.inventory+"");
        		
                // A FREE SKU or a purchase of it unlocks every chapter row in black.
                if (app.SKU_TESTS.equalsIgnoreCase("FREE") || (app.inventory != null && app.inventory.hasPurchase(app.SKU_TESTS))) {

                	chapterField.setTextColor(getResources().getColor(R.color.black));

                } else {
                	
                	// Locked chapters are greyed and their progress text is replaced with the
                	// purchase prompt, while the sample chapter stays black with its progress
                	// shown.
                	if (!(chapter[0].equalsIgnoreCase(getResources().getString(R.string.TestVolume)) && chapter[1].equalsIgnoreCase(getResources().getString(R.string.TestChapter)))) {
	                	chapterField.setTextColor(getResources().getColor(R.color.light_grey_text_color));
	                	titleField.setText("Tests kaufen");
                	} else {
                    	chapterField.setTextColor(getResources().getColor(R.color.black));
                    }

                }

            }
            
            return row;
        }

    }
	
}
