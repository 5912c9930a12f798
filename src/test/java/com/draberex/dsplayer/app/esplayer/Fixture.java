package com.draberex.dsplayer.app.esplayer;

import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowMediaPlayer;

/** A content server on 127.0.0.1 serving the test's own files, and a player folder. */
public class Fixture {
	/**
	 * Keyed by request path; concurrent because the server's thread reads it while tests write it.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final List<String> requests = new CopyOnWriteArrayList<>();
	public final String address;
	public final File root;

	public Fixture() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into address once started.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			requests.add(method + " " + path);
			// A POST to a path not in files echoes its body after "got "; any other request gets
			// the stored bytes, or a 404 when there are none.
			byte[] body = "POST".equals(method) && !files.containsKey(path)
					? ("got " + new String(ex.getRequestBody().readAllBytes())).getBytes() : files.get(path);
			if (body != null && "HEAD".equals(method))
				ex.getResponseHeaders().set("Content-Length", "" + body.length);
			// HEAD sends Content-Length but no body, and -1 tells sendResponseHeaders there is no
			// body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null || "HEAD".equals(method) ? -1 : body.length);
			if (body != null && !"HEAD".equals(method))
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		address = "127.0.0.1:" + server.getAddress().getPort();
		// A temp storage folder holding esPlayer, so its parent can be set as external storage.
		root = new File(Files.createTempDirectory("storage").toFile(), "esPlayer");
		for (String dir : new String[] { "_playlist", "_temp", "_media" })
			new File(root, dir).mkdirs();
	}

	public String url(String path) {
		return "http://" + address + path;
	}

	/** Sets the settings; with run false the scheduler checks nothing, as outside its hours. */
	public void configure(boolean run) {
		// Start and stop twelve hours away always leave now outside the hours; only the not-down
		// flag, !run, differs.
		String other = hm(System.currentTimeMillis() + 12 * 3600000L);
		Configuration.getInstance().saveConfig(root.getPath(), "lobby", address, other, other, !run, false, false);
	}

	public static String hm(long time) {
		String t = new SimpleDateFormat("HH:mm").format(time);
		// 00:00 as start and stop means running all day, as ConfigurationTest shows, so midnight
		// is moved to 00:01 to keep the window off.
		return "00:00".equals(t) ? "00:01" : t;
	}

	public static String at(long time) {
		// The format of start_time and end_time: year-month-day, a colon, then hours, minutes and
		// seconds joined by dashes.
		return new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss").format(time);
	}

	public static String layout(String type, String pos, String src, long size) {
		// Each layout has one source, a playtime of 5 and audio_mute true; source_size is the byte
		// count Schedule compares with files.
		return String.format("<media_layout><type value=\"%s\"/><win_pos value=\"%s\"/><source><source_size value=\"%d\"/>"
				+ "<src_path value=\"%s\"/><playtime value=\"5\"/><audio_mute value=\"true\"/></source></media_layout>",
				type, pos, size, src);
	}

	public static String schedule(String uid, String start, String end) {
		return String.format("<schedule><uid value=\"%s\"/><start_time value=\"%s\"/><end_time value=\"%s\"/></schedule>",
				uid, start, end);
	}

	/** Serves the playlist of "lobby": its update_date, schedules and a zip of (name, text) entries. */
	public void playlist(String update, String schedules, String... entries) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Entries alternate name and text, so an odd count fails on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes());
			}
		}
		files.put("/PlayList/lobby/playlist/contents.zip", zip.toByteArray());
		// down_url points at the zip just stored, so one call sets up the server side of a
		// playlist.
		files.put("/PlayList/lobby/playlist/playlist.xml", String.format("<playlist><update_date value=\"%s\"/>"
				+ "<down_url value=\"%s\"/>%s</playlist>", update, url("/PlayList/lobby/playlist/contents.zip"),
				schedules).getBytes());
	}

	/** The default schedule "main" (an image, a page and a movie), an event schedule long past and two entries
	 * that are not to be written. */
	public String standard() throws IOException {
		files.put("/media/a.png", "image bytes".getBytes());
		files.put("/media/b.mp4", "movie bytes".getBytes());
		// Source size 11 matches the 11 bytes of each stored body; the page has no body here and
		// size 0.
		String main = "<ds_content>" + layout("MEDIA_IMAGE", "0,0,960,540", url("/media/a.png"), 11)
				+ layout("MEDIA_HLINK", "960,0,960,540", url("/page.html"), 0)
				+ layout("MEDIA_MOVIE", "0,540,1920,540", url("/media/b.mp4"), 11) + "</ds_content>";
		// noon's copy turns the hyperlink into a stream, and it uses the same main text for both
		// extra entries.
		playlist("20261217-1", schedule("main", "", "") + schedule("noon", "2000-01-01:12-00-00", "2000-01-01:13-00-00"),
				"main/content.xml", main, "noon/content.xml", main.replace("MEDIA_HLINK", "MEDIA_STREAM_VOD"),
				"playlist/content.xml", main, "../x/content.xml", main);
		return main;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** Lets every MediaPlayer play any source for 3 s; the list gets each player as it is created. */
	public static List<MediaPlayer> players() {
		// Every source reports a length of 3000 ms; players are recorded in creation order, which
		// tests index by.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms and fails with an AssertionError after 15 s.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}
}
