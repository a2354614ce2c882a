/*
 * Robolectric tests of updating the lesson list and downloading audio and texts, against a
 * ListeningSite started on port 80 over a temporary folder. Lessons places dated .mp3 files, and
 * optional texts, in that folder; the main activity's buttons then start the app's background
 * work, and waitFor pumps the main looper until the download button is enabled again. Results are
 * read back from VOA_DB tables and the media folder. Two tests call DownloadFile.UpdateAllStandard
 * directly, one of them against a raw socket server that can cut a chunked answer short.
 */
package draradex.EnglishLearn;

import static draradex.EnglishLearn.Lessons.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import listeningsite.ListeningSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ListeningSite site;
	private File root;

	@Before
	public void startSite() throws Exception {
		root = tmp.getRoot();
		site = new ListeningSite(root);
		// Port 80 is HTTP's default, which the app's portless lesson addresses use.
		site.start(80);
	}

	@After
	public void stopSite() {
		site.stop();
	}

	private MyEnglishLearnerActivity start() {
		return Robolectric.buildActivity(MyEnglishLearnerActivity.class).setup().get();
	}

	/**
	 * The download button being enabled again is taken as the sign that the click's work is done.
	 */
	private static void clickAndWait(MyEnglishLearnerActivity a, int button) throws Exception {
		a.findViewById(button).performClick();
		waitFor(() -> MyEnglishLearnerActivity.mButtonDownload.isEnabled());
	}

	@Test
	public void updateThenDownloadNewest() throws Exception {
		// Lessons dated 1, 2 and 3 days back, b.mp3 without a text, plus one 30 days old that the
		// update leaves out.
		lesson(root, "voa/newsnow/", "a.mp3", 1, "Text of a.", 3000);
		byte[] b = lesson(root, "voa/newsnow/", "b.mp3", 2, null, 5000);
		lesson(root, "voa/newsnow/", "c.mp3", 3, "Text of c.", 4000);
		lesson(root, "voa/newsnow/", "old.mp3", 30, "Old.", 100);
		MyEnglishLearnerActivity a = start();
		clickAndWait(a, R.id.Button01);
		// The first click only lists lessons: each gets a row, with id 1 for b.mp3, the one
		// lacking a text, and 0 for the others; texts are already fetched, as a.mp3.txt shows.
		assertEquals(Arrays.asList("a.mp3:0", "b.mp3:1", "c.mp3:0"),
				query("select filename || ':' || id from voa_media_table order by filename"));
		assertEquals("Text of a.", new String(Files.readAllBytes(media("a.mp3.txt").toPath()), "UTF-8"));
		((EditText) a.findViewById(R.id.EditText1)).setText("");
		clickAndWait(a, R.id.Button01);
		assertEquals("请设置每次更新下载时的文件数!", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.EditText1)).setText("2");
		clickAndWait(a, R.id.Button01);
		// Six spinner entries, the four ALL categories plus the two dates of the downloaded
		// lessons, mean the study list has been refreshed.
		waitFor(() -> ((Spinner) a.findViewById(R.id.spinner1)).getCount() == 6);
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), query("select filename from voa_media_table where isdownload=1 order by filename"));
		// The saved file must equal the served bytes, so the whole download is checked, not just
		// its row.
		assertArrayEquals(b, Files.readAllBytes(media("b.mp3").toPath()));
	}

	@Test
	public void textFirstAfterTheFirstClickUpdates() throws Exception {
		lesson(root, "voa/newsnow/", "n1.mp3", 1, null, 1000);
		lesson(root, "voa/newsnow/", "t1.mp3", 3, "Text.", 1000);
		// An empty voa_media_table already exists, yet the first click still fills it with both
		// lessons.
		exec("CREATE TABLE voa_media_table (id INT(5), filename VARCHAR, starttime VARCHAR, studytime VARCHAR, urladdress VARCHAR, htmladdress TEXT, totaltimes INT(3), isdownload INT(3));");
		MyEnglishLearnerActivity a = start();
		clickAndWait(a, R.id.Button01);
		assertEquals(2, query("select filename from voa_media_table").size());
		((EditText) a.findViewById(R.id.EditText1)).setText("1");
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
		clickAndWait(a, R.id.Button01);
		waitFor(() -> !query("select filename from voa_media_table where isdownload=1").isEmpty());
		assertEquals(Arrays.asList("t1.mp3"), query("select filename from voa_media_table where isdownload=1"));
	}

	@Test
	public void chooseDownloads() throws Exception {
		// Eleven lessons whose ages come in pairs, i/2 giving 0,0,1,1,2,2,3,3,4,4 days for f0 to
		// f9, and f10 at 6 days.
		for (int i = 0; i < 11; i++)
			lesson(root, "bbc/news/", "f" + i + ".mp3", i == 10 ? 6 : i / 2, null, 500);
		MyEnglishLearnerActivity a = start();
		clickAndWait(a, R.id.Button01);
		// A local f0.mp3 is written before the list opens; its row then already carries
		// isdownload=1.
		Files.write(media("f0.mp3").toPath(), new byte[1]);
		a.findViewById(R.id.Button02).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		assertEquals(9, list.getCount());
		assertEquals(Arrays.asList("f0.mp3"), query("select filename from voa_media_table where isdownload=1"));
		// Ticking positions 1 and 3 and pressing OK downloads just those two; their names, joined
		// by a colon, are logged under the EnglishListener tag.
		list.setItemChecked(1, true);
		list.setItemChecked(3, true);
		String f1 = (String) list.getItemAtPosition(1), f3 = (String) list.getItemAtPosition(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> query("select filename from voa_media_table where isdownload=1").size() == 3);
		assertTrue(ShadowLog.getLogsForTag("EnglishListener").stream().anyMatch(log -> log.msg.equals(f1 + ":" + f3)));
		assertTrue(media(f1).exists() && media(f3).exists());
		// Confirming the list again with nothing ticked shows a message dialog instead of
		// downloading.
		a.findViewById(R.id.Button02).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that is already true just idles the main looper once so the dialog can
		// appear.
		waitFor(() -> true);
		assertEquals("您未选择任何文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void stopThenResume() throws Exception {
		// 40 << 20 is 40 MiB, large enough that the stop button lands mid-download.
		byte[] big = lesson(root, "voa/newsnow/", "big.mp3", 1, null, 40 << 20);
		MyEnglishLearnerActivity a = start();
		clickAndWait(a, R.id.Button01);
		((EditText) a.findViewById(R.id.EditText1)).setText("1");
		a.findViewById(R.id.Button01).performClick();
		// Progress above 0 shows the transfer is under way before Button04 stops it.
		waitFor(() -> MyEnglishLearnerActivity.mProgressBar1.getProgress() > 0);
		a.findViewById(R.id.Button04).performClick();
		// After the stop, totaltimes holds the bytes saved so far, between 0 and the full size,
		// and isdownload stays 0.
		waitFor(() -> !query("select totaltimes from voa_media_table where totaltimes > 0").isEmpty());
		int saved = Integer.parseInt(query("select totaltimes from voa_media_table").get(0));
		assertTrue(saved > 0 && saved < big.length);
		assertEquals("0", query("select isdownload from voa_media_table").get(0));
		// The next click carries on from that count: the file ends byte-identical and the log
		// records "Continued downloading from N/" with N the saved count.
		clickAndWait(a, R.id.Button01);
		waitFor(() -> !query("select filename from voa_media_table where isdownload=1").isEmpty());
		assertArrayEquals(big, Files.readAllBytes(media("big.mp3").toPath()));
		assertTrue(new Config().getLog().contains("Continued downloading from " + saved + "/"));
	}

	@Test
	public void updateAllStandard() throws Exception {
		// Yesterday's date as the app formats it; its first four characters are passed below as
		// the year.
		String date = Config.getBeforeFullDate1(new Date(), 1);
		// The text's second line is Chinese, checked below to come back in UTF-8 with \r\n line
		// ends.
		lesson(root, "voa/standard/", "se-" + date + ".mp3", 1, "Health news\n你好", 100);
		MyEnglishLearnerActivity a = start();
		clickAndWait(a, R.id.Button01);
		// Of the two listed pages only the current one ends up in voa_standard_table, and its
		// audio in voa_media_table as not yet downloaded.
		int result = new DownloadFile(a, null).UpdateAllStandard("se-" + date + ".htm\nse-2001-01-01.htm",
				"http://www.listeningexpress.com/voa/standard/", date.substring(0, 4));
		assertEquals(0, result);
		assertEquals("Health news\r\n你好\r\n", new String(Files.readAllBytes(media("se-" + date + ".mp3.txt").toPath()), "UTF-8"));
		assertEquals(Arrays.asList("se-" + date + ".htm"), query("select filename from voa_standard_table where starttime=?", date));
		assertEquals(Arrays.asList("se-" + date + ".mp3"), query("select filename from voa_media_table where starttime=? and isdownload=0", date));
	}

	@Test
	public void aLessonPageThatFailsIsLaterStoredUnderItsOwnCategory() throws Exception {
		// x.mp3 first exists as a directory, so the first update finds no lesson file there; once
		// it is a real file, the next update stores its row with an address under voa/newsnow/.
		File x = new File(root, "voa/newsnow/x.mp3");
		x.mkdirs();
		clickAndWait(start(), R.id.Button01);
		x.delete();
		lesson(root, "voa/newsnow/", "x.mp3", 1, null, 100);
		clickAndWait(start(), R.id.Button01);
		assertEquals(Arrays.asList("http://www.listeningexpress.com/voa/newsnow/x.mp3"), query("select urladdress from voa_media_table"));
	}

	/** Answers each request on a port of the listening site's host with the page for its path, in one chunk; the answer to cut stops there. */
	private static ServerSocket serve(Map<String, String> pages, String cut) throws IOException {
		// Port 0 lets the system pick a free port; binding to loopback keeps the server local.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				// accept blocks until a request arrives; once the server is closed it throws,
				// which ends the thread through the return below.
				try (Socket s = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// The request line reads like "GET /name HTTP/1.1"; the second token without
					// its slash is the key into pages.
					String path = request.readLine().split(" ")[1].substring(1);
					while (!request.readLine().isEmpty());
					byte[] page = pages.get(path).getBytes(StandardCharsets.UTF_8);
					OutputStream out = s.getOutputStream();
					// The whole page goes out as one chunk whose size line is hex, e.g. 2f for 47
					// bytes.
					out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
							+ Integer.toHexString(page.length) + "\r\n").getBytes());
					out.write(page);
					// For the cut page the closing zero-size chunk is left off, so the connection
					// ends mid-stream.
					out.write((path.equals(cut) ? "" : "\r\n0\r\n\r\n").getBytes());
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		return server;
	}

	@Test
	public void updateAllStandardKeepsOnlyWholeTexts() throws Exception {
		String date = Config.getBeforeFullDate1(new Date(), 1);
		Map<String, String> pages = new HashMap<String, String>();
		// Three pages: split's audio URL breaks across a line, cut's text never closes and its
		// answer is cut short, and column's text spans two lines joined by <br> before a trailing
		// <p>.
		pages.put("split-" + date + ".htm", "<embed url=\"split\n.mp3\">\n<div id=\"txt\">Split.</div>\n");
		pages.put("cut-" + date + ".htm", "<embed url=\"cut.mp3\">\n<div id=\"txt\">\nText\n");
		pages.put("column-" + date + ".htm", "<embed url=\"column.mp3\">\n<div id=\"txt\">\nOne<br>two\n</div>\n<p>More</p>\n");
		MyEnglishLearnerActivity a = start();
		new File(MyEnglishLearnerActivity.xmlfile.getMediadir()).mkdirs();
		exec("CREATE TABLE voa_media_table (id INT(5), filename VARCHAR, starttime VARCHAR, studytime VARCHAR, urladdress VARCHAR, htmladdress TEXT, totaltimes INT(3), isdownload INT(3));");
		// try-with-resources closes the server after the call, ending its thread.
		try (ServerSocket server = serve(pages, "cut-" + date + ".htm")) {
			assertEquals(0, new DownloadFile(a, null).UpdateAllStandard(String.join("\n", pages.keySet()),
					"http://www.listeningexpress.com:" + server.getLocalPort() + "/", date.substring(0, 4)));
		}
		// Only column survives, in both tables, with <br> turned into a line break and the <p>
		// after the text left out.
		assertEquals(Arrays.asList("column-" + date + ".htm"), query("select filename from voa_standard_table"));
		assertEquals(Arrays.asList("column.mp3"), query("select filename from voa_media_table"));
		assertEquals("One\r\ntwo\r\n", new String(Files.readAllBytes(media("column.mp3.txt").toPath()), "UTF-8"));
		assertFalse(media("cut.mp3.txt").exists());
	}

	@Test
	public void startSettingUpdatesOnceOnAFreshStart() throws Exception {
		lesson(root, "voa/newsnow/", "a.mp3", 1, null, 100);
		AccessXMLFile settings = new AccessXMLFile(RuntimeEnvironment.getApplication());
		settings.ReadConfigFromDB();
		// start=1 is saved before the activity is built, so launching it triggers the update.
		settings.setStart(1);
		settings.WriteConfigToDB();
		// ischecked is reset to 0 so this launch counts as a fresh start.
		ReflectionHelpers.setStaticField(MyEnglishLearnerActivity.class, "ischecked", 0);
		start();
		waitFor(() -> MyEnglishLearnerActivity.mButtonDownload.isEnabled());
		assertEquals(Arrays.asList("a.mp3"), query("select filename from voa_media_table"));
		// A second launch in the same process finds the button already enabled, with no update
		// running.
		start();
		assertTrue(MyEnglishLearnerActivity.mButtonDownload.isEnabled());
	}

	@Test
	public void offlineFetchesNothing() throws Exception {
		lesson(root, "voa/newsnow/", "a.mp3", 1, null, 100);
		MyEnglishLearnerActivity a = start();
		// No active network: both buttons must toast the network message and voa_media_table must
		// never be created.
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		a.findViewById(R.id.Button01).performClick();
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		// Clearing toasts ensures the second check sees a toast raised by Button02 itself.
		ShadowToast.reset();
		a.findViewById(R.id.Button02).performClick();
		assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
		assertTrue(query("select name from sqlite_master where name='voa_media_table'").isEmpty());
	}
}
