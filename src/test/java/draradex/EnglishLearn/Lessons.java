package draradex.EnglishLearn;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: lessons in a site folder, the app's database, what a screen shows, and waiting for its tasks. */
class Lessons {
	static final long DAY = 24L * 3600 * 1000;

	/** Writes FOLDER/NAME.mp3 (size random bytes, dated daysAgo) and, if text is given, NAME.txt. */
	static byte[] lesson(File root, String folder, String name, int daysAgo, String text, int size)
			throws Exception {
		File dir = new File(root, folder);
		dir.mkdirs();
		byte[] audio = new byte[size];
		new Random(name.hashCode()).nextBytes(audio);
		File mp3 = new File(dir, name);
		Files.write(mp3.toPath(), audio);
		mp3.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
		if (text != null)
			Files.write(new File(dir, name.replace(".mp3", ".txt")).toPath(),
					text.getBytes(StandardCharsets.UTF_8));
		return audio;
	}

	static SQLiteDatabase db() {
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("VOA_DB", 0, null);
	}

	static void exec(String sql, Object... args) {
		SQLiteDatabase db = db();
		db.execSQL(sql, args);
		db.close();
	}

	/** The first column of each row of the query, as strings. */
	static List<String> query(String sql, String... args) {
		SQLiteDatabase db = db();
		Cursor cur = db.rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (cur.moveToNext())
			rows.add(cur.getString(0));
		cur.close();
		db.close();
		return rows;
	}

	static File media(String name) {
		return new File(MyEnglishLearnerActivity.xmlfile.getMediadir() + name);
	}

	/** Checks that each of the views is on the activity's screen with a size. */
	static void assertShown(Activity a, int... ids) {
		for (int id : ids)
			assertTrue(a.getResources().getResourceEntryName(id),
					a.findViewById(id).getGlobalVisibleRect(new Rect()));
	}

	/** Runs the main looper until done holds, while the app's background task goes on. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}
}
