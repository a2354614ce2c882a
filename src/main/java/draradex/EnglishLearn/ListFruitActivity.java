/*
 * Lists the filenames of downloaded media chosen by the path of the launching intent's URI, and
 * opens the tapped file in MyMediaPlayer. The database is opened and closed within onCreate. The
 * matching filenames are copied from the cursor into an array that backs the list adapter.
 */
package draradex.EnglishLearn;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ListFruitActivity extends ListActivity {
	protected SQLiteDatabase myDB = null;
	protected Cursor cur = null;
	private final String MY_DATABASE_NAME = "VOA_DB";
	private final String MY_DATABASE_TABLE = "voa_media_table";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    //set full screen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			   WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    super.onCreate(savedInstanceState);
	    Uri u = this.getIntent().getData();  
	    String filenames[] = {};
	    // The path acts as a selector: a source prefix, the exact word ALL, or otherwise a
	    // starttime value that must match exactly.
	    String datestr=u.getPath().trim();
	    myDB = openOrCreateDatabase(MY_DATABASE_NAME, Context.MODE_PRIVATE,null);
		try {
				
				if (datestr.startsWith("ALL-SpecialEnglish")){
					// Sources are told apart only by substrings of urladdress, and every branch
					// also requires isdownload=1.
					cur = myDB.rawQuery("select filename from "+ MY_DATABASE_TABLE+" where isdownload=1 and  urladdress like '%special-english%' ", null);
				}
				else if (datestr.startsWith("ALL-StandardEnglish")){
					cur = myDB.rawQuery("select filename from "+ MY_DATABASE_TABLE+" where isdownload=1 and (urladdress like '%voa/news%'  or urladdress  like '%ourworld%' or urladdress  like '%newsnow%' or urladdress like '%npr%')", null);
				}
				else if (datestr.startsWith("ALL-BBCEnglish")){
					cur = myDB.rawQuery("select filename from "+ MY_DATABASE_TABLE+" where isdownload=1 and urladdress like '%bbc%'", null);
				}
				else if (datestr.equals("ALL")) cur = myDB.rawQuery("select filename from "+ MY_DATABASE_TABLE+" where isdownload=1", null);
				else cur = myDB.rawQuery("select filename from "+ MY_DATABASE_TABLE+" where isdownload=1 and  starttime = ?", new String[] { datestr });
				// When nothing matches, onCreate returns before any adapter or click listener is
				// set.
				if(cur.getCount()==0) {
					cur.close();
					myDB.close();
					return;
				}
				// The filenames are copied into an array so that the list outlives the cursor and
				// database closed in finally.
				filenames = new String[cur.getCount()];
				int i=0;
				cur.moveToFirst();
				do {
					String filename = cur.getString(0);
					filenames[i++] =filename;
				} while (cur.moveToNext());
		} catch (Exception e) {
			Log.e("Error in transaction", e.toString());
		} finally{
			 if (cur != null)
				 cur.close();
	         myDB.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_fruit,
				filenames));
		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
	                Intent i = new Intent(ListFruitActivity.this, MyMediaPlayer.class);
	                // Each row is a TextView holding one filename, and that text is passed to
	                // MyMediaPlayer as the intent's data URI.
	                Uri u = Uri.parse(((TextView)view).getText().toString());
	                Log.d("EnglishListener", "Choose file: "+((TextView)view).getText().toString());
	                i.setData(u);
					startActivity(i);
				};
			});
	}
	 
}
