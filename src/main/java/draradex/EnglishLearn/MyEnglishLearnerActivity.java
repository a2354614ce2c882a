/*
 * Runs the main screen of an English listening app: it shows a random sentence, refreshes a local
 * SQLite catalogue of audio items, and starts downloads of items not yet fetched. Each refresh or
 * download is a DownloadFile task handed myHandler, whose messages re-enable the download buttons
 * and call performClick on the hidden read button, which rebuilds the spinner of downloaded dates.
 * Picking a spinner entry and pressing submit opens ListFruitActivity for it. State is shared
 * through static fields such as ischecked, isdownload, ispad and xmlfile, and the read and
 * download handlers open the database on the myDB field and close it before leaving. On confirmed
 * exit while online, files older than the configured number of days are deleted along with their
 * rows.
 */
package draradex.EnglishLearn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;
import net.youmi.android.appoffers.YoumiOffersManager;

/**
 * Listens to touches only on the sentence view mtv, where each touch draws a new sentence.
 */
public class MyEnglishLearnerActivity extends Activity implements
		OnTouchListener {
    // Using multithreading
	private DownloadFile downloadFile;
	/**
	 * When true, onCreate forces portrait after the size check, but leaves ispad as that check set
	 * it.
	 */
	public static boolean istesting = false; 
	/**
	 * Set in onCreate from the screen size; true selects the larger text sizes here and in the
	 * help dialog.
	 */
	public static boolean ispad = false;
	
	/**
	 * Holds the spinner entry last submitted, the same text sent to ListFruitActivity as its data
	 * Uri.
	 */
	public static String  selectstudydate = "";
	// Message of passing
	protected static final int GUIUPDATEIDENTIFIER = 0;
	/**
	 * Codes compared against msg.what in myHandler, so their values must stay distinct.
	 */
	protected static final int GUIUPDATECOMPLETE = 1;
	protected static final int GUIUPDATESTART = 2;
	protected static final int GUIUPDATETERMINATE = 3;
	protected static final int GUIUPDATEOFFLINE = 4;
	protected static final int GUIUPDATECOMPLETEWEB = 5;
	protected static final int DOWNLOADERROR = 6;
	
	/**
	 * Static, so it outlives this activity instance: 0 means no web refresh has been started in
	 * this process, 1 means one has. The Download button refuses to pick files while it is 0 and
	 * starts a refresh instead.
	 */
	private static int ischecked=0;
	//whether is downloading
	private static boolean isdownload = false;
	
	/**
	 * While false, confirming exit runs the cleanup of old files and rows when the device is
	 * online.
	 */
	private boolean isclear = false;
	/**
	 * Colon-separated file names handed to DownloadFile.execute, built by putting each new name in
	 * front of the ones already gathered.
	 */
	String willdownload = "";	
	/**
	 * Names shown in the multi-choice dialog; their positions match the dialog's list rows, which
	 * the OK handler relies on.
	 */
	private String[] selectdownloadfiles = new String[]{}; 
	
	private Button btnSubmit;
    private Spinner spinner1;
 	
	// Database and table names
	public static final String MY_DATABASE_NAME = "VOA_DB";
	public static final String MY_DATABASE_TABLE = "voa_media_table";
	public static final String MY_STANDARD_TABLE = "voa_standard_table";
	public static final String MY_CONFIG_TABLE = "voa_config_table";
	/**
	 * Reopened by each button handler and closed before it returns, so no handler may assume it is
	 * open on entry.
	 */
	protected SQLiteDatabase myDB = null;
	
	/**
	 * Static config loaded from the database in onCreate; it supplies the start flag, the media
	 * folder, the refresh address and the number of days to keep.
	 */
	public static AccessXMLFile xmlfile;

    private ListView lv;  

    public static Button mButtonDownload;
	public static Button mButtonDownloadtoday;
 	public static Button mButtonRead;
	public static Button mButtonAdv;
	public static ProgressBar mProgressBar1;	
	private Button mButtonStop;
	private CheckBox mCheckbox;
	private TextView mtv,mtv0,disptv;
	private LinearLayout mline;
	private EditText mEditNum;
	
	// A function to read text file //////////////////////////////////////
	private String readTextFile(InputStream inputStream) {
		// Collects the whole stream in memory, 1024 bytes at a time, and decodes it with the
		// platform default charset in toString.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte buf[] = new byte[1024];
		int len;
		try {
			// If read throws, the catch below keeps what was read so far and returns it, and
			// neither stream is closed on that path.
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {
		}
		return outputStream.toString();
	}
	
	/**
	 * Built on the main thread as a field, so its messages run there and may touch views directly.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A finished download refreshes the date spinner and clears isdownload; unlike the
			// cases below, it leaves the button enabled states as they are.
			case GUIUPDATECOMPLETE:
				mButtonRead.performClick();
				Log.d("EnglishListener", "下载完成！");
				isdownload = false; 
				break;
			// A finished catalogue refresh only re-enables the two download buttons that were
			// disabled before it started.
			case GUIUPDATECOMPLETEWEB:
				Log.d("EnglishListener", "更新网页完成！");
				mButtonDownload.setEnabled(true);
				mButtonDownloadtoday.setEnabled(true);
				break;
			// Only logs; the user sees nothing for this code.
			case GUIUPDATEOFFLINE:
			    Log.d("EnglishListener", "请检查网络！");
			    break;
			// An error and a termination both reset the screen as a stop would: buttons on,
			// spinner rebuilt, download flag cleared.
			case DOWNLOADERROR:
				mButtonDownload.setEnabled(true);
				mButtonDownloadtoday.setEnabled(true);
				mButtonRead.performClick();
				Log.d("EnglishListener", "出错返回");
				isdownload = false;
				break;
			case GUIUPDATETERMINATE:
				mButtonDownload.setEnabled(true);
				mButtonDownloadtoday.setEnabled(true);
				mButtonRead.performClick();
				Log.d("EnglishListener", "中断下载");
				isdownload = false;
			}
			super.handleMessage(msg);
		}

	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mymenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles three menu ids: settings opens Config, the apps entry shows the offer list, and
		// help builds a full-screen dialog.
		Intent i;
		switch (item.getItemId()) {
		case R.id.configMenu:
			i = new Intent(this, Config.class);
			startActivity(i);
			break;
		case R.id.appMenu:
			// Initializes the offers manager each time, right before asking it to show its list.
			YoumiOffersManager.init(this, "YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET");		    
			YoumiOffersManager.showOffers(this, 1);
			break;
		case R.id.helpMenu:
			final Dialog dialog = new Dialog(MyEnglishLearnerActivity.this);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			dialog.setContentView(R.layout.mydialog);
			dialog.setTitle("使用说明 V"+getAppVersionName(MyEnglishLearnerActivity.this));
            TextView textView01 = (TextView) dialog.findViewById(R.id.TextView05);
		     String content = "       欢迎使用英语随身听，本软件可下载VOA慢速英语，VOA常速英语，BBC新闻等音频及文本资料，适合英语初中级水平学习使用。"
				     +"\r\n"
				     +"1. 点击'更新下载'按钮可更新所有内容。\r\n       更新时会自动下载音频文件，下载数量可在下面的‘更新下载每次文件数处’设置;" 
				     +"   并可选择‘优先文本音频下载’，系统会在各种音频文件中先下载有文本的文件。"
				     +"\r\n"
				     +"2. 点击‘选择下载’按钮，可根据需要下载选择的文件，有无文本的音频文件都可以被选择，包括BBC新闻资料。"
				     +"\r\n"
				     +"3. 点击‘配置管理’可设置系统保存数据的天数，系统启动时是否更新内容，播放音频时屏幕是否一直显示，"
				     +"   还可以查看下载更新的日志记录。"
				     +"\r\n"+"       注：由于时差原因，中国比美国早12个小时左右，所以当天的文件可能要到晚些时候才会有下载。"
			         + "   慢速英语适合于初学者，标准英语和BBC适用于中高级水平人士，BBC英语都没有文本提供。"
				     +"\r\n"
				     +"   本软件支持断点续传，功能简单实用，学英语无任何捷径，坚持听就能提高。"
				     +"\r\n"
				     +"       意见和建议请点击此处访问开发Blog：http://devblog.example/u/1000000000";
	        // Help text size follows ispad: 20 on large screens, 12 otherwise.
	        if(ispad) {
	        	textView01.setTextSize(20);
	        }
	        else
	        	textView01.setTextSize(12);
	        textView01.setBackgroundColor(getResources().getColor(R.color.Grey));
	        textView01.setLineSpacing(10,1);
	        textView01.setText(content);
	         // Linkify turns each match of this pattern into a link, using the given scheme where
	         // a match lacks one.
	         Pattern pattern = Pattern.compile("http://devblog.example/u/1000000000");
			 Linkify.addLinks(textView01, pattern, "http://");
			dialog.show();
			break;
		}
		return true;
	}
	
	// 用于每日一句-----------------------------------
	public void EverydayEnglish() {
		// Random start index from 0 to 1095; the lines read below decide which sentence is
		// actually shown.
		int i = new Random().nextInt(1096);
		String disptext="";
		AssetManager assets = getAssets();
		InputStream is;
		try {
			is = assets.open("everydayenglish.txt");
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		// Splits the asset into lines; a shown entry is a line starting with a star followed by
		// the line after it.
		String sentences[] = readTextFile(is).split("\n");
		for(int k=0;k<sentences.length;k++) {
			if(k==i && k>=1) {
				if(sentences[k-1]!=null && sentences[k-1].startsWith("★")) {
					disptext +=sentences[k-1];
					disptext +="\r\n"+sentences[k];
					break;
				}
				// Advancing i here, rather than breaking, is what keeps the match moving along
				// with k.
				i++;
			}
		}
		// Sizes are set in raw pixels, so they do not scale with screen density.
		if(ispad) {
			mtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
			mtv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		}
		else {
			mtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25);
			mtv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25);
		}
		// Only mtv gets the sentence; mtv0 only has its size set here.
		mtv.setText(disptext);		
	}
	//-----------------------------------------------
	@Override
	public void onBackPressed() {
        // Asks before leaving; choosing no does nothing, so the activity stays open.
        new AlertDialog.Builder(this)
        .setTitle("温馨提醒")
        .setMessage("确认要退出吗？")
        .setPositiveButton("是的", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cleanup runs only when online; offline or with isclear set, the activity simply
				// finishes.
				if(!isclear && isOnline()) {
					File filemp3;
					File filetxt;
					Cursor cur;
					Date d = new Date();
					SQLiteDatabase myDB = MyEnglishLearnerActivity.this.openOrCreateDatabase(MY_DATABASE_NAME, 
				    		 Context.MODE_PRIVATE, null);
					// Before the first update there is no media table, so nothing to clear.
					if(!DownloadFile.isTableExists(MY_DATABASE_TABLE, myDB)) {
						myDB.close();
						MyEnglishLearnerActivity.this.finish();
						return;
					}
					// Cutoff text for the configured days to keep; rows whose starttime sorts
					// before it count as old.
					String deldate2=Config.getBeforeFullDate1(d,xmlfile.getDays());
			  	    // starttime is compared as text against the cutoff, so both must share a
			  	    // format whose text order matches date order.
			  	    cur = myDB.rawQuery("select filename from "+MY_DATABASE_TABLE +" where starttime< '" +
			  	    		deldate2 + "'",null);
			  	    // 从多少天前开始删除文件, 
			    	// 清除文件
			    	if( cur.getCount()>0) {
			    		// Each old row names an audio file and a matching text file with .txt
			    		// appended, both in the media folder.
			    		cur.moveToFirst();
			    		do {							    					
			    	    	String filename=cur.getString(0);
			    	    	String pathmp3 = xmlfile.getMediadir()+filename;
			    	    	String pathtxt = xmlfile.getMediadir()+filename+".txt";
                            filemp3 = new File(pathmp3);                                        
			    	    	try  
			    	    	{  
			    	    	   if  (filemp3.exists())  
			    	    	   {  
			    	    	    filemp3.delete();              
			    	    	   }                  
			    	    	} catch (Exception e) { 
			    	    		e.printStackTrace(); 
			    	    		} 
			    	    	filetxt = new File(pathtxt);                                        
			    	    	try  
			    	    	{  
			    	    	   if  (filetxt.exists())  
			    	    	   {  
			    	    	    filetxt.delete();               
			    	    	   }                  
			    	    	} catch (Exception e) { 
			    	    		e.printStackTrace(); 
			        		}
			    	    	// Logged for every row, whether or not either file existed or was
			    	    	// removed.
			    	    	Log.d("EnglishListener", pathtxt+": deleted!");	
			    		} while (cur.moveToNext());
			    	}  
			    	// Files are deleted before their rows, because the rows are what name the
			    	// files; the row delete below uses the same cutoff.
			    	cur.close();
			    	//清除软件数据
				     myDB.delete(MY_DATABASE_TABLE,"starttime < ?", new String[] { deldate2 });
				     myDB.close();
				     Log.d("EnglishListener", "Delete file completed");
				}
				MyEnglishLearnerActivity.this.finish();
			}
		})
        .setNegativeButton("不",new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
        .show();

    }
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including the return from ListFruitActivity or Config, so the date
		// spinner reflects downloads made meanwhile.
		mButtonRead.performClick();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags and the no-title feature are set before setContentView, which Android
		// requires for requestWindowFeature.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics displaymetrics = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); 
        
        int height = displaymetrics.heightPixels;
        
        // Both sides below 900 pixels means phone layout in landscape. Example: 800x480 gives
        // landscape with ispad false, while 1280x800 has width 900 or more and gives portrait with
        // ispad true.
        if(displaymetrics.widthPixels<900 && height<=900) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	ispad= false;
        }
        else {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	ispad=true;
        }
        if(istesting)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
        //  加载广告条        
        AdManager.init(this, "YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", 30, false);		
        // Adds the ad banner to adLayout, full width and as tall as its content.
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adLayout);		
        AdView adView = new AdView(this);		
        adViewLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Setup reading button  
		mButtonDownload = (Button) findViewById(R.id.Button01);
		mButtonDownloadtoday = (Button) findViewById(R.id.Button02);
		mButtonRead = (Button) findViewById(R.id.Button03);
		mButtonStop = (Button) findViewById(R.id.Button04);
		mButtonAdv = (Button) findViewById(R.id.btnadv);
		mCheckbox = (CheckBox) findViewById(R.id.checkBox1);  //优先下载文本
		mProgressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		mtv = (TextView) findViewById(R.id.editText1);
		mtv0 = (TextView) findViewById(R.id.editText0);
		disptv = (TextView) findViewById(R.id.textView1);
		mline = (LinearLayout) findViewById(R.id.Line01);
        
        mButtonDownload.getBackground().setAlpha(160);
		mButtonDownloadtoday.getBackground().setAlpha(160);
		mButtonStop.getBackground().setAlpha(160);
		mButtonAdv.getBackground().setAlpha(160);
		
        // The read button stays hidden and is only triggered by performClick to rebuild the date
        // spinner.
        mButtonRead.setVisibility(View.INVISIBLE); 
        mEditNum = (EditText)findViewById(R.id.EditText1);
        
        // add a listener to the button and spinner 
        addListenerOnButton();
        addListenerOnSpinnerItemSelection();
                
        // Must be created and loaded before the start flag is read below and before any button
        // handler uses it.
        xmlfile = new AccessXMLFile(this);
        xmlfile.ReadConfigFromDB();
        
        // Init English Sentences    
        EverydayEnglish();
        // Repeats the sentence sizes EverydayEnglish already set, using the same ispad rule.
        disptv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        mCheckbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        if(ispad) {
        	mtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40); 
        	mtv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        }
        else {
        	mtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25);
        	mtv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25);
        }

        // Auto refresh only on a fresh launch, not on recreation from saved state.
        if (savedInstanceState == null) {
            
            // The refresh disables both download buttons; the COMPLETEWEB message re-enables them.
            // With ischecked already 1 and the start flag 1, nothing happens.
            if(ischecked==0 && xmlfile.getStart().intValue()==1)
            {
            	ischecked = 1;
                Log.d("EnglishListener", "Need to update web!");  
                mButtonDownload.setEnabled(false);
      		    mButtonDownloadtoday.setEnabled(false);            	    		
      		    downloadFile = new DownloadFile(MyEnglishLearnerActivity.this, myHandler);  
      		    downloadFile.execute(xmlfile.getHtmlweb());			                
            }
            else if(xmlfile.getStart().intValue()==0)
            {
                // With start-up refresh off, ischecked goes back to 0, so the first Download press
                // will ask for a refresh.
                Log.d("EnglishListener", "No need to update web!");  
                ischecked = 0; 	
            }
            
        }
        // onTouch runs for every touch event, down and up alike, and returns false, so one tap can
        // pick more than one sentence.
        mtv.setOnTouchListener(this);
        
        mButtonAdv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyEnglishLearnerActivity.this.openOptionsMenu();
				
			}
		});
        
		// Stop works the same with or without a running download: buttons back on, spinner rebuilt
		// if a button was off, progress reset.
		mButtonStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a running download is cancelled; a refresh started on launch leaves
				// isdownload false.
				if(isdownload) {
					if(downloadFile!=null)
						downloadFile.cancel(true); 
					downloadFile = null;
					if((!mButtonDownload.isEnabled() || !mButtonDownloadtoday.isEnabled())) {
						mButtonDownload.setEnabled(true);
						mButtonDownloadtoday.setEnabled(true);
						mButtonRead.performClick();
					}
					mProgressBar1.setProgress(0);
				}
				else {
					if((!mButtonDownload.isEnabled() || !mButtonDownloadtoday.isEnabled())) {
						mButtonDownload.setEnabled(true);
						mButtonDownloadtoday.setEnabled(true);
						mButtonRead.performClick();
					}
					mProgressBar1.setProgress(0);
					isdownload = false;
					downloadFile = null;
				}
			}						
		});
				
        // The select-download button: it offers the newest undownloaded items in a checklist
        // instead of a fixed count.
        mButtonDownloadtoday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first, since the string is built by prepending to what is already there.
				willdownload = "";
				if(!isOnline()) {
			  	  	Toast toast=Toast.makeText(getApplicationContext(), "请检查网络!", 
			  	  	Toast.LENGTH_SHORT);
			  	  	toast.show();					
			    }
				else {
					myDB = MyEnglishLearnerActivity.this.openOrCreateDatabase(MY_DATABASE_NAME, 
							Context.MODE_PRIVATE, null);
				    // No media table yet means no refresh has ever run, so a refresh is started
				    // instead of a selection.
				    if(!DownloadFile.isTableExists(MY_DATABASE_TABLE, myDB)) {
				    	ischecked = 1;  
				    	myDB.close();
				    	downloadFile = new DownloadFile(MyEnglishLearnerActivity.this, myHandler);  
			    		downloadFile.execute(xmlfile.getHtmlweb());
				    }
				    else {
						Cursor cur = null;
				    	int i=0;
				    	List<String> list = new ArrayList<String>();
				    	try {
					    	// Newest items come first in this query, so the checklist opens with
					    	// the latest ones.
					    	cur = myDB.rawQuery("select  filename, urladdress, id from " + 
			  	   					MY_DATABASE_TABLE + " where isdownload = 0 order by starttime desc",null);                                              	
					    	Log.d("EnglishListener", "numbers of file found:" + Integer.toString(cur.getCount()));
					    	if(cur.getCount()==0) {
					    		Toast toast=Toast.makeText(getApplicationContext(), 
					    				"没有文件需要下载!",Toast.LENGTH_SHORT);
					    		toast.show();
					    		myDB.close();							    		
					    		return;				    						    		
					    	}
					    	cur.moveToFirst();
					    	do {
					    		i++;
					    		// i rises before the test, so at most 10 rows are examined; the
					    		// eleventh ends the loop.
					    		if(i>10) break;
					    		String filename=cur.getString(0);
					    		String nameofpath = xmlfile.getMediadir()+filename;
				                File file = new File(nameofpath);
					    		try {
				                // A file already on disk is marked downloaded and left out of the
				                // checklist.
				                if (file.exists()) {
				        		    String sql="update "+MY_DATABASE_TABLE+ " set isdownload = 1 where " +
				    	        			"filename=?";
				        			myDB.execSQL(sql, new Object[] { filename }); //已经下载
				        			Log.d("EnglishListener", filename +" has been downloaded before!");
				        		}
				                else {		 
				                    // create obvious string array of the file name
				                	if("".equals(willdownload))						                	
				                		willdownload = cur.getString(0);
				                    else
				                		willdownload = cur.getString(0)+":"+willdownload;
				                	// list keeps query order and feeds the dialog; willdownload
				                	// holds the same names in reverse and is only logged.
				                	list.add(cur.getString(0));
				                	}
					    		} catch (Exception e) {
					    			e.printStackTrace();
					    		}
					    	} while(cur.moveToNext());
					        cur.close();
					        myDB.close();
						    // Returning here or below still runs the finally block, which closes
						    // the cursor and database.
						    if(willdownload.equals("")) {
						    	isdownload = false;
						    	Toast toast=Toast.makeText(getApplicationContext(), 
							    		"今天没有更新的文件下载!",Toast.LENGTH_SHORT);
							    toast.show();
						    	return;
						    }
						    Log.d("EnglishListener", "will download: "+willdownload);
						    // Converting to an array fixes the positions the dialog's checked rows
						    // are matched against.
						    selectdownloadfiles=list.toArray(new String[list.size()]);
						    showMultiChoiceItems();
				    	} catch (Exception e) {      				   
		    				Log.e("Error in transaction", e.toString());
					    }				                                    
				        finally {
					        if(cur != null)
					        	cur.close();
					        myDB.close();
					    }
				    }
				}				
			}
		});
 		
        // Download button: downloads the configured number of files
        mButtonDownload.setOnClickListener(new OnClickListener() {
        	
 			@Override
 			public void onClick(View v) {
 			if(!isOnline()) {
 	  	  		Toast toast=Toast.makeText(getApplicationContext(), 
 						"请检查网络!",Toast.LENGTH_SHORT);
 	  	  	    toast.show();
 			}
 			else {
 				 	willdownload = "";
 		  	  		// The count typed by the user caps how many files one press queues.
 		  	  		String downloadnum= mEditNum.getText().toString();
 		  	  		Integer num = 0;
 		  	  		try {
 		  	  			num = Integer.parseInt(downloadnum);
 		  	  		} catch (NumberFormatException e) {
 		  	  			// An empty or too long count is taken as 0, which asks for a count below.
 		  	  		}
 					myDB = MyEnglishLearnerActivity.this.openOrCreateDatabase(MY_DATABASE_NAME, 
 							Context.MODE_PRIVATE, null);
 					// No media table yet: a refresh is started and no count is checked.
 					if(!DownloadFile.isTableExists(MY_DATABASE_TABLE, myDB)) {
 				    	ischecked = 1;
 						downloadFile = new DownloadFile(MyEnglishLearnerActivity.this, myHandler);  
 			    		downloadFile.execute(xmlfile.getHtmlweb());
					    myDB.close();
 				    }
 					else {
 					    // Until a refresh has been started in this process, a press only starts
 					    // one, and the user must press again once it ends.
 					    if(ischecked==0) {  //更新内容需要
 					    Toast toast=Toast.makeText(getApplicationContext(), 
 					     	   "还没更新内容，请在更新完后再选择下载!",Toast.LENGTH_SHORT);
 					     toast.show();
 					     ischecked = 1;
 					     myDB.close();
	 					 downloadFile = new DownloadFile(MyEnglishLearnerActivity.this, myHandler);
	 			    	 downloadFile.execute(xmlfile.getHtmlweb());
 					   }
 			  	     else {
 				   	   // A count below 1, including 0 from an empty or invalid field, stops here
 				   	   // after a hint.
 				   	   if(num<1) {
 				   	   	   Toast toast=Toast.makeText(getApplicationContext(), 
 						   	       "请设置每次更新下载时的文件数!",Toast.LENGTH_SHORT);
 						   	       toast.show();						
 						   	       myDB.close();
 						   	       return;
 				   	          }
 				   	   else {						   	
 				   	       Toast toast=Toast.makeText(getApplicationContext(), 
 						   	       "你可以修改每次更新下载时的文件数!",Toast.LENGTH_SHORT);
 						   	       toast.show();
 				          }
 				 	      // Reached only with a count of 1 or more and a refresh already started.
 				 	      Log.d("EnglishListener", "Will download files: "+num.toString());
 				          try {					 	    	 
 			        	  Cursor cur;
 				          // With the priority box checked, only rows with id = 0 are taken first.
 				          // If none remain, the code below falls back to all rows that are not
 				          // downloaded.
 				          if(mCheckbox.isChecked())  //优先下载文本
 			  	   					cur = myDB.rawQuery("select id, filename from " + 
 			  	   							MY_DATABASE_TABLE + " where (id = 0 and isdownload = 0) "+
 			  	   							" order by starttime",null);
 				          else
 				        	  	cur = myDB.rawQuery("select id, filename from " + 
 	  	   							MY_DATABASE_TABLE + " where isdownload = 0 "+
 	  	   							"order by starttime",null);                                              	
 				          Log.d("EnglishListener", "Remaining numbers of file not download:" + Integer.toString(cur.getCount()));					
 	            	      // A zero count with the box unchecked ends here; with the box checked,
 	            	      // the branch below retries without the priority filter.
 	            	      if(cur.getCount()==0 && !mCheckbox.isChecked()) {
 	            	    	  Toast.makeText(getApplicationContext(), "没有满足条件的下载!",
 							  Toast.LENGTH_SHORT).show();
 	            	    	  cur.close();
 	            	    	  myDB.close();					            
 					      }
 	            	      else {
 	            	    	  // The fallback applies only when the priority query found nothing; a
 	            	    	  // short nonzero priority result is not topped up with other rows.
 	            	    	  if( cur.getCount()==0 && mCheckbox.isChecked()) {//优先文本无更新，再下载其他文件
 	            	    		  cur.close();
  	            	    		  cur = myDB.rawQuery("select id, filename from " + 
 		  	   							MY_DATABASE_TABLE + " where isdownload = 0 "+
 		  	   							"order by starttime",null);
 	            	    		  if(cur.getCount()==0) {  //没有文件更新
 	            	    			  Toast.makeText(getApplicationContext(), "没有满足条件的下载!",
 	            	    					  Toast.LENGTH_SHORT).show();
 	            	    			  cur.close();
 	            	    			  myDB.close();
 	            	    			  return;
 	            	    		  }
 	            	    	  }
 	            	    	  // Rows are sorted oldest first, so walking back from the last row
 	            	    	  // takes the newest items.
 	            	    	  cur.moveToLast(); 
 	            	    	  int i = 0;
 	            	    	  willdownload = ""; 					            	     
 	                          do {
 	                    	    	if("".equals(willdownload))						                	
 	                    	    		willdownload = cur.getString(1);
 	      					        else
 	      					        	willdownload = cur.getString(1)+":"+willdownload;
 	      				            i++;
 	      				            // Stops at num names or at the first row. Example: rows
 	      				            // A,B,C,D by starttime and num=2 give D, then C:D, so the
 	      				            // queue runs oldest to newest.
 	      				            if( i>=num || !cur.move(-1) ) break;
 	      				    } while(i<num);					    	      
 	      				    cur.close();
 	      				    myDB.close();
 							Log.d("EnglishListener", "Start to run download thread for "+willdownload);
 							downloadFile = new DownloadFile(MyEnglishLearnerActivity.this, myHandler);
 	       		    	    // Set before execute so Stop can cancel this task; these buttons stay
 	       		    	    // enabled during the download.
 	       		    	    isdownload = true;
 	       		    	    downloadFile.execute(willdownload);
 					      }
 				        } catch (Exception e) {      				   
     				        Log.e("EnglishLearner", "download error", e);
 					    }			 
 			        }
 			} 
 		  }
 		}
 	   });
  	   
	   // Setup reading button  
       // When click the reading button, will read the database
	   mButtonRead.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {	  	   
    	    // Builds the spinner entries: four ALL choices, then each distinct non-empty starttime
    	    // of downloaded rows.
    	    List<String> list = new ArrayList<String>();
  	  		Log.d("English", "Read....");	
		    myDB = MyEnglishLearnerActivity.this.openOrCreateDatabase(MY_DATABASE_NAME, 
	   				 Context.MODE_PRIVATE, null);
            if(!DownloadFile.isTableExists(MY_DATABASE_TABLE, myDB)) {
              myDB.close();
    	  }
    	  else {
	       Cursor cur=null;	
	       try {
	    	   // Only rows marked downloaded count, so dates with nothing fetched never appear.
	    	   cur = myDB.rawQuery("select distinct starttime from " 
	               		   								+ MY_DATABASE_TABLE + " where isdownload=1",null);
	    	   // The return still goes through finally, which sets the spinner to the empty list,
	    	   // so submit then asks the user to download first.
	    	   if (cur.getCount() < 1) {  //没有下载文件
	    		   Toast toast=Toast.makeText(getApplicationContext(), 
						"还没有下载的文件，请下载!",Toast.LENGTH_SHORT);
   	  	          toast.show();
   	  	          cur.close();
   	  	          myDB.close();
	    		   return;
	    	   }   	   
	    	   // These four choices come first, so spinner position 0 is always ALL when any
	    	   // download exists.
	    	   list.add("ALL");
	    	   list.add("ALL-SpecialEnglish");
	    	   list.add("ALL-StandardEnglish");
	    	   list.add("ALL-BBCEnglish");
	    	   
	    	   cur.moveToFirst();  
	           do {
	        	   String filedate=cur.getString(0);
	        	   if(!filedate.equals("")) {
	        		   list.add(filedate);
	        	   }
	           } while (cur.moveToNext());
	       } catch (SQLiteException e) {
	           Log.e("Error in SQLiteException", e.toString());
      	    } catch (Exception e) {
	        	Log.e("Error in Exception", e.toString());
      	    } finally {
	             if(cur != null)
	                 cur.close();  // Close table
	             myDB.close(); // close database
	             // Runs after errors too, so the spinner may get a partial list.
	             addItemsOnSpinner1(list);
	      }
       }
     }		
	 });
     
		
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
        if(v.equals(mtv)) {
        	EverydayEnglish();
        }
	    return false;
	}
	
    /**
     * Shows selectdownloadfiles with nothing checked; the click listener is empty because the
     * ListView keeps the checked state. On OK, the checked names are joined with colons in list
     * order and handed to a new DownloadFile, and with none checked a message says so.
     */
    private void showMultiChoiceItems() { 
    		AlertDialog builder = new AlertDialog.Builder(MyEnglishLearnerActivity.this)  
            .setTitle("请选择你本次下载的文件：")  
            .setMultiChoiceItems(selectdownloadfiles, null, new DialogInterface.OnMultiChoiceClickListener() {  
                     @Override  
                     public void onClick(DialogInterface dialog, int which,  
                                         boolean isChecked) {     
                    	 
                     }  
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {  
                 @Override  
                 public void onClick(DialogInterface dialog, int which) {  
                	 String s = "";						   
                	 for(int i=0;i<selectdownloadfiles.length;i++)  
                	 {  
                		 // lv is assigned right after create, before the dialog can be shown, so
                		 // it is set when OK is pressed.
                		 if(lv.getCheckedItemPositions().get(i))  
                		 {   
                			 if("".equals(s))
                				 s = lv.getAdapter().getItem(i).toString();
                			 else
                				 s += ":"+lv.getAdapter().getItem(i).toString();                    		     
                		 }  
                	 }
                	 // Only a non-empty choice starts a task and sets isdownload.
                	 if(!"".equals(s)) {
                	     	Log.d("EnglishListener", s);
             		    	downloadFile = new DownloadFile(MyEnglishLearnerActivity.this, myHandler);
              		    	isdownload = true;
              		    	downloadFile.execute(s);                    		    	
              		 }
                	 else {
                		 	new AlertDialog.Builder(MyEnglishLearnerActivity.this)  
                		 	.setMessage("您未选择任何文件")  
                		 	.show();
                	 }
                 }  
            }).setNegativeButton("取消", null).create();  

	 lv = builder.getListView();  
	 builder.show();
    }  
	
	// add items into spinner dynamically
	public void addItemsOnSpinner1(List<String> list) {
 
        // Each call replaces the adapter, so the spinner selection goes back to its first entry.
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(dataAdapter);
	}
	
	// get the selected dropdown list value
	public void addListenerOnSpinnerItemSelection() {
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        // The selection listener is given the spinner it is attached to.
        spinner1.setOnItemSelectedListener(new CustomOnItemSelectedListener(spinner1));
	}
	
	// add a listener to button
	public void addListenerOnButton() {
 
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        // The submit button and the spinner get the same partial transparency as the other
        // buttons.
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.getBackground().setAlpha(160);
        spinner1.getBackground().setAlpha(160);
        
        btnSubmit.setOnClickListener(new OnClickListener() {
 
			@Override
			public void onClick(View v) {
 
				// An empty spinner means the read handler found no downloaded rows.
				if(spinner1.getCount()==0) {
					Toast toast=Toast.makeText(getApplicationContext(), "请先下载!",
				                     Toast.LENGTH_SHORT);
					toast.show();
				}
				else 
					if(spinner1.getSelectedItem()==null) {
						Toast toast=Toast.makeText(getApplicationContext(), "请选择日期!",
			                     Toast.LENGTH_SHORT);
		     			toast.show();
	        		}
					else {
				        Intent i = new Intent(MyEnglishLearnerActivity.this, ListFruitActivity.class);
				        // The chosen entry, a date or one of the ALL choices, travels both as the
				        // intent's data Uri and in the static selectstudydate.
				        Uri u = Uri.parse(spinner1.getSelectedItem().toString());
				        selectstudydate = spinner1.getSelectedItem().toString();		       
				        i.setData(u);
				        startActivity(i);
					}
			}
 
		});
	}


    public boolean isOnline() {
       ConnectivityManager cm = 
                  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo netInfo = cm.getActiveNetworkInfo();
       // False with no active network; a network still connecting counts as online.
       return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
    
    /**
     * Returns the version name from the package manager, or an empty string when it is missing,
     * empty or the lookup throws.
     */
    public static String getAppVersionName(Context context) {  
        String versionName = "";  
        try {  
            // ---get the package info---  
            PackageManager pm = context.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
            versionName = pi.versionName;  
            if (versionName == null || versionName.length() <= 0) {  
                return "";  
            }  
        } catch (Exception e) {  
            Log.e("VersionInfo", "Exception", e);  
        }  
        return versionName;  
    }    
}
