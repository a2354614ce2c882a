/*
 * Robolectric tests of the main screen as a user meets it: the views and banner shown at launch,
 * the default settings row written on first launch, the sentence panel fed from
 * everydayenglish.txt, the three-item menu, and the exit dialog that removes lessons older than
 * the kept days before finishing the activity.
 */
package draradex.EnglishLearn;

import static draradex.EnglishLearn.Lessons.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MyEnglishLearnerActivity start() {
		return Robolectric.buildActivity(MyEnglishLearnerActivity.class).setup().get();
	}

	/**
	 * NATIVE graphics mode gives views real sizes, so assertShown can check each one is on screen.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startsWithDefaultsBannerAndNothingToStudy() {
		MyEnglishLearnerActivity a = start();
		assertShown(a, R.id.adLayout, R.id.Button01, R.id.Button02, R.id.Button04, R.id.btnadv, R.id.checkBox1,
				R.id.progressBar1, R.id.textView1, R.id.EditText1, R.id.spinner1, R.id.btnSubmit, R.id.editText1, R.id.editText0);
		// The first child of adLayout must be the ad library's banner view.
		assertTrue(((LinearLayout) a.findViewById(R.id.adLayout)).getChildAt(0) instanceof net.youmi.android.AdView);
		// Just launching writes the defaults 7 days, light 1, start 0 as the single settings row.
		assertEquals(Arrays.asList("7:1:0"), query("select days || ':' || light || ':' || start from voa_config_table"));
		// With nothing downloaded, the submit button toasts instead of opening a study list.
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请先下载!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchingTheSentenceShowsAPairFromTheFile() throws Exception {
		// Read from the source tree, relative to the directory the tests run in.
		List<String> lines = Files.readAllLines(new File("src/main/assets/everydayenglish.txt").toPath(),
				StandardCharsets.UTF_8);
		MyEnglishLearnerActivity a = start();
		TextView sentence = a.findViewById(R.id.editText1);
		boolean shown = false;
		for (int touch = 0; touch < 5; touch++) {
			String text = sentence.getText().toString();
			// A pass may show empty text, but at least one of the five must show a pair: a line
			// starting with ★ from the file and the line after it, split by \r\n.
			if (!text.isEmpty()) {
				String[] pair = text.split("\r\n");
				int at = lines.indexOf(pair[0]);
				assertTrue(pair[0].startsWith("★") && at >= 0);
				assertEquals(lines.get(at + 1), pair[1]);
				shown = true;
			}
			// Each touch at (1, 1) should swap in another pair before the next pass.
			sentence.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
		assertTrue(shown);
	}

	@Test
	public void menuOpensSettingsHelpAndOffers() throws Exception {
		MyEnglishLearnerActivity a = start();
		a.findViewById(R.id.btnadv).performClick();
		// A condition that is already true just idles the main looper once so the menu can open.
		waitFor(() -> true);
		// The window's options panel is reached by reflection to read whether it is open and how
		// many items its menu holds.
		Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		assertTrue(ReflectionHelpers.<Boolean>getField(panel, "isOpen"));
		assertEquals(3, ReflectionHelpers.<Menu>getField(panel, "menu").size());
		// The config item starts Config, help opens a dialog with a titled text holding a link,
		// and the app item only toasts.
		shadowOf(a).clickMenuItem(R.id.configMenu);
		assertEquals(Config.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.helpMenu);
		Dialog help = ShadowDialog.getLatestDialog();
		assertEquals("使用说明 V1.0", shadowOf(help).getTitle().toString());
		assertEquals("http://devblog.example/u/1000000000",
				((TextView) help.findViewById(R.id.TextView05)).getUrls()[0].getURL());
		shadowOf(a).clickMenuItem(R.id.appMenu);
		assertEquals("暂无更多应用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitAsksThenClearsOldFilesAndCloses() throws Exception {
		// A fresh activity with no media table still finishes once exit is confirmed.
		MyEnglishLearnerActivity fresh = start();
		fresh.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertTrue(fresh.isFinishing());
		MyEnglishLearnerActivity a = start();
		new File(MyEnglishLearnerActivity.xmlfile.getMediadir()).mkdirs();
		// Rows dated 8 and 1 days back, each with audio and a .txt, so only one is older than the
		// default 7 days.
		String old = Config.getBeforeFullDate1(new Date(), 8), recent = Config.getBeforeFullDate1(new Date(), 1);
		exec("CREATE TABLE voa_media_table (filename VARCHAR, starttime VARCHAR, isdownload INT(3))");
		for (String[] row : new String[][] { { "old.mp3", old }, { "new.mp3", recent } }) {
			exec("insert into voa_media_table values (?, ?, 1)", row);
			Files.write(media(row[0]).toPath(), new byte[1]);
			Files.write(media(row[0] + ".txt").toPath(), new byte[1]);
		}
		a.onBackPressed();
		// The negative button cancels: the activity keeps running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		// Confirming finishes the activity and removes the old row with both its files, while
		// new.mp3 stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertTrue(a.isFinishing());
		assertEquals(Arrays.asList("new.mp3"), query("select filename from voa_media_table"));
		assertFalse(media("old.mp3").exists() || media("old.mp3.txt").exists());
		assertTrue(media("new.mp3").exists());
	}
}
