package draradex.EnglishLearn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings: days kept, light (1 keeps the screen on and shows the text) and start (1 updates
 * the content on a fresh start). They are kept in one row of voa_config_table in VOA_DB.
 */
public class AccessXMLFile {
	// An address ending in VOASEMP3 tells DownloadFile to update the content.
	private static final String HTMLWEB = "http://www.listeningexpress.com/VOASEMP3";
	private Context mcontext;
	private Integer days = 7;
	private Integer light = 1;
	private Integer start = 0;

	public AccessXMLFile(Context context) {
		mcontext = context;
	}

	private SQLiteDatabase openConfig() {
		SQLiteDatabase myDB = mcontext.openOrCreateDatabase(MyEnglishLearnerActivity.MY_DATABASE_NAME,
				Context.MODE_PRIVATE, null);
		myDB.execSQL("CREATE TABLE IF NOT EXISTS " + MyEnglishLearnerActivity.MY_CONFIG_TABLE
				+ " (days INT(3), light INT(3), start INT(3));");
		return myDB;
	}

	/**
	 * Reads the settings row. On the first start there is none, so the defaults are written.
	 */
	public void ReadConfigFromDB() {
		SQLiteDatabase myDB = openConfig();
		Cursor cur = myDB.rawQuery("select days, light, start from "
				+ MyEnglishLearnerActivity.MY_CONFIG_TABLE, null);
		boolean found = cur.moveToFirst();
		if (found) {
			days = cur.getInt(0);
			light = cur.getInt(1);
			start = cur.getInt(2);
		}
		cur.close();
		myDB.close();
		if (!found)
			WriteConfigToDB();
	}

	public void WriteConfigToDB() {
		SQLiteDatabase myDB = openConfig();
		Object[] values = new Object[] { days, light, start };
		myDB.delete(MyEnglishLearnerActivity.MY_CONFIG_TABLE, null, null);
		myDB.execSQL("insert into " + MyEnglishLearnerActivity.MY_CONFIG_TABLE
				+ " (days, light, start) values (?, ?, ?)", values);
		myDB.close();
	}

	public Integer getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public Integer getLight() {
		return light;
	}

	public void setLight(int light) {
		this.light = light;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * The folder of the audio, its texts and log.txt, on the external storage.
	 */
	public String getMediadir() {
		return Environment.getExternalStorageDirectory().getPath() + "/EnglishLearn/";
	}

	public String getHtmlweb() {
		return HTMLWEB;
	}

	public Map<String, Integer> getMeMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("days", days);
		map.put("light", light);
		map.put("start", start);
		return map;
	}
}
