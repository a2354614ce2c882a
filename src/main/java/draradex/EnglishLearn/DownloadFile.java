/*
 * An AsyncTask that either refreshes a catalogue of listening material from web pages into the
 * local SQLite database "VOA_DB", or downloads listed media files into the media directory.
 * doInBackground chooses the mode from its first argument. An address ending in a fixed marker
 * runs getEnglish once per page address. Any other value is split on colons into file names, and
 * their addresses are looked up in voa_media_table. Interrupted downloads save their byte offset
 * in the totaltimes column so a later run can resume. errorcode and downloadingfile are written in
 * the background and read by onPostExecute to choose the toast and Handler message.
 */
package draradex.EnglishLearn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadFile extends AsyncTask<String, Integer, Drawable> {	 
	/**
	 * Used for system services, database access and toasts, so it must stay valid for the whole
	 * run of the task.
	 */
	private Context mcontext;
	/**
	 * Receives the GUIUPDATE and DOWNLOADERROR messages; it is called both from the background
	 * thread and from onPostExecute.
	 */
	private Handler myhandler;
	/**
	 * Starts as DOWNLOADING and becomes COMPLETE after the download loop finishes; only this class
	 * sets it.
	 */
	private int status = DOWNLOADING;
	/**
	 * Holds the last resource name attempted in download mode and stays "" in update mode, which
	 * is how onPostExecute tells the two modes apart.
	 */
	private String downloadingfile = "";
	/**
	 * It is reset before each entry of a download list, so after a run of several files it
	 * reflects only the last entry processed.
	 */
	private int errorcode = 0;// 0 means ok;1:update failed;2:download canceled;3:download address error;4:input output;5:other error;
	private String[] texturl1 = new String[300];
	private StringBuilder filenamesintable = new StringBuilder();
	/**
	 * Maps link text to absolute link address for the page currently read by getEnglish; being
	 * static, it is shared by every instance of the task.
	 */
	private static HashMap<String, String> voatext = new HashMap<String, String>();
	/**
	 * The two values taken by status.
	 */
	private static final int COMPLETE = 1;
	private static final int DOWNLOADING = 0;
  
	public DownloadFile(Context context, Handler handler)
    {
	  for(int i=0;i<300;i++)
	    texturl1[i] = "";
	  status = DOWNLOADING;
      mcontext = context;  	
      myhandler = handler;
    }
    
    /**
     * Reports true while the active network is connected or still connecting; it is called again
     * in onPostExecute, so the two answers can differ if the network changes during the run.
     */
    public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
    
    @Override
    protected Drawable doInBackground(String... url) {
    	// Only the first argument is used; any further arguments are ignored.
    	String filenameid = url[0];
    	String[] fileidlist = null;
    	String logline="";
    	boolean isupdatecontent = false;
        Map<String, String> urlMap = new HashMap<String, String>();
        // These fixed pages are refreshed on every update run; the month-specific pages are added
        // below.
        urlMap.put("VOA News Headlines", "http://www.listeningexpress.com/voa/newsnow/");
        urlMap.put("BBC NEWS", "http://www.listeningexpress.com/bbc/news/");
        urlMap.put("BBC Sports Roundup", "http://www.listeningexpress.com/bbc/sports_roundup/");
        
        // Update mode needs both the "http" prefix and the marker suffix. Any other value is
        // treated as a colon-separated list, so "a.mp3:b.mp3" gives two names and "a.mp3::b.mp3"
        // gives an empty middle entry that is skipped later.
        if(filenameid.startsWith("http")){
          if(filenameid.endsWith("VOASEMP3"))
            isupdatecontent = true;
        }else{
           fileidlist = filenameid.split(":");
        }
        
        String resourceId = "";
        int index ;
        // Connect and socket timeouts, in milliseconds, for the media download client.
        int timeoutConnection = 5000;
        int timeoutSocket = 30000;
        SQLiteDatabase myDB = null;
        HttpURLConnection conn = null;        
        
    	MyEnglishLearnerActivity.xmlfile.getMeMap();
    	
    	errorcode = 0;
    	if(isOnline())
    	{
    	 if(isupdatecontent)
    	 {
    		// mkdir creates only the last directory level, so the parent of the media directory
    		// must already exist.
    		File myFile = new File(MyEnglishLearnerActivity.xmlfile.getMediadir());
    		if (!myFile.exists()) {
    			myFile.mkdir(); 
    		}
    		 
    		try{
            // Only the first two entries of the returned array are read, and empty entries add no
            // pages. Hyphens become slashes so that a year-month value can serve as a path
            // segment.
            String[] multimonths = Config.getDifferentYearMonth1(MyEnglishLearnerActivity.xmlfile.getDays());          
             for(index=0;index<2;index++)
             {
                if(multimonths[index].equals(""))
                   continue;
                else
                  Log.d("EnglishListener","Add : " + multimonths[index]);
             		String yearmonth = multimonths[index];
                yearmonth = yearmonth.replace('-','/');         
    						// The month is appended to each key so that two months give two
    						// separate map entries instead of overwriting one.
    						urlMap.put("VOA Special English"+ multimonths[index],"http://www.listeningexpress.com/voa/special-english/" + yearmonth + "/");
    						urlMap.put("VOA Correspondents" + multimonths[index],"http://www.listeningexpress.com/voa/news/" + yearmonth + "/");
             }
              // The total is taken before the loop. With 3 fixed pages and 4 monthly pages,
              // finishing the 2nd page reports 2*100/7 = 28.
              int total = urlMap.size();
              index = 0;
              for (Iterator<Map.Entry<String, String>> it = urlMap.entrySet().iterator(); it.hasNext();){
                      Map.Entry<String, String> pairs = it.next();
                      Log.d("EnglishListener","Will update: " + pairs.getKey() + ":" +pairs.getValue());
                      String category = pairs.getKey();
                      String myaddress = pairs.getValue();
                      /*更新英文信息到电子数据库中*/
				      getEnglish(category,myaddress,multimonths);
				      index++;
	              publishProgress(index*100/total);  		                   
                      // Removing through the iterator is the only way to change the map while it
                      // is being iterated.
                      it.remove();
              }
             }
            catch(Exception ex)
            {
            	// An exception from any page stops the remaining pages; the work already stored in
            	// the database is kept, and the run reports code 1.
            	ex.printStackTrace();
            	errorcode = 1;
                 logline = Calendar.getInstance().getTime().toString()+": 更新英语失败！ ";
                 appendLog(logline);
            }
    		finally
    		{
    			if(conn != null)
                conn.disconnect();	
    		}
			
    		// Update mode ends here, so the database download loop and the offline message are
    		// never reached in this mode.
    		return null;
        }
    	 
    	 // One connection serves the whole list. It is closed at the end of the method, or inside
    	 // the cancel branch, which returns early.
    	 myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);
    	 Cursor cur;
    	 for(index=0;index<fileidlist.length;index++)
    	 {
         	errorcode = 0;
        	resourceId = fileidlist[index];    	
        	if (!resourceId.equals(""))
        	{
        		Log.d("EnglishListener","Will download: " + resourceId);
        		logline = Calendar.getInstance().getTime().toString()+": will download "+resourceId;
        		appendLog(logline);	
        		downloadingfile = resourceId;  
        	    HttpEntity entity= null;
        		HttpGet httpRequest = null;
        		RandomAccessFile 	raf = null;
        		long download = 0;
        		FlushedInputStream input = null;
        		// A download is attempted only when exactly one row matches. No row, or duplicate
        		// rows, skip the name silently and leave errorcode at 0.
        		cur = myDB.rawQuery("select urladdress from voa_media_table where filename = ?",new String[]{resourceId});
     	    if(cur.getCount() ==1)
     	    {
        	     cur.moveToFirst();
        	     String urladdress = cur.getString(0);
        		 cur.close();
        		 /*
        		  * download the media file
        		  */
				 try {
					 // Only spaces are percent-encoded; all other characters are passed to URL
					 // unchanged.
					 URL url1 = new URL(urladdress.replace(" ", "%20"));	 
					 Log.d("EnglishListener",resourceId+":"+url1.toString());
					 download = 0;
					 
					 File myFile = new File(MyEnglishLearnerActivity.xmlfile.getMediadir());
		        		
		        		if (!myFile.exists()) {
		        			 
			        			 myFile.mkdir(); 
			        		 
		        		}
		        		
				   String absolutefilename = MyEnglishLearnerActivity.xmlfile.getMediadir()+ resourceId;
				   // A name such as "../x.mp3" resolves outside the media directory and is
				   // rejected. The IllegalArgumentException is caught by the generic handler
				   // below, giving error code 5.
				   if (!isInMediaDir(absolutefilename))
					   throw new IllegalArgumentException("Invalid file name: " + resourceId);
				   
					 if (url1 != null) {
						 
						   httpRequest = new HttpGet(url1.toURI());
			 			   HttpParams httpParameters = new BasicHttpParams();
			 			   HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			 			   HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);			 		
			 			   HttpClient httpclient = new DefaultHttpClient(httpParameters);
			 			   entity = httpclient.execute(httpRequest).getEntity();
				           // getContentLength returns -1 when the server sends no length, and the
				           // cast to int truncates lengths above Integer.MAX_VALUE.
				           int lengthOfFile = (int) entity.getContentLength();  
	                       input = new FlushedInputStream(entity.getContent());
	                       File myfile=new File(absolutefilename);
	                       byte[] data = new byte[1024];
	                       
	                       int read;  
	                       download = 0;  
	                       // A missing file means a fresh download. An existing file means the run
	                       // tries to resume at the offset stored in the database.
	                       if(!myfile.exists())
	                       {
	                       	  // A new file is preallocated to the reported content length, if any, and
	                       	  // written from offset 0.
	                       	  raf =new RandomAccessFile(myfile, "rw");
	                       	  if(lengthOfFile >= 0)
	                       	      raf.setLength(lengthOfFile);
	                       	  raf.seek(0);
	                       }
	                       else
	                       {
	                       	  raf =new RandomAccessFile(myfile, "rw");
	                       	  // The offset comes from the totaltimes column via
	                       	  // getDownloadedLength, and is 0 when none is stored.
	                       	  download =getDownloadedLength(resourceId);	                       	  	                       	
						      // FlushedInputStream.skip keeps skipping until the requested count
						      // or end of stream. A stored offset of 40960 that skips fully
						      // continues writing at byte 40960; a shorter stream restarts the
						      // write at offset 0.
						      long skipped = input.skip(download);
						      if(download == skipped)//check that the stream could skip the length stored in db
						      {
						         raf.seek(download);
							     logline = Calendar.getInstance().getTime().toString()+": Continued downloading from " + Long.toString(skipped)+"/"+Long.toString(lengthOfFile); 
							     appendLog(logline);	
							     Log.d("EnglishListener",resourceId+": Continued downloading from: " + Long.toString(skipped)+"/"+Long.toString(download)+"/"+Long.toString(lengthOfFile));
							  }
						      else
						      {
						    	  Log.d("EnglishListener",resourceId+": Discarding continue downloading: " + Long.toString(skipped)+"/"+Long.toString(download));
									      	
						    	  raf.seek(0);
						    	  download = 0;
						      }
	                       	 
	                       }	                       	                      	                       
	                       // Each read fills at most 1024 bytes, so cancellation is checked once
	                       // per chunk.
	                       while ((read = input.read(data)) != -1) {	                       
					        	//check the download canceled or not;
					            if(isCancelled())
					            {
					            	Log.d("EnglishListener",resourceId+": cancelled!");
					            	
							    	logline = Calendar.getInstance().getTime().toString()+": canceled downloading "+resourceId+" already downloaded length: "+Long.toString(download);
							    	appendLog(logline);
							        
							    	// Progress is saved before returning so the next run can
							    	// continue from this offset. GUIUPDATETERMINATE tells the handler the
							    	// download was cancelled.
							    	raf.close();
							    	// The long count is cast to int because setDownloadedLength
							    	// stores an int.
							    	setDownloadedLength(resourceId,(int)download);
						        	input.close();
						        	// The database is closed here because the return below skips
						        	// the close at the end of the method.
						        	myDB.close();
						        	entity.consumeContent();
						        	httpRequest.abort();
							    	
							    	Log.d("EnglishListener",resourceId+": Cancel return message: " + Long.toString(download) +"/"+Integer.toString(lengthOfFile));						    	
						        	Message message = new Message();
						        	message.what = MyEnglishLearnerActivity.GUIUPDATETERMINATE;
						        	
						        	myhandler.sendMessage(message);														
                                    errorcode = 2;
						            return null;

					            }
					            
	                         // When resuming, download already holds the skipped offset, so the
	                         // percentage covers the whole file. For example, 512000 of 1024000
	                         // bytes reports 50.
	                         download += read;
	                         publishProgress((int)(download*100/lengthOfFile));
	                         raf.write(data, 0, read);
	                        
	                       }	                       
	                       raf.close();
	                       input.close();
	                       
					   }
				        
					 // The row is marked downloaded only after the read loop reaches end of stream
					 // without being cancelled.
					 String tempsql = "update voa_media_table set isdownload = 1 where filename=?";
					 myDB.execSQL(tempsql, new Object[]{resourceId});
					 Log.d("EnglishListener",resourceId+ " download succeeded!");
		             logline = Calendar.getInstance().getTime().toString()+": download completed: "+resourceId;
					 appendLog(logline);						                           
		           
				  } catch (MalformedURLException e) {
					 Log.e(toString(), "下载地址错误！", e);
					 errorcode = 3;
					 logline = Calendar.getInstance().getTime().toString()+":  下载地址错误: " + resourceId;
					 appendLog(logline);					 	 
					 String tempsql = "delete from voa_media_table where urladdress not like 'http://%'";
			         myDB.execSQL(tempsql);
				  } catch (IOException e) {
					 Log.e(toString(), "网络访问错误！", e);
					 errorcode = 4;
					 logline = Calendar.getInstance().getTime().toString()+":  网络访问错误: " + resourceId;
					 appendLog(logline);
			
					 // A non-null raf means the file was opened, so the current offset is saved
					 // and the next run can resume from it.
					 if(raf != null)
					 {
						try {
							raf.close();
							input.close();
							setDownloadedLength(resourceId,(int)download);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					 }
					 
				  } catch (Exception e) {
					// Any other failure, including a rejected file name, is logged with code 5,
					// and no offset is saved.
					Log.e(toString(), "其他错误！", e);
					errorcode = 5;
					logline = Calendar.getInstance().getTime().toString()+":  其他错误: " + resourceId;
					appendLog(logline);
				    	 
				  } 
        	 }
        	 else
        		 cur.close();
    	   }
    	 }
    	 
        	// status changes only in download mode, and only after every entry has been processed.
        	if(status==DOWNLOADING)
        		status = COMPLETE;
    	}
    	else
    	{
    		// GUIUPDATEOFFLINE tells the handler there is no network; nothing is downloaded or updated.
    		Message message = new Message();
    		message.what = MyEnglishLearnerActivity.GUIUPDATEOFFLINE;	
    	    myhandler.sendMessage(message);		              		
    	}
    	
        // In the offline branch myDB is still null, so nothing is closed there.
        if(myDB!=null)
           myDB.close();
		return null;
    	
    }
    
	@Override
	protected void onProgressUpdate(Integer... changed) {
             // Runs on the UI thread and sets the shared static progress bar to a percentage.
             MyEnglishLearnerActivity.mProgressBar1.setProgress(changed[0]);
	}
	
	/**
	 * Decodes the bytes as UTF-8. Charset.decode replaces malformed or unmappable input with the
	 * replacement character instead of throwing.
	 */
	public char[] getChars (byte[] bytes) {
	    Charset cs = Charset.forName ("UTF-8");
	    ByteBuffer bb = ByteBuffer.allocate (bytes.length);
	    bb.put (bytes);
	    // flip sets the limit to the bytes just written and the position to 0, so decode reads
	    // exactly those bytes.
	    bb.flip ();
	    CharBuffer cb = cs.decode (bb);
	    char[] chars = new char[cb.remaining()];
	    cb.get(chars);
	    return chars;
	}

	@Override//在执行后台任务前被调用	
    protected void onPreExecute() {
        // Both download buttons stay disabled until onPostExecute enables them again, so a second
        // task cannot be started from them meanwhile.
        MyEnglishLearnerActivity.mProgressBar1.setProgress(0);
        MyEnglishLearnerActivity.mButtonDownload.setEnabled(false);
        MyEnglishLearnerActivity.mButtonDownloadtoday.setEnabled(false);
    }
   

    @Override//当后台任务执行完成并通过return语句返回时被调用
    protected void onPostExecute(Drawable result) {
        super.onPostExecute(result);
        MyEnglishLearnerActivity.mButtonDownload.setEnabled(true);
        MyEnglishLearnerActivity.mButtonDownloadtoday.setEnabled(true);
        // GUIUPDATECOMPLETE (file downloaded) and GUIUPDATECOMPLETEWEB (content updated) both
        // return early, so DOWNLOADERROR with the error code is sent only in the other cases.
        if(errorcode==0)
        {
        	
           // downloadingfile keeps its initial value in update mode, so this branch follows a
           // download run and the next one follows an update run.
           if(downloadingfile!="")
           {
        	   Message message = new Message();
        	   message.what = MyEnglishLearnerActivity.GUIUPDATECOMPLETE;	
        	   myhandler.sendMessage(message);
        	   Toast toast = Toast.makeText(mcontext, "下载文件完成! ", Toast.LENGTH_SHORT);
        	   toast.show();
        	   return;
           }
         
           // If the network dropped after an update, neither branch returns, and code 0 falls
           // through to the DOWNLOADERROR message below.
           if(isOnline()&&downloadingfile=="")
           {           	
        	   Message message = new Message();
        	   message.what = MyEnglishLearnerActivity.GUIUPDATECOMPLETEWEB;
        	   myhandler.sendMessage(message);
        	   Toast toast = Toast.makeText(mcontext, "成功更新内容 !", Toast.LENGTH_SHORT);
        	   toast.show();
        	   return;
           }
        }
        else if(errorcode==1)
        {
             Toast toast = Toast.makeText(mcontext, "更新内容失败 !", Toast.LENGTH_SHORT);
      	     toast.show();
        }
        else if(errorcode==2)
        {
        	Toast toast = Toast.makeText(mcontext, "下载被取消 !", Toast.LENGTH_SHORT);
     	    toast.show();
		}
        else if(errorcode==3)
        {
        	Toast toast = Toast.makeText(mcontext, "下载文件地址错误 !", Toast.LENGTH_SHORT);
     	    toast.show();
        }
        else if(errorcode==4)
        {
        	Toast toast = Toast.makeText(mcontext, "输入输出错误 !", Toast.LENGTH_SHORT);
     	    toast.show();
        }
        else if(errorcode==5)
        {
        	Toast toast = Toast.makeText(mcontext, "其他错误 !", Toast.LENGTH_SHORT);
     	    toast.show();
        }
        // Sent for every non-zero code, and for the fall-through case above; obj carries the code
        // as a boxed Integer.
        Message message = new Message();
 	    message.what = MyEnglishLearnerActivity.DOWNLOADERROR;
 	    message.obj = errorcode;
 	    myhandler.sendMessage(message);
        
    }
    
    private void getEnglish(String category,String url,String[] yearmonth)
    {
    	// The cutoff date is the configured number of days before today. It is compared as a
    	// string, which orders correctly only for zero-padded "yyyy-MM-dd" text.
    	String comparedate=Config.getBeforeFullDate1(new Date(),MyEnglishLearnerActivity.xmlfile.getDays());         
         
        SQLiteDatabase myDB = null;
        ArrayList<String> textList = new ArrayList<String>();
       
         try{
	       myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);       
          // The table is created on first use with the columns that the inserts below expect.
          if(false == isTableExists("voa_media_table",myDB))
		  {                      
		    myDB.execSQL("CREATE TABLE IF NOT EXISTS voa_media_table (id INT(5), filename VARCHAR, starttime VARCHAR, studytime VARCHAR, urladdress VARCHAR, htmladdress TEXT, totaltimes INT(3), isdownload INT(3));");                           
		  }
         }
         catch(Exception e){
        	 Toast toast = Toast.makeText(mcontext, "打开数据库失败!", Toast.LENGTH_SHORT);
			 toast.show();
			 myDB.close();
			 return;
         }
    	                         				
    	Document doc = null;
		Integer id = 0;
		String mp3textfilename = "";
		boolean find = false;
				
		Log.d("EnglishListener","Will update:"+url);
		// Entries left by a call that failed part way came from another page, so they are dropped.
		voatext.clear();
		
		try {        			
    			 // Each page fetch gives up after 10 seconds, throwing an IOException that is
    			 // caught at the end of the method.
    			 doc = Jsoup.connect(url).timeout(10000).get();   
    			 Elements allpost = doc.select("a[href]");
    			  
    			 for (Element eachitem : allpost) {
    				 // yearmonth must have at least two entries. An empty entry matches every
    				 // link, because every string starts with "".
    				 if(!eachitem.text().startsWith(yearmonth[0]) && !eachitem.text().startsWith(yearmonth[1]))
    					 continue;
    				 
    				 textList.add(eachitem.text()); 
    				 // Links dated before the cutoff are only logged; only later or equal ones
    				 // enter voatext.
    				 if(comparedate.compareTo(eachitem.text())>0)
     		     {
    					 Log.d("EnglishListener", comparedate+ " Too earier 111==============: "+ eachitem.text());
     		     }
    				 else
    				 {
    					 // voatext is static, but it is cleared at the start of each call, so it
    					 // holds only this page's links. A repeated link text keeps only its last
    					 // address.
    					 voatext.put(eachitem.text(), eachitem.attr("abs:href"));    				 
    				     Log.d("EnglishListener",eachitem.text() +":"+eachitem.attr("abs:href"));
    				 }
    				  
    			 }
    			 
    			 for (Iterator<Map.Entry<String, String>> it = voatext.entrySet().iterator(); it.hasNext();){
                    Map.Entry<String, String> pairs = it.next();
                    String tempdate = "";                 
                 				
				    String datestr1 = "";							    						     
				    String datestr = pairs.getKey();
				    String urladdress = pairs.getValue();
				    String mp3filename = "";

				    tempdate = datestr;
				    Log.d("EnglishListener", " ==============: "+ tempdate);
				    find = false;
				    mp3textfilename = "";
				    
				    // For text that starts with a valid date, this keeps the characters from the
				    // month match up to index 10, which is the date itself. Text that does not
				    // start with a date leaves datestr1 as "".
				    if (isDate(tempdate,"yyyy-MM-dd")){
							if(tempdate.indexOf(yearmonth[0])>=0)
								datestr1 = tempdate.substring(tempdate.indexOf(yearmonth[0]), 10);
							else if(tempdate.indexOf(yearmonth[1])>=0)
								datestr1 = tempdate.substring(tempdate.indexOf(yearmonth[1]), 10);			
    						    }
				    
				    // compareTo returns a character or length difference, so an entry is dropped
				    // only when that difference exceeds 1; for example, last digits '4' against
				    // '3' give 1 and the entry is kept. An empty datestr1 yields the cutoff's
				    // length and is always dropped.
				    if(comparedate.compareTo(datestr1)>1)
	     		     {
						 it.remove();
						 continue;
	     		     }
				    else
	     		     {
				    	datestr = datestr1;
		    			 // The article page itself is fetched, and its scripts are searched for
		    			 // the media file name.
		    			 doc = Jsoup.connect(urladdress).timeout(10000).get();   
				    	Elements scripts = doc.select("script");
		                for (Element mp : scripts) {                	
		                		String scripttext = mp.data();
		                		// Only scripts containing "ff=[" after their first character are
		                		// used. The script is split on double quotes, and the first piece
		                		// ending in ".mp3" is taken as the file name.
		                		int pos1 = scripttext.indexOf("ff=[");
		                		if(pos1>0)
		                		{
		                			String[] temlist = scripttext.split("\"");
		                			if(temlist.length>0)                			
		                				for(String temp:temlist)
		                				{
		                					if(temp.endsWith(".mp3"))
		                					{
		                						mp3filename = temp;
		                						mp3textfilename = MyEnglishLearnerActivity.xmlfile.getMediadir()+mp3filename+".txt";
		                						find = true;
		                						break;
		                					}                						                    		        
		                				} 
		                			
		                			if(find)
		                				break;
		                			
		                		}
		                		
		            	        }
		                
		                boolean iscontent =false;
		                // The text file is written, and the row inserted, only for a new,
		                // non-empty name whose text path stays inside the media directory.
		                if(!isintable(mp3filename) && !"".equals(mp3filename) && isInMediaDir(mp3textfilename))
		                {
		                Elements text = doc.select("div#srcWinText");
		                for (Element eachitem : text) {                       
		                	iscontent =true;
		                	try {
								// PrintWriter truncates an existing file, so with several matching
								// divs only the last one's text remains.
								PrintWriter out = new PrintWriter(mp3textfilename);
								out.append(eachitem.text());
								out.close();	
								
							} catch (FileNotFoundException e) {
							
								e.printStackTrace();
							}
		                	
		                }
		                
		                // Rows without text get a running id starting at 1, while rows with text
		                // get id 0. In both cases the stored address is the listing page address
		                // followed by the file name.
		                if(!iscontent){
		                  id++;
					      myDB.execSQL("INSERT INTO voa_media_table(id, filename, starttime, urladdress, totaltimes, isdownload) VALUES('"+id.toString()+"',?,?,?," + "0"+"," + "0)", new Object[]{mp3filename, datestr, url+mp3filename});
		                }
		                else
		                    myDB.execSQL("INSERT INTO voa_media_table(id, filename, starttime, urladdress, totaltimes, isdownload) VALUES('0',?,?,?," + "0"+"," + "0)", new Object[]{mp3filename, datestr, url+mp3filename});
		                }
	     		     }
				    // Every processed entry is removed; entries left by an error are dropped at the
				    // start of the next call.
				    it.remove();
				    
                   }	    
				 }  
    		 catch (IOException e) {
    			// After this close, the isOpen check below prevents a second close.
    			e.printStackTrace();
    			myDB.close();
    		}
    	
		if(myDB.isOpen()){
			myDB.close();}
    }

    public static boolean isEmpty(String value) {
		return value == null || "".equals(value);
	}
	
    /**
     * Parses non-strictly from position 0 and does not require the whole string to match.
     * "yyyy-MM-dd title" consumes 10 characters, and 10 is not greater than the formatted length
     * of 10, so it returns true.
     */
    public static boolean isDate(String value, String format) {
		boolean convertSuccess = false;
		SimpleDateFormat sdf = null;
		ParsePosition pos = new ParsePosition(0);

		if (value == null || isEmpty(format)) {
			return convertSuccess;
		}

		try {
			sdf = new SimpleDateFormat(format);
			sdf.setLenient(false);
			Date date = sdf.parse(value, pos);
			if (date == null) {
				return convertSuccess;
			}
			if (pos.getIndex() <= sdf.format(date).length()) {
				convertSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertSuccess;
	}
    
    /**
     * The offset is stored as text in totaltimes for the matching file name; any database error is
     * ignored and nothing is saved.
     */
    public void setDownloadedLength(String filename,int downloadedsize)
    {
    	SQLiteDatabase myDB = null;

    	try{
   	        myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);       
            if(true == isTableExists("voa_media_table",myDB))
    	    {
			    String tempsql = "update voa_media_table set totaltimes='"+Integer.toString(downloadedsize) +"' where filename=?";
			    myDB.execSQL(tempsql, new Object[]{filename});
    	    }
    	}
        catch(Exception e){      
        }
    	myDB.close();
    }
    
    /**
     * Returns 0 when the table is missing, when no single row matches, or when the stored text is
     * not an int, because each of these cases is caught or skipped.
     */
    public int getDownloadedLength(String filename)
    {
    	Cursor cur = null;
    	SQLiteDatabase myDB = null;
    	int downloadlen = 0;
    	try{
	        myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);       
            if(true == isTableExists("voa_media_table",myDB))
   	        {
			    cur = myDB.rawQuery("select totaltimes from voa_media_table where filename = ?",new String[]{filename});
			    if(cur.getCount() ==1)
			    {
			        cur.moveToFirst();			        
			        downloadlen = Integer.parseInt(cur.getString(0));
			    }
    	   }
    	}
        catch(Exception e){      
        }        
    	cur.close();
    	myDB.close();
    	return downloadlen;        		
    }

    /**
     * Reads each newline-separated page name under url, saves the article text as a .txt file next
     * to its media file, and records rows in two tables. It returns 1 for missing arguments or a
     * database failure, and 0 otherwise.
     */
    public int UpdateAllStandard(String files,String url,String year)
    {
        // if it is old content, then ignore, don't download.
    	if (files != null && files != "" && url != null && url != "" ){
    		String[] allurls = files.split("\n");
    	
    		String mp3name = "";
    		StringBuilder pagetext = null ;
    		HttpURLConnection conn = null;
            SQLiteDatabase myDB = null;
           try{
        	       myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);       
                   if(false == isTableExists("voa_standard_table",myDB))
        		   {                      
        		     myDB.execSQL("CREATE TABLE IF NOT EXISTS voa_standard_table (id INT(5), filename VARCHAR, starttime VARCHAR, studytime VARCHAR, urladdress VARCHAR, htmladdress TEXT, totaltimes INT(3), isdownload INT(3));");
                   }
           }
           catch(Exception e){
	        	    Toast toast = Toast.makeText(mcontext, "打开数据库失败!", Toast.LENGTH_SHORT);
	        		toast.show();
	        		myDB.close();
	        		return 1;
           }
           Date d; 
         	         	
    		for(int i=0;i<allurls.length;i++)
    		{    					   
    		   d = new Date();     
    		   String deldate=Config.getBeforeFullDate1(d,MyEnglishLearnerActivity.xmlfile.getDays());
    		  if(allurls[i].indexOf(year) >= 0)
    		  {
    			  // A name containing year must have at least 10 characters from that point
    			  // onward, since exactly 10 characters are taken as the date.
    			  String filedate = allurls[i].substring(allurls[i].indexOf(year), (allurls[i].indexOf(year)+10));        	
                  if(filedate != "" && filedate!=null && filedate.compareTo(deldate)<0) // compare to get previous time 
                  {                 	                	  
                      Log.d("EnglishListener","Ignore old file: " + allurls[i]);
                      continue;
                  }                           
    		   
            	  // Pages already recorded in voa_standard_table are skipped, so each page is
            	  // fetched only once.
            	  Cursor cur = myDB.rawQuery("select filename from voa_standard_table where filename = ?",new String[]{allurls[i]});
            	  if(cur.getCount() ==1)
            	  {
            		  Log.d("EnglishListener"," Already in table: " + allurls[i]);
            		  cur.close();
                      continue;
            	  }
                  cur.close();
                  try {
                       // Page bytes are decoded as gb2312 before any line is searched.
                       String encode = "gb2312";
                       //acquire HTML information now!
                       conn = (HttpURLConnection) new URL(url+allurls[i]).openConnection();
	   			       conn.setRequestMethod("GET");
	   			       conn.setConnectTimeout(20000);                     
                       BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),encode));
                       String line;
                       pagetext = new StringBuilder();

                       mp3name = "";
                       boolean isfound = false, istarted = false;
                       int pos1 = -1, pos2 = -1;
                       StringBuilder embedurl = new StringBuilder();
                       while((line= reader.readLine())!=null)
                       {                    	                       	
                           // look for the mp3 name first, the text is only read after it was found
                           if (mp3name == "")
                           {
                               // The characters after the 11-character marker are copied one at a
                               // time up to the closing quote, and a value is kept only if it
                               // contains ".mp3" after its first character.
                               int pos = line.indexOf("embed url=\""); 
                               
                               while( pos >= 0)	                        	
                               {
                               	    int jj = pos + 11;                                
						   		    while (jj < line.length()) {
						   			    if("\"".equals(line.substring(jj, jj + 1))) {
						   				    line = line.substring(jj, line.length());                              	
	                                        pos  = -1;     
						   				    if (embedurl.indexOf(".mp3") > 0) {	                                                        	
						    	                mp3name = embedurl.toString();	                                                            
						    	                Log.d("EnglishListener","Find mp3 name: " + mp3name);                                     
	                                        }   	                                                      
						    	            embedurl = new StringBuilder(); 
						                    break;
						   			    } else {
						   				    embedurl.append(line.subSequence(jj, jj + 1));                                
						   			    }
						   			    jj++;
						   		    }
						   		    // An address whose closing quote is not on this line is dropped.
						   		    embedurl = new StringBuilder();
						   		    pos = -1;
                               }
                               // Lines read before the media name is found are never added to the
                               // article text.
                               continue;
                           }
                           // collect the article text inside the txt division
                         	pos1 = line.indexOf("<div id=\"txt\">");  
                         	pos2 = line.indexOf("</div>");                        	                        	
                         	// A division that opens and closes on one line is extracted whole and
                         	// ends the read. Otherwise the text starts on the line after the
                         	// opening tag.
                         	if(pos1 >= 0 && pos2>=0)
                         	{
                         		line = line.substring(pos1+14,pos2);
                         		// Line breaks become CRLF, and typographic apostrophes become
                         		// plain ones.
                         		line = line.replace("<br>", "\r\n");
                         		line = line.replace("’", "'");
                                pagetext.append(line+"\r\n");
                                break;
                         	}
                         	else if(pos1 >= 0)
                         	{
                         		istarted = true;
                         		continue;
                         	}
                         	else if((istarted == true)&&(pos2>=0))
                         		isfound = true;		                             

                         	// Lines between the opening line and the first line with "</div>" are
                         	// appended; that closing line is not appended.
                         	if((istarted == true)&&(isfound == false))
                         	{
                         		line = line.replace("<br>", "\r\n");
                         		line = line.replace("’", "'");
                        	    pagetext.append(line+"\r\n");
                         	}
	                          if((istarted == true)&&(isfound == true))
	                        	  break;
                        
                   }                       
                   conn.disconnect();
                  } catch (Exception e) {
                    e.printStackTrace();
                    errorcode = 1;
                    // A page that could not be read whole stores no text and no rows, so it is
                    // fetched again next time.
                    mp3name = "";
                    if(conn != null)
                    	conn.disconnect();
                  }	                         
                 
                  // Media names that would place the text file outside the media directory are
                  // discarded, so no file or row is written for them.
                  if (mp3name != "" && !isInMediaDir(MyEnglishLearnerActivity.xmlfile.getMediadir()+ mp3name+".txt"))
                  {
                      Log.d("EnglishListener","Ignore invalid file name: " + mp3name);
                      mp3name = "";
                  }
                  if (mp3name != "")
                  {
	                   if (pagetext != null)
	                   {		                   	
	               	       String absolutefilename = MyEnglishLearnerActivity.xmlfile.getMediadir()+ mp3name;
	               		   File textfile = new File(absolutefilename+".txt");	                
	           			   FileWriter writer;
						   try {
							   writer = new FileWriter(textfile);
							   writer.append(pagetext.toString());	
							   writer.flush();
							   writer.close();					
							   Log.d("EnglishListener"," Insert table with: " + allurls[i]);
							   // A voa_standard_table row is added only after its text file has
							   // been written, and it is marked isdownload 1.
							   myDB.execSQL("INSERT INTO voa_standard_table(id, filename, starttime, studytime, urladdress, htmladdress, totaltimes, isdownload) VALUES('0',?,?,'','',\"\","+"'"+ "0" +"','" + "1"+"')", new Object[]{allurls[i], filedate});
						   } catch (IOException e) {
							   e.printStackTrace(); 
						   }		                	               		
                   }
	               // The media row is added, with isdownload 0, even if writing the text file
	               // failed.
	               if(!isintable(mp3name))
		               myDB.execSQL("INSERT INTO voa_media_table(id, filename, starttime, studytime, urladdress, htmladdress, totaltimes, isdownload) VALUES('0',?,?,'','',\"\","+"'"+ "0" +"','" + "0"+"')", new Object[]{mp3name, filedate});
   			       mp3name = "";                      
   			      }
    		  }
    		}
    		myDB.close();
    		return 0;
        }
    	else
    		return 1;
    }

    public static boolean isOdd(int i) {
        // The lowest bit works for negative values too; -3 & 1 is 1, so -3 is odd.
        return (i & 1) != 0 ;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The walk starts at the target's parent, so
     * "media/a.mp3" passes, "media/../a.mp3" fails, and the media directory itself fails. An
     * IOException also gives false.
     */
    private static boolean isInMediaDir(String path) {
        try {
            File base = new File(MyEnglishLearnerActivity.xmlfile.getMediadir()).getCanonicalFile();
            for (File f = new File(path).getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base))
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    
    public void appendLog(String text)
    {       
       // Each line is appended to log.txt in the media directory, and the file is created if
       // missing. Failures are only printed, so logging never stops a download.
       File logFile = new File(MyEnglishLearnerActivity.xmlfile.getMediadir()+"log.txt");
       if (!logFile.exists())
       {
          try
          {
             logFile.createNewFile();
          } 
          catch (IOException e)
          {
             e.printStackTrace();
          }
       }
       try
       {
          //BufferedWriter for performance, true to set append to file flag
          BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
          buf.append(text);
          buf.newLine();
          buf.flush();
          buf.close();
       }
       catch (IOException e)
       {
          e.printStackTrace();
       }
    }
    
    /**
     * Opens its own connection on each call. The result is true only when exactly one row matches;
     * duplicate rows give false.
     */
    public boolean isintable(String filename)
    {
    	boolean ret=false;
   	    
	    SQLiteDatabase myDB = null;
	    myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);       
        if(true == isTableExists("voa_media_table",myDB))
	    {
		    Cursor cur = myDB.rawQuery("select filename from voa_media_table where filename = ?",new String[]{filename});
        	if(cur.getCount() ==1)
        	{        		
            	ret = true;
            }      	
        	cur.close();
	    } 
        myDB.close();
	    return ret;
    }
    
    /**
     * The table name is placed directly in the SQL text; every call in this class passes a fixed
     * name.
     */
    public static boolean isTableExists(String tableName, SQLiteDatabase mDatabase) 
    {  
         Cursor cursor = mDatabase.rawQuery(  
                 "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);  
         if (cursor != null) {  
             if (cursor.getCount() > 0) {  
                  cursor.close();  
                  return true;  
              }  
             cursor.close();  
         }  
         return false;  
    } 
    
    /**
     * Makes skip move the full requested distance whenever the stream has that many bytes.
     */
    static class FlushedInputStream extends FilterInputStream 
    {  
        public FlushedInputStream(InputStream inputStream) {  
                super(inputStream);  
        }  
  
        @Override  
        public long skip(long n) throws IOException {  
                long totalBytesSkipped = 0L;  
                while (totalBytesSkipped < n) {  
                        long bytesSkipped = in.skip(n - totalBytesSkipped);  
                        // When the underlying skip makes no progress, one byte is read to tell a
                        // slow stream from end of stream. The loop stops only at end of stream, so
                        // the returned count falls short of n only there.
                        if (bytesSkipped == 0L) {    
                            int byte1 = read();  
                            if (byte1 < 0) {  
                                    break;  // we reached EOF  
                            } else {  
                                    bytesSkipped = 1; // we read one byte  
                            }  
                     }  
                        totalBytesSkipped += bytesSkipped;  
                }  
                
                return totalBytesSkipped;  
        }  
    }
}
