/*
 * Robolectric tests of the settings screen, opened the way a user reaches it, through the main
 * activity's config menu item. Each test drives the screen's views, then checks what landed in
 * VOA_DB, in the media folder, or in the latest toast or dialog. The days field is tried with
 * values outside and inside the accepted range, the log button with and without a log.txt, and the
 * clear button on rows and files of different ages.
 */
package draradex.EnglishLearn;

import static draradex.EnglishLearn.Lessons.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private Config config;

	@Before
	public void openFromTheMenu() {
		MyEnglishLearnerActivity main = Robolectric.buildActivity(MyEnglishLearnerActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.configMenu);
		config = Robolectric.buildActivity(Config.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Tests write log.txt and audio straight into the media folder, so it is created first.
		new File(MyEnglishLearnerActivity.xmlfile.getMediadir()).mkdirs();
	}

	/**
	 * Types a days value and presses save, as a user would.
	 */
	private void save(String days) {
		((TextView) config.findViewById(R.id.EditTextClearDays)).setText(days);
		config.findViewById(R.id.SaveConfig).performClick();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savesOnlyOneToTwentyDays() {
		assertShown(config, R.id.adViewLayout2, R.id.EditTextClearDays, R.id.checkBox2, R.id.checkBox3, R.id.SaveConfig,
				R.id.ButtonConfig, R.id.ButtonClearFile);
		assertEquals("7", ((TextView) config.findViewById(R.id.EditTextClearDays)).getText().toString());
		CheckBox light = config.findViewById(R.id.checkBox2), start = config.findViewById(R.id.checkBox3);
		assertTrue(light.isChecked() && !start.isChecked());
		light.setChecked(false);
		start.setChecked(true);
		// 0 and 21 lie just outside 1..20 and the empty string is no number; each must toast the
		// range message and leave the default row 7:1:0 untouched, even though both checkboxes
		// were already flipped.
		for (String refused : new String[] { "0", "21", "" }) {
			save(refused);
			assertEquals("有效数据为1-20，请修改!", ShadowToast.getTextOfLatestToast());
			assertEquals(Arrays.asList("7:1:0"), query("select days || ':' || light || ':' || start from voa_config_table"));
		}
		// Only now is a row written: 12 days, light off (0), start on (1); reading it back through
		// a fresh AccessXMLFile shows the values persist outside the screen.
		save("12");
		assertEquals(Arrays.asList("12:0:1"), query("select days || ':' || light || ':' || start from voa_config_table"));
		AccessXMLFile read = new AccessXMLFile(RuntimeEnvironment.getApplication());
		read.ReadConfigFromDB();
		assertEquals("12 0 1", read.getDays() + " " + read.getLight() + " " + read.getStart());
	}

	@Test
	public void showsTheDownloadLog() throws Exception {
		config.findViewById(R.id.ButtonConfig).performClick();
		TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.TextView05);
		// No log.txt exists yet, so the dialog shows the empty-log message.
		assertEquals("当前没有下载日志或已清除！", shown.getText().toString());
		Files.write(media("log.txt").toPath(), "one\ntwo\n".getBytes());
		config.findViewById(R.id.ButtonConfig).performClick();
		shown = ShadowDialog.getLatestDialog().findViewById(R.id.TextView05);
		// Each line of log.txt comes back ended with \r\n, so "one\ntwo\n" is shown as
		// "one\r\ntwo\r\n".
		assertEquals("one\r\ntwo\r\n", shown.getText().toString());
	}

	@Test
	public void clearsOldFilesRowsAndTheLog() throws Exception {
		// With only a log and no voa_media_table, the clear button still deletes log.txt.
		Files.write(media("log.txt").toPath(), new byte[1]);
		config.findViewById(R.id.ButtonClearFile).performClick();
		assertFalse(media("log.txt").exists());
		exec("CREATE TABLE voa_media_table (filename VARCHAR, starttime VARCHAR)");
		// Rows dated 8 and 7 days back: with days at 7 the 8-day row is removed and the 7-day row
		// kept, so the boundary day itself survives.
		exec("insert into voa_media_table values ('old.mp3', ?), ('new.mp3', ?)",
				(Object[]) new String[] { Config.getBeforeFullDate1(new Date(), 8), Config.getBeforeFullDate1(new Date(), 7) });
		for (String name : new String[] { "old.mp3", "old.mp3.txt", "new.mp3", "log.txt" })
			Files.write(media(name).toPath(), new byte[1]);
		((TextView) config.findViewById(R.id.EditTextClearDays)).setText("");
		config.findViewById(R.id.ButtonClearFile).performClick();
		assertEquals("有效数据为1-20，请修改!", ShadowToast.getTextOfLatestToast());
		assertTrue(media("old.mp3").exists() && media("log.txt").exists());
		((TextView) config.findViewById(R.id.EditTextClearDays)).setText("7");
		// A valid 7 removes the old row, its audio, its .txt text and the log, while new.mp3
		// stays.
		config.findViewById(R.id.ButtonClearFile).performClick();
		assertEquals(Arrays.asList("new.mp3"), query("select filename from voa_media_table"));
		assertFalse(media("old.mp3").exists() || media("old.mp3.txt").exists() || media("log.txt").exists());
		assertTrue(media("new.mp3").exists());
	}
}
