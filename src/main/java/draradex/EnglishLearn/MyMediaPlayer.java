/*
 * Plays one downloaded audio file named by the launching intent's data path, resolved against the
 * configured media directory, and lets the user step through the other downloaded files that match
 * the current study selection. onCreate fixes the orientation, loads the matching file names from
 * the VOA_DB table into filenames, finds the index of the opened file, and starts a 10 ms timer
 * that posts ticks to myHandler to move the seek bar. The shared flag isChanging gates those
 * ticks: it is true while a file loads, while the user drags the seek bar, and on back or destroy.
 * playMusic either resumes after a pause or reloads and shows the transcript through getMediaText,
 * and its completion callback advances with getnextmp3 unless a stop is pending. onDestroy undoes
 * the wake lock or keyguard change, cancels the timer and releases the player.
 */
package draradex.EnglishLearn;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.youmi.android.AdView;
import net.youmi.android.appoffers.YoumiOffersManager;

/**
 * mMediaPlayer and skb_audio are static, so every instance shares them; each onCreate replaces the
 * player, and onDestroy releases it.
 */
@SuppressWarnings("deprecation")
public class MyMediaPlayer extends Activity {

	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private Button bplay = null;
	private Button bpause = null;
	private Button bstop = null;
	private Button bnext = null;
	private Button bprev = null;
	private TextView mtv = null;
	private TextView textview = null;
	private Button mButtonAdv1 = null;

	/**
	 * Created anew in each onCreate and released in onDestroy.
	 */
	public static MediaPlayer mMediaPlayer;
	public static SeekBar skb_audio = null;
	public static boolean isexit = false;
	private CheckBox mCheckbox = null;

	private Timer mTimer;
	private TimerTask mTimerTask;
	protected static final int GUIUPDATEIDENTIFIER = 0x00;
	private PowerManager.WakeLock wl = null;
	/**
	 * Duration in whole seconds as text; for example, 125400 ms gives "125".
	 */
	private String medialen;
	private TextView mtimedur = null;
	/**
	 * While true, timer ticks are dropped, so the handler neither reads the player nor moves the
	 * seek bar.
	 */
	private boolean isChanging = false;
	/**
	 * Chosen from the screen size in onCreate; getMediaText uses it to pick a 30 px or 26 px text
	 * size.
	 */
	private boolean ispad = false;
	/**
	 * Tells playMusic to resume rather than reload; the stop button clears it.
	 */
	private boolean ispause = false;
	/**
	 * Set by the stop button so that the next completion callback clears it instead of advancing
	 * to the next file.
	 */
	private boolean isstop = false;
	/**
	 * Ensures the hidden-text toast is shown only once per activity instance.
	 */
	private boolean isfirst = true;
	/**
	 * Stays 0 until play is first pressed; onProgressChanged writes the progress text only once it
	 * is 1.
	 */
	private int init = 0;
	/**
	 * Index of path within filenames; getnextmp3 and getprevmp3 move it with wrap-around.
	 */
	private int pos = 0;
	/**
	 * Length of filenames; it stays 0 when the query matches no rows.
	 */
	private int total = 0;
	private String path;
	private PowerManager pm;
	private String[] filenames;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onCreate(Bundle icicle) {
		// Fullscreen and no-title are applied before setContentView, because window features
		// cannot be requested after the content is set.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int height = 0;
		int width = 0;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;

		// Only a screen with both sides at most 900 px is treated as a phone and locked to
		// landscape. For example, 800x480 locks landscape, while 1280x800 has a side over 900, so
		// it sets ispad and locks portrait.
		if (width <= 900 && height <= 900) {
			ispad = false;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		else {
			ispad = true;
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The testing flag forces portrait whatever the screen size.
		if (MyEnglishLearnerActivity.istesting) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(icicle);
		setContentView(R.layout.mediaplayer_1);

		LinearLayout adViewLayout_1 = (LinearLayout) findViewById(R.id.adViewLayout1);

		adViewLayout_1.addView(new AdView(this),
				new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));

		mtv = (TextView) findViewById(R.id.title);
		textview = (TextView) findViewById(R.id.textview);

		bplay = (Button) findViewById(R.id.play);
		bpause = (Button) findViewById(R.id.pause);
		bstop = (Button) findViewById(R.id.stop);
		bnext = (Button) findViewById(R.id.next);
		bprev = (Button) findViewById(R.id.prev);
		mButtonAdv1 = (Button) findViewById(R.id.btnadv1);
		this.registerForContextMenu(mButtonAdv1);
		mtimedur = (TextView) findViewById(R.id.timedur);
		mCheckbox = (CheckBox) findViewById(R.id.checkBox5);

		bplay.getBackground().setAlpha(160);
		bpause.getBackground().setAlpha(160);
		bstop.getBackground().setAlpha(160);
		bnext.getBackground().setAlpha(160);
		bprev.getBackground().setAlpha(160);
		bnext.setVisibility(View.INVISIBLE);
		bprev.setVisibility(View.INVISIBLE);
		bstop.setVisibility(View.INVISIBLE);
		mButtonAdv1.getBackground().setAlpha(160);

		skb_audio = (SeekBar) findViewById(R.id.SeekBar01);
		skb_audio.setOnSeekBarChangeListener(new SeekBarChangeEvent());

		Intent intent = getIntent();
		Uri u = intent.getData();
		// The URI path serves as the key compared with the filename column, and as the suffix
		// joined to the media directory.
		path = u.getPath();
		mMediaPlayer = new MediaPlayer();

		// Blocks timer ticks until playMusic has finished loading.
		isChanging = true;
		mtv.setText("文件： " + path);

		// A light value of 1 holds a dim wake lock until onDestroy. Any other value disables the
		// keyguard until onDestroy instead. A value of 0 also hides the text in getMediaText.
		if (MyEnglishLearnerActivity.xmlfile.getLight().intValue() == 1) {
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock");
			wl.acquire();
		} else {
			mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock("");
			mKeyguardLock.disableKeyguard();
		}

		textview.setOnTouchListener(new ZoomListenter());
		int i = 0;
		Context mcontext = getApplicationContext();
		SQLiteDatabase myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);
		Cursor cur = null;
		// The three category prefixes filter on urladdress, an exact "ALL" takes every downloaded
		// row, and any other value is matched as a substring of starttime through a bound
		// parameter.
		if (MyEnglishLearnerActivity.selectstudydate.startsWith("ALL-SpecialEnglish")) {
			cur = myDB.rawQuery("select filename from voa_media_table where isdownload=1 and  urladdress like '%special-english%' ", null);
		} else if (MyEnglishLearnerActivity.selectstudydate.startsWith("ALL-StandardEnglish")) {
			cur = myDB.rawQuery("select filename from voa_media_table where isdownload=1 and (urladdress like '%voa/news%'  or urladdress  like '%ourworld%' or urladdress  like '%newsnow%' or urladdress like '%npr%')", null);
		} else if (MyEnglishLearnerActivity.selectstudydate.startsWith("ALL-BBCEnglish")) {
			cur = myDB.rawQuery("select filename from voa_media_table where isdownload=1 and urladdress like '%bbc%'", null);
		} else if (MyEnglishLearnerActivity.selectstudydate.equals("ALL")) {
			cur = myDB.rawQuery("select filename from voa_media_table where isdownload = 1", null);
		} else {
			cur = myDB.rawQuery("select filename from voa_media_table where isdownload = 1 and starttime like ?",
					new String[] { "%" + MyEnglishLearnerActivity.selectstudydate + "%" });
		}
		// This fills filenames in cursor order and sets pos to the index of the opened file. If
		// the file is not listed, pos stays 0, so next and prev start from the first entry.
		if (cur.getCount() >= 1) {
			total = cur.getCount();
			filenames = new String[total];
			cur.moveToFirst();
			// The loop ends at total entries or when the cursor runs out, whichever comes first.
			for (;;) {
				filenames[i++] = cur.getString(0);
				if (path.equals(cur.getString(0))) {
					pos = i - 1;
				}
				if (i >= total) {
					break;
				}
				if (cur.moveToNext() == false) {
					break;
				}
			}
		}
		cur.close();
		myDB.close();
		// no downloaded file matches the selection: leave the player unset
		if (total < 1) {
			return;
		}
		// A missing media file causes its row, keyed by path, to be deleted; the method then
		// returns before the timer and button listeners are attached, so the controls do nothing.
		String fullpath = MyEnglishLearnerActivity.xmlfile.getMediadir() + path;
		File file = new File(fullpath);
		try {
			if (!file.exists()) {
				Toast.makeText(MyMediaPlayer.this, path + "不存在，将删除该记录!",
						Toast.LENGTH_SHORT).show();
				try {
					myDB = mcontext.openOrCreateDatabase("VOA_DB", Context.MODE_PRIVATE, null);
					myDB.delete("voa_media_table", "filename=?", new String[] { path });
				} catch (Exception e) {
					e.printStackTrace();
				}
				myDB.close();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mTimer = new Timer();
		// The timer runs on its own thread, so it only posts a message; myHandler touches the seek
		// bar on the thread that created it.
		mTimerTask = new TimerTask() {
			@Override
			public void run() {

				if (isChanging == true) {
					return;
				}
				Message message = new Message();
				message.what = GUIUPDATEIDENTIFIER;
				myHandler.sendMessage(message);
			}

		};
		mTimer.schedule(mTimerTask, 0, 10);

		mtv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				getMediaText(1);
			}
		});
		mButtonAdv1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				v.showContextMenu();
			}
		});

		// The first press sets init so that the progress text starts updating; isChanging holds
		// the ticks until playMusic finishes loading.
		bplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (init == 0) {
					init = 1;
				}
				isChanging = true;

				playMusic(path);

			}
		});

		bprev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				getprevmp3();
			}

		});

		bnext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				getnextmp3();

			}

		});

		// Pauses only while playing, and sets ispause so that the next play press resumes from the
		// same position.
		bpause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mMediaPlayer.isPlaying()) {
					ispause = true;
					mMediaPlayer.pause();
				}

			}

		});

		// isstop is set even when nothing is playing; the player is reset only when it is playing
		// or paused.
		bstop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isstop = true;
				if (mMediaPlayer.isPlaying() || ispause) {
					ispause = false;
					mMediaPlayer.reset();
				}
			}

		});

	}

	/**
	 * Item ids 0 to 3 are the ones onContextItemSelected maps to prev, next, stop and the offers
	 * screen.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("操作");
		menu.add(0, 0, 0, "前一篇");
		menu.add(0, 1, 1, "后一篇");
		menu.add(0, 2, 2, "停止");
		menu.add(0, 3, 3, "更多应用");
	}

	/**
	 * Dispatching through performClick reuses the listeners of the prev, next and stop buttons,
	 * which onCreate made invisible.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			bprev.performClick();
			break;
		case 1:
			bnext.performClick();
			break;
		case 2:
			bstop.performClick();
			break;
		case 3:
			YoumiOffersManager.init(this, "YOUR_YOUMI_APP_ID",
					"YOUR_YOUMI_APP_SECRET");
			YoumiOffersManager.showOffers(this, 1);
		default:
			break;
		}
		return true;
	}

	/**
	 * Requires a non-empty path. A paused player resumes without reloading, and any other state
	 * resets the player, loads fullpath synchronously and starts it.
	 */
	private void playMusic(String path) {
		if (path == null || path.equals("")) {
			Toast.makeText(MyMediaPlayer.this, "当前文件不支持自动播放!",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String fullpath = MyEnglishLearnerActivity.xmlfile.getMediadir() + path;
		if (ispause) {
			isChanging = false;
			mMediaPlayer.start();
			ispause = false;
		} else {
			try {
				// A stop before this load has no completion left to consume.
				isstop = false;
				getMediaText(0);
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(fullpath); // 设置要播放的文件
				mMediaPlayer.prepare(); // 进行缓冲
				mMediaPlayer.start(); // 开始播放
				isChanging = false;
				// The seek bar maximum is the duration in ms, so progress values are positions
				// that seekTo and getCurrentPosition share.
				skb_audio.setMax(mMediaPlayer.getDuration());
				medialen = Integer.toString(mMediaPlayer.getDuration() / 1000);
				mtimedur.setText("总长(s): " + medialen);
				// The listener is set again on every load, and each completion either consumes a
				// pending stop or moves to the next file.
				mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer arg0) {
						if (isstop) {
							isstop = false;
						} else {
							getnextmp3();
						}
					}
				});

			} catch (IOException ignored) {

			}
		}

	}

	/**
	 * A checked checkbox leaves path and pos unchanged, so the same file replays. Otherwise pos
	 * wraps; for example, with total 3, pos 2 goes to 0.
	 */
	public void getnextmp3() {

		if (!mCheckbox.isChecked()) {
			if (pos == total - 1) {
				path = filenames[0];
				pos = 0;
			} else {
				path = filenames[pos + 1];
				pos++;
			}

			mtv.setText("文件： " + path);
		}
		playMusic(path);
	}

	/**
	 * Ignores the checkbox and wraps backwards; for example, pos 0 with total 3 goes to 2.
	 */
	public void getprevmp3() {
		if (pos == 0) {
			path = filenames[total - 1];
			pos = total - 1;
		} else {
			path = filenames[pos - 1];
			pos--;
		}

		mtv.setText("文件： " + path);
		playMusic(path);
	}

	/**
	 * The menu key acts as the next button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			bnext.performClick();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (wl != null) {
			wl.release();
			wl = null;
		}
		// Otherwise onCreate turned the keyguard off, so it is turned back on.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
		// The ticks stop before the player they read is released.
		isChanging = true;
		if (mTimer != null) {
			mTimer.cancel();
		}
		myHandler.removeMessages(GUIUPDATEIDENTIFIER);
		mMediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Pauses and blocks ticks before finish, which leads on to onDestroy.
	 */
	@Override
	public void onBackPressed() {
		isChanging = true;
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
		finish();
	}

	/**
	 * force 1 comes from a title click and shows the text even when the light setting is 0. The
	 * transcript is read from the media path plus ".txt", with "\n\r" after each line; a missing
	 * file leaves the view empty.
	 */
	public void getMediaText(int force) {

		if (MyEnglishLearnerActivity.xmlfile.getLight().intValue() == 0 && force == 0) {
			if (isfirst) {
				Toast.makeText(MyMediaPlayer.this,
						"不显示文本，可在配置管理中重设或点击‘文件’临时显示!", Toast.LENGTH_LONG)
						.show();
				isfirst = false;
			}
			textview.setText("");
		} else {
			String textfiletemp = MyEnglishLearnerActivity.xmlfile.getMediadir() + path + ".txt";
			StringBuilder text = new StringBuilder();
			File file = new File(textfiletemp);
			if (ispad) {
				textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
			} else {
				textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
			}

			textview.setLineSpacing(10f, 1f);
			try {
				if (file.exists()) {

					try {
						BufferedReader br = new BufferedReader(new FileReader(
								file));
						String line;

						while ((line = br.readLine()) != null) {
							text.append(line).append("\n\r");
						}
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The character count plus one is at least the number of lines, so the line
					// limit never cuts the text.
					textview.setMaxLines(text.length() + 1);
					textview.setText(text);
					textview.refreshDrawableState();
				} else {
					text.append("");
					textview.setText(text);
					textview.refreshDrawableState();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copying the player position into the seek bar also fires onProgressChanged, which refreshes
	 * the time label.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case GUIUPDATEIDENTIFIER:
				MyMediaPlayer.skb_audio.setProgress(mMediaPlayer.getCurrentPosition());
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Dragging blocks ticks so the handler does not move the thumb under the finger; release seeks
	 * the player to the chosen ms.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// For example, progress 65000 with medialen "125" shows 65/125.
			if (init == 1) {
				mtimedur
						.setText("播放进度: "
								+ Integer.toString(skb_audio.getProgress() / 1000)
								+ "/" + medialen);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			isChanging = true;
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			mMediaPlayer.seekTo(seekBar.getProgress());
			isChanging = false;
		}
	}
}
