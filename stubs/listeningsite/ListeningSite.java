// Stand-in for the listening site http://www.listeningexpress.com/, which can't be had here: a small
// HTTP server on 127.0.0.1 that serves a folder of lessons. The app reaches it through the hosts
// file stubs/hosts, given to the JVM as -Djdk.net.hosts.file.
//
// The folder holds, in the site's paths (voa/special-english/2026/12/, voa/news/2026/12/,
// voa/newsnow/, bbc/news/, bbc/sports_roundup/), lessons as NAME.mp3 (the audio, dated by its
// last-modified day) and, where it has one, NAME.txt (its text, UTF-8). Every answer is made from
// the folder:
//   FOLDER/          a listing page (empty where there is no such folder): one link a lesson, its text "yyyy-MM-dd NAME", to FOLDER/NAME.html
//   FOLDER/NAME.html the lesson page: the mp3 name in a script with ff=[...], the text in div#srcWinText
//   FOLDER/NAME.htm  the same lesson in gb2312: an embed url="NAME.mp3" line and a div id="txt" line
//   FOLDER/NAME.mp3  the audio's bytes, with their Content-Length
// Run: java stubs/listeningsite/ListeningSite.java FOLDER (as root, for port 80).
package listeningsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Executors;

public class ListeningSite {
	private final File root;
	private HttpServer server;

	public ListeningSite(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		new ListeningSite(new File(args[0])).start(80);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The lesson's date: its audio's last-modified day. */
	public static String dateOf(File mp3) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(mp3.lastModified()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path).getCanonicalFile();
		if (!file.toPath().startsWith(root.getCanonicalFile().toPath())) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		if (path.endsWith("/")) {
			send(exchange, 200, "text/html; charset=utf-8", listing(file).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (name.endsWith(".mp3") && file.isFile()) {
			send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
			return;
		}
		String lesson = name.replaceFirst("\\.html?$", "");
		File mp3 = new File(file.getParentFile(), lesson + ".mp3");
		if (lesson.equals(name) || !mp3.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (name.endsWith(".html")) {
			send(exchange, 200, "text/html; charset=utf-8", lessonPage(mp3).getBytes(StandardCharsets.UTF_8));
		} else {
			Charset gb2312 = Charset.forName("GB2312");
			send(exchange, 200, "text/html; charset=gb2312", standardPage(mp3).getBytes(gb2312));
		}
	}

	private String listing(File folder) {
		File[] mp3s = folder.isDirectory() ? folder.listFiles((dir, n) -> n.endsWith(".mp3")) : new File[0];
		Arrays.sort(mp3s, Comparator.comparing(ListeningSite::dateOf).reversed()
				.thenComparing(File::getName));
		StringBuilder page = new StringBuilder("<html><body><ul>\n");
		for (File mp3 : mp3s) {
			String lesson = mp3.getName().replaceFirst("\\.mp3$", "");
			page.append("<li><a href=\"").append(lesson).append(".html\">").append(dateOf(mp3)).append(' ')
					.append(escape(lesson)).append("</a></li>\n");
		}
		return page.append("</ul></body></html>\n").toString();
	}

	private String lessonPage(File mp3) throws IOException {
		StringBuilder page = new StringBuilder("<html><head><title>").append(escape(mp3.getName()))
				.append("</title>\n<script>var ff=[\"").append(mp3.getName()).append("\"];</script>\n</head><body>\n");
		String text = text(mp3);
		if (text != null)
			page.append("<div id=\"srcWinText\">").append(escape(text)).append("</div>\n");
		return page.append("</body></html>\n").toString();
	}

	private String standardPage(File mp3) throws IOException {
		String text = text(mp3);
		return "<html><body>\n<embed url=\"" + mp3.getName() + "\" autostart=\"true\">\n"
				+ "<div id=\"txt\">" + (text == null ? "" : text.trim().replace("\n", "<br>")) + "</div>\n"
				+ "</body></html>\n";
	}

	private static String text(File mp3) throws IOException {
		File txt = new File(mp3.getPath().replaceFirst("\\.mp3$", ".txt"));
		return txt.isFile() ? new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8) : null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
