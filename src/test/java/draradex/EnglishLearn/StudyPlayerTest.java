/*
 * Robolectric tests of studying downloaded lessons: the main screen's spinner, the
 * ListFruitActivity list it opens, and the MyMediaPlayer screen with its text, playback, keys and
 * gestures. The setup writes five rows to voa_media_table dated one and two days back, e.mp3 not
 * downloaded, with one-byte files that ShadowMediaPlayer treats as 3000 ms audio; only b.mp3 gets
 * a text. play sets the static selectstudydate first, as the spinner would, then builds the player
 * for one file, keeping its controller for teardown.
 */
package draradex.EnglishLearn;

import static draradex.EnglishLearn.Lessons.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StudyPlayerTest {
	/**
	 * Dates one and two days back in the app's own format, used as starttime.
	 */
	private final String d1 = Config.getBeforeFullDate1(new Date(), 1), d2 = Config.getBeforeFullDate1(new Date(), 2);
	private MyEnglishLearnerActivity main;

	@Before
	public void downloadedLessons() throws Exception {
		main = Robolectric.buildActivity(MyEnglishLearnerActivity.class).setup().get();
		new File(MyEnglishLearnerActivity.xmlfile.getMediadir()).mkdirs();
		exec("CREATE TABLE voa_media_table (filename VARCHAR, starttime VARCHAR, urladdress VARCHAR, isdownload INT(3))");
		// The urladdress paths put a under special-english, b, c and e under bbc/news, and d under
		// newsnow.
		String[][] rows = { { "a.mp3", d1, "voa/special-english/a.mp3", "1" }, { "b.mp3", d1, "bbc/news/b.mp3", "1" },
				{ "c.mp3", d1, "bbc/news/c.mp3", "1" }, { "d.mp3", d2, "voa/newsnow/d.mp3", "1" }, { "e.mp3", d2, "bbc/news/e.mp3", "0" } };
		for (String[] row : rows) {
			exec("insert into voa_media_table values (?, ?, ?, ?)", row);
			Files.write(media(row[0]).toPath(), new byte[1]);
			// Registering a 3000 ms duration lets the shadow player prepare and play these
			// one-byte files.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media(row[0]).getPath()), new MediaInfo(3000, 0));
		}
		Files.write(media("b.mp3.txt").toPath(), "Text of b.".getBytes());
	}

	private ActivityController<MyMediaPlayer> player;

	private MyMediaPlayer play(String date, String file) {
		MyEnglishLearnerActivity.selectstudydate = date;
		player = Robolectric.buildActivity(MyMediaPlayer.class, new Intent().setData(android.net.Uri.parse(file))).setup();
		return player.get();
	}

	private static String title(MyMediaPlayer p) {
		return ((TextView) p.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void studyListOpensTheChosenEntryAndItsFiles() {
		// Called again because setup ran before the rows were inserted.
		main.onStart();
		Spinner spinner = main.findViewById(R.id.spinner1);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++)
			entries.add(spinner.getItemAtPosition(i).toString());
		assertEquals(Arrays.asList("ALL", "ALL-SpecialEnglish", "ALL-StandardEnglish", "ALL-BBCEnglish"), entries.subList(0, 4));
		// Then the two dates of the rows, in an order the test sorts away.
		assertEquals(Arrays.asList(d2, d1), entries.subList(4, 6).stream().sorted().toList());
		// Position 3 is ALL-BBCEnglish; idling the looper delivers the selection to the listener.
		spinner.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ALL-BBCEnglish", MyEnglishLearnerActivity.selectstudydate);
		main.findViewById(R.id.btnSubmit).performClick();
		Intent chosen = shadowOf(main).getNextStartedActivity();
		assertEquals("ALL-BBCEnglish", chosen.getData().toString());
		ListFruitActivity list = Robolectric.buildActivity(ListFruitActivity.class, chosen).setup().get();
		ListView rows = list.getListView();
		// Only b and c: e.mp3 is under bbc/news too but has isdownload 0.
		assertEquals(2, rows.getCount());
		assertEquals("b.mp3", rows.getItemAtPosition(0));
		assertEquals("c.mp3", rows.getItemAtPosition(1));
		// Clicking row 1 starts MyMediaPlayer with c.mp3 as its data.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		Intent player = shadowOf(list).getNextStartedActivity();
		assertEquals(MyMediaPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("c.mp3", player.getData().toString());
		// With the table dropped, the list opens empty rather than failing.
		exec("DROP TABLE voa_media_table");
		assertEquals(0, Robolectric.buildActivity(ListFruitActivity.class, chosen).setup().get().getListView().getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void playsPausesResumesAndMovesOn() {
		MyMediaPlayer p = play(d1, "b.mp3");
		assertShown(p, R.id.adViewLayout1, R.id.title, R.id.play, R.id.pause, R.id.btnadv1, R.id.checkBox5, R.id.timedur,
				R.id.SeekBar01, R.id.textview);
		// A wake lock is held while the player screen is up with the default light of 1.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		p.findViewById(R.id.play).performClick();
		assertTrue(MyMediaPlayer.mMediaPlayer.isPlaying());
		// The length shows in whole seconds: 3000 ms gives 3.
		assertEquals("总长(s): 3", ((TextView) p.findViewById(R.id.timedur)).getText().toString());
		// b.mp3.txt is shown with "\n\r" appended.
		assertEquals("Text of b.\n\r", ((TextView) p.findViewById(R.id.textview)).getText().toString());
		// After 1000 ms a pause must hold a position of at least 1000, and play resumes from
		// exactly there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		p.findViewById(R.id.pause).performClick();
		int at = MyMediaPlayer.mMediaPlayer.getCurrentPosition();
		assertTrue(at >= 1000 && !MyMediaPlayer.mMediaPlayer.isPlaying());
		p.findViewById(R.id.play).performClick();
		assertTrue(MyMediaPlayer.mMediaPlayer.isPlaying());
		assertEquals(at, MyMediaPlayer.mMediaPlayer.getCurrentPosition());
		// 2500 ms more passes the 3000 ms end, and playback moves on to c.mp3, the d1 file after
		// b.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("文件： c.mp3", title(p));
		assertTrue(MyMediaPlayer.mMediaPlayer.isPlaying());
		((CheckBox) p.findViewById(R.id.checkBox5)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("文件： c.mp3", title(p));
		assertTrue(MyMediaPlayer.mMediaPlayer.isPlaying());
		((CheckBox) p.findViewById(R.id.checkBox5)).setChecked(false);
		// The menu key moves to a.mp3; context item 0 moves back to c.mp3.
		p.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("文件： a.mp3", title(p));
		p.onContextItemSelected(new RoboMenuItem(0));
		assertEquals("文件： c.mp3", title(p));
		// Back finishes and stops playback; destroying the activity then takes the player to the
		// END state.
		p.onBackPressed();
		assertTrue(p.isFinishing() && !MyMediaPlayer.mMediaPlayer.isPlaying());
		player.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(MyMediaPlayer.mMediaPlayer).getState());
	}

	@Test
	public void lightOffHidesTheTextUntilTheTitleIsTapped() {
		// light 0 on the shared settings object hides the text and toasts; tapping the title shows
		// it, and the keyguard is off while the screen is up and on again after destroy.
		MyEnglishLearnerActivity.xmlfile.setLight(0);
		MyMediaPlayer p = play("ALL-BBCEnglish", "b.mp3");
		TextView text = p.findViewById(R.id.textview);
		p.findViewById(R.id.play).performClick();
		assertEquals("", text.getText().toString());
		assertEquals("不显示文本，可在配置管理中重设或点击‘文件’临时显示!", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.title).performClick();
		assertEquals("Text of b.\n\r", text.getText().toString());
		KeyguardManager keyguard = p.getSystemService(KeyguardManager.class);
		assertFalse(shadowOf(keyguard.newKeyguardLock("")).isEnabled());
		p.onBackPressed();
		player.pause().stop().destroy();
		assertTrue(shadowOf(keyguard.newKeyguardLock("")).isEnabled());
	}

	@Test
	public void missingFileHasItsRowDeleted() {
		// The row stays but its file is gone, so opening it toasts and deletes the row.
		media("d.mp3").delete();
		play("ALL", "d.mp3");
		assertEquals("d.mp3不存在，将删除该记录!", ShadowToast.getTextOfLatestToast());
		assertTrue(query("select filename from voa_media_table where filename='d.mp3'").isEmpty());
	}

	@Test
	public void spreadingTwoFingersEnlargesTheText() {
		TextView text = play(d1, "b.mp3").findViewById(R.id.textview);
		float before = text.getTextSize();
		// Pointer 0 stays at x=0 while pointer 1 goes down at x=100 then moves to x=200, so the
		// spread grows from 100 to 200 and the text size doubles with it.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// (1 << 8) sets pointer index 1 in the action's index bits, marking the second finger as
		// the one going down.
		for (int[] step : new int[][] { { MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100 }, { MotionEvent.ACTION_MOVE, 200 } }) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[1].x = step[1];
			text.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		assertEquals(before * 2, text.getTextSize(), 0.01);
	}
}
