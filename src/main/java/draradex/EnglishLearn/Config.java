/*
 * Runs the settings screen. The screen shows the number of days to keep downloads and two flags
 * from the shared MyEnglishLearnerActivity.xmlfile config, and saves them only when the days value
 * is between 1 and 20. The clear button computes a cutoff date from that value. It deletes each
 * media file and transcript listed in voa_media_table with an older starttime, then those rows and
 * the download log. The log button shows log.txt in a dialog. The static helpers shift a date back
 * by a number of days and format it in several patterns.
 */
package draradex.EnglishLearn;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;

public class Config extends  Activity {

	  
	private Button mButtonClear,mButtonChecklog,mSaveConfig;
	/**
	 * Declared as a TextView but bound to the days EditText; both the save and the clear handlers
	 * parse its text as the number of days.
	 */
	private TextView mEditText1;
	/**
	 * mCheckBox mirrors the config light flag and mCheckBox1 the start flag, each stored as 1 when
	 * checked and 0 otherwise.
	 */
	private CheckBox mCheckBox,mCheckBox1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//set full screen
    	 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			   WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	//set no title
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	//Horizontal or vertical
    	if (!MyEnglishLearnerActivity.ispad)
    	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
    	// This request comes after the landscape request, so in testing mode portrait wins even on
    	// a non-pad device.
    	if (MyEnglishLearnerActivity.istesting)
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// The window flags and the no-title feature are set before setContentView, because
    	// requestWindowFeature only takes effect if it is called before the content is set.
    	super.onCreate(savedInstanceState);      
        setContentView(R.layout.config);
        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.adViewLayout2);
        //使用线性布局二添加广告条
        AdView adView = new AdView(this, AdSize.SIZE_468x60);
        adViewLayout.addView(adView);
        
    	mButtonClear = (Button) findViewById(R.id.ButtonClearFile);
	    mButtonChecklog = (Button) findViewById(R.id.ButtonConfig);
	    mSaveConfig = (Button) findViewById(R.id.SaveConfig);
	    mEditText1 =  (EditText) findViewById(R.id.EditTextClearDays);
	    mCheckBox= (CheckBox) findViewById(R.id.checkBox2);
	    mCheckBox1= (CheckBox) findViewById(R.id.checkBox3);
	    
	    // Alpha 160 out of 255 makes the three button backgrounds partly transparent.
	    mButtonClear.getBackground().setAlpha(160);
	    mButtonChecklog.getBackground().setAlpha(160);
	    mSaveConfig.getBackground().setAlpha(160);
	    mEditText1.setText(MyEnglishLearnerActivity.xmlfile.getDays().toString());
	    // Only a stored value of exactly 1 checks the box; any other value leaves it unchecked.
	    if (MyEnglishLearnerActivity.xmlfile.getLight().intValue()==1)
	    	mCheckBox.setChecked(true); else mCheckBox.setChecked(false);
	    if (MyEnglishLearnerActivity.xmlfile.getStart().intValue()==1)
	    	mCheckBox1.setChecked(true); else mCheckBox1.setChecked(false);
	    
	    mButtonChecklog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
               // getLog returns an empty string when there is no log, and showMessagebox swaps
               // that for a placeholder message.
               showMessagebox("下载日志","" +getLog(),"");
            }
        });
        
        mSaveConfig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Only 1 to 20 inclusive is accepted; otherwise, an empty field included, nothing is
            	// stored and the previous config stays as it was.
            	int days = 0;
            	try {
            		days = Integer.parseInt(mEditText1.getText().toString());
            	} catch (NumberFormatException e) {
            		// days stays 0, which is refused below.
            	}
            	if ((days>=1)&&(days<=20)){
	            	// Days and both flags are set on the shared config object and then persisted
	            	// together by WriteConfigToDB, so the checkbox states are saved only when the
	            	// days value is valid.
	            	MyEnglishLearnerActivity.xmlfile.setDays(days);
	            	if (mCheckBox.isChecked())
	            	    MyEnglishLearnerActivity.xmlfile.setLight(1);
	            	else 
	            		MyEnglishLearnerActivity.xmlfile.setLight(0);
	            	if (mCheckBox1.isChecked())
	            	    MyEnglishLearnerActivity.xmlfile.setStart(1);
	            	else 
	            		MyEnglishLearnerActivity.xmlfile.setStart(0);
	            	MyEnglishLearnerActivity.xmlfile.WriteConfigToDB();
            	    Toast toast = Toast.makeText(getApplicationContext(), "保存成功!", Toast.LENGTH_SHORT);
	                toast.show();
            	}
            	else{
            		Toast toast = Toast.makeText(getApplicationContext(), "有效数据为1-20，请修改!", Toast.LENGTH_LONG);
	                toast.show();	
	                mEditText1.setFocusable(true);
            	}
            }
        });
        
         mButtonClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	Date d=new Date();
            	//delete entries older than the configured number of days
            	int days;
            	try {
            		days = Integer.parseInt(mEditText1.getText().toString());
            	} catch (NumberFormatException e) {
            		// With no number of days nothing is deleted.
            		Toast.makeText(getApplicationContext(), "有效数据为1-20，请修改!", Toast.LENGTH_LONG).show();
            		return;
            	}
            	// The cutoff is today minus days in yyyy-MM-dd form, e.g. days=7 on the 10th of
            	// March gives the 3rd of March of the same year.
            	String deldate2=getBeforeFullDate1(d,days);
            	SQLiteDatabase myDB = openOrCreateDatabase("VOA_DB",MODE_PRIVATE,null);
            	// Before the first update there is no media table, so no rows or files to delete.
            	if (DownloadFile.isTableExists("voa_media_table", myDB)) {
	            	// The filenames are read before the rows are deleted, because they are needed
	            	// to find the files on disk; the cutoff is compared as text.
	            	Cursor cur=myDB.rawQuery("select filename from voa_media_table where starttime< '"+deldate2+"'", null);
	                if (cur.getCount()>0){
	                	cur.moveToFirst();
	                	do{//delete the media file and its transcript
			           		String filename=cur.getString(0);
			           		// Each filename is joined to the media directory to give the audio
			           		// path, and the same path plus .txt gives its transcript; a file that
			           		// does not exist is skipped.
			           		String pathmp3=MyEnglishLearnerActivity.xmlfile.getMediadir()+filename;
			           		String pathtxt=MyEnglishLearnerActivity.xmlfile.getMediadir()+filename+".txt";
			           		File filemp3 = new File(pathmp3);
			           	    try{
			        	        if (filemp3.exists())
			        	        	filemp3.delete();
			           	    }catch (Exception e){e.printStackTrace();}
			           	    File filetxt =new File(pathtxt);
			           	    try{
			        	        if (filetxt.exists())
			        	        	filetxt.delete();
			        	      }catch (Exception e){e.printStackTrace();}
			           	    Log.d("EnglishListener", pathtxt+": deleted!");
	                	}while (cur.moveToNext());
	                }
	                cur.close();
	          	    // Uses the same cutoff as the query, bound as a parameter, so the rows dropped
	          	    // are the ones whose files were just handled.
	          	    myDB.delete("voa_media_table","starttime < ?",new String[] { deldate2 });
            	}
                myDB.close();
                //clear log
                File logFile =new File(MyEnglishLearnerActivity.xmlfile.getMediadir()+"log.txt");
        	    if (logFile.exists())
        	        logFile.delete();
                Toast toast = Toast.makeText(getApplicationContext(), "清除完毕!", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        
    }
    private void showMessagebox(String header,String content, String url){
		Dialog dialog = new Dialog(this);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    dialog.setContentView(R.layout.mydialog);
	    dialog.setTitle(header);
	    TextView textView01 = (TextView) dialog.findViewById(R.id.TextView05);
	    // An empty log is replaced by a fixed message, so the dialog is never blank.
	    content = content.equals("") ? "当前没有下载日志或已清除！" : content;
	    textView01.setText(content);
	   dialog.show();
	}
    /**
     * Moves the date back by days through DAY_OF_YEAR and returns month and day as MMdd. Calendar
     * is lenient by default, so a result below 1 rolls into the previous year: for the 5th of
     * January minus 10 days, day -5 becomes the 26th of December of the year before.
     */
    public static String getBeforeDate(Date date,int days){  
        SimpleDateFormat df = new SimpleDateFormat("MMdd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        return df.format(calendar.getTime());
    }
    /**
     * Same shift as getBeforeDate, formatted as MM-dd.
     */
    public static String getBeforeDate1(Date date,int days){  
        SimpleDateFormat df = new SimpleDateFormat("MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        return df.format(calendar.getTime());
    } 
    /**
     * Same shift, formatted as the year, a space, then MMdd.
     */
    public static String getBeforeFullDate(Date date,int days){  
        SimpleDateFormat df = new SimpleDateFormat("yyyy MMdd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        return df.format(calendar.getTime());
    }
    /**
     * Returns the current year as four digits in the default time zone.
     */
    public static String getToyear(){ 
    	SimpleDateFormat df = new SimpleDateFormat("yyyy");
        Calendar calendar = Calendar.getInstance();
        Date date=new Date();
        calendar.setTime(date);
        return df.format(calendar.getTime());
    }  
    /**
     * Same shift, formatted as yyyy-MM-dd; the clear handler uses this form as its cutoff, and its
     * fixed, zero-padded width makes text order match date order.
     */
    public static String getBeforeFullDate1(Date date,int days){  
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        return df.format(calendar.getTime());
    } 
    //判断从 date 往前推 days 天后，月份是否与当前月份不同
    public static boolean isDifferentMonth(Date date,int days){  
        // Compares the month of the current time, not of date, with the month of the shifted date.
        // Only MM is compared, so a shift that lands in the same month of another year returns
        // false.
        SimpleDateFormat df = new SimpleDateFormat("MM");
        String datestr1=df.format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        String datestr2 =df.format(calendar.getTime());
        return !(datestr1.equals(datestr2));
    }
    /**
     * Returns the current and the shifted year/month in yyyy/MM/ form, current first, even when
     * the two are equal.
     */
    public static String[] getDifferentYearMonth(Date date,int days){  
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/");
        String datestr1=df.format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        String datestr2 =df.format(calendar.getTime());
        String[] tempstr = {datestr1,datestr2};
        return tempstr;
    }  
    /**
     * Shifts back from now rather than from a given date. When the month is unchanged the second
     * slot stays empty: 3 days back from the 20th gives the current month and "", while 30 days
     * back gives the current and the previous month.
     */
    public static String[] getDifferentYearMonth1(int days){  
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
        String datestr1=df.format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        String datestr2 =df.format(calendar.getTime());
        String[] tempstr = {"",""};
        if (datestr1.equals(datestr2)) tempstr[0]=datestr1; 
        else 
        {
        	tempstr[0]=datestr1;
        	tempstr[1]=datestr2;
        }
        return tempstr;
    } 
    /**
     * True when the shifted date falls in a different year from the current time.
     */
    public static boolean isDifferentYear(Date date,int days){  
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        String datestr1=df.format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        String datestr2 =df.format(calendar.getTime());
        return !(datestr1.equals(datestr2));
    }
    /**
     * Returns the current year and the shifted date's year as a pair, whether or not they match.
     */
    public static String[] getDifferentYear(Date date,int days){  
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        String datestr1=df.format(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_YEAR,calendar.get(Calendar.DAY_OF_YEAR)-days);
        String datestr2 =df.format(calendar.getTime());
        String[] tempstr = {datestr1,datestr2};
        return tempstr;
    } 
    /**
     * Reads log.txt from the media directory line by line, ending each line with CRLF. Returns an
     * empty string when the file is missing; on a read error it keeps the lines read so far.
     */
    public String getLog(){
    	String logtext="";
    	File logFile =new File(MyEnglishLearnerActivity.xmlfile.getMediadir()+"log.txt");
  	    if (!logFile.exists())
  	        logtext="";
 	    else{
 		    try{
 			    BufferedReader buf=new BufferedReader(new FileReader(logFile));
                String temp=buf.readLine();
                while (temp != null)
                {
                    logtext+=temp +"\r\n";
                    temp=buf.readLine();
                }
                buf.close(); 
 		    }catch (IOException e){
 			  e.printStackTrace();
 		    }	
  	    }  
  	    return logtext;
    }
    public static boolean isNumeric(String str)
    {
          // Accepts an optional minus sign, digits and an optional fraction: "-12" and "3.5"
          // match, while ".5" and "3." do not.
          return str.matches("-?\\d+(\\.\\d+)?");
    }
   
}
