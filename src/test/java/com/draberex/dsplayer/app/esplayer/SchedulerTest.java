package com.draberex.dsplayer.app.esplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	private final Fixture fx;
	private final File playlist;
	private Scheduler sched;

	public SchedulerTest() throws Exception {
		fx = new Fixture();
		// Records the uuid and one key per schedule uid.
		playlist = new File(fx.root, "playlist.ebiz");
	}

	@After
	public void close() {
		// Each test sets sched, so there is always one to close.
		sched.Close();
	}

	private Scheduler idle() {
		fx.configure(false);
		return sched = new Scheduler(fx.root.getPath(), null, true);
	}

	@Test
	public void updatePlayListStoresTheSchedulesAndTheirMedia() throws Exception {
		String main = fx.standard();
		assertTrue(idle().updatePlayList());
		Properties p = new Properties();
		p.load(new FileInputStream(playlist));
		// uuid is the update_date; a default schedule's window is stored as "/", an event's as
		// start/end.
		assertEquals("20261217-1", p.getProperty("uuid"));
		assertEquals("/", p.getProperty("main"));
		assertEquals("2000-01-01:12-00-00/2000-01-01:13-00-00", p.getProperty("noon"));
		assertEquals(main, Fixture.read(new File(fx.root, "_playlist/main.ebiz")));
		assertEquals("image bytes", Fixture.read(new File(fx.root, "_temp/a.png")));
		// entries named "playlist" or leaving _playlist are not written
		assertFalse(new File(fx.root, "_playlist/playlist.ebiz").exists());
		assertFalse(new File(fx.root, "x.ebiz").exists());
	}

	@Test
	public void updatePlayListRefusesBadPlaylists() throws Exception {
		idle();
		// A playlist with only an update_date is refused.
		fx.files.put("/PlayList/lobby/playlist/playlist.xml", "<playlist><update_date value=\"1\"/></playlist>".getBytes());
		assertFalse(sched.updatePlayList());

		// Its only media is not on the server, so the fetch gets a 404.
		fx.playlist("2", Fixture.schedule("main", "", ""), "main/content.xml",
				"<ds_content>" + Fixture.layout("MEDIA_IMAGE", "0,0,1,1", fx.url("/media/gone.png"), 5) + "</ds_content>");
		// An earlier playlist.ebiz, to show that a failed update deletes it.
		playlist.createNewFile();
		assertFalse(sched.updatePlayList());
		assertFalse(playlist.exists());
	}

	@Test
	public void currentScheduleComparesSeconds() throws Exception {
		// Milliseconds in place of seconds would put "...-mm-600" to "...-mm-999" in these windows.
		long now = System.currentTimeMillis();
		String main = "<ds_content>" + Fixture.layout("MEDIA_HLINK", "0,0,1,1", fx.url("/page.html"), 0) + "</ds_content>";
		String events = "";
		for (int i = 0; i < 2; i++) {
			// Two windows in consecutive minutes, so the loop below stays covered if the minute
			// turns.
			String minute = Fixture.at(now + i * 60000).substring(0, 17);
			events += Fixture.schedule("e" + i, minute + "60", minute + "9999");
		}
		fx.playlist("1", Fixture.schedule("main", "", "") + events, "main/content.xml", main, "e0/content.xml", main,
				"e1/content.xml", main);
		fx.configure(true);
		sched = new Scheduler(fx.root.getPath(), null, true);
		Fixture.waitFor(() -> sched.getCurrentSchedule() != null);
		// Twenty checks 37 ms apart span about 0.74 s of millisecond values, and main must stay
		// current throughout.
		for (int i = 0; i < 20; i++, Thread.sleep(37))
			assertEquals("_playlist/main", sched.getCurrentSchedule().Path());

		// an event whose window holds now wins over the default
		fx.playlist("2", Fixture.schedule("main", "", "") + Fixture.schedule("now", Fixture.at(now - 3600000),
				Fixture.at(now + 3600000)), "main/content.xml", main, "now/content.xml", main);
		sched.newPlaylist();
		// After newPlaylist the event spanning an hour either side of now must become current.
		Fixture.waitFor(() -> sched.getCurrentSchedule() != null && "_playlist/now".equals(sched.getCurrentSchedule().Path()));
	}

	private static String request(String date) {
		return "{\"cmd\":\"Request\",\"action\":\"schedule\",\"update_date\":\"" + date + "\"}";
	}

	@Test
	public void watcherLink() throws Exception {
		fx.standard();
		try (ServerSocket watcher = new ServerSocket()) {
			// Reuse lets the fixed port be bound again soon after an earlier test closed it.
			watcher.setReuseAddress(true);
			watcher.bind(new InetSocketAddress("127.0.0.1", 12111));
			watcher.setSoTimeout(15000);
			idle();
			// A client of another test's Scheduler may connect until it stops: find this one by its path.
			Socket s;
			BufferedReader in;
			JSONObject line;
			do {
				s = watcher.accept();
				s.setSoTimeout(15000);
				in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Each message is one JSON object on one line.
				line = new JSONObject(in.readLine());
			} while (!fx.root.getPath().equals(line.getString("path")));
			assertEquals("Register", line.getString("cmd"));
			assertEquals("com.draberex.dsplayer.app.esplayer", line.getString("name"));
			assertEquals("1.2.2", line.getString("version"));

			fx.configure(true);
			// Within the hours, the Scheduler sends a Schedule line carrying the playlist's uuid.
			line = new JSONObject(in.readLine());
			assertEquals("Schedule", line.getString("cmd"));
			assertEquals("20261217-1", line.getString("uuid"));
			// the same update_date as the one loaded downloads nothing
			assertFalse(sched.updatePlayList());

			// Start and stop are sent as actions naming only the file.
			sched.StartMedia(fx.root + "/_media/a.png", "Image");
			line = new JSONObject(in.readLine());
			assertEquals("StartImage", line.getString("action"));
			assertEquals("a.png", line.getString("name"));
			sched.StopMedia(fx.root + "/_media/a.png");
			assertEquals("StopMedia", new JSONObject(in.readLine()).getString("action"));

			fx.configure(false);
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// A new update_date deletes playlist.ebiz; the same date again leaves a recreated
			// file, and a different date deletes it again.
			out.println(request("d1"));
			Fixture.waitFor(() -> !playlist.exists());
			playlist.createNewFile();
			out.println(request("d1"));
			// Gives a refetch time to happen before checking that none did.
			Thread.sleep(500);
			assertTrue(playlist.exists());
			out.println(request("d2"));
			Fixture.waitFor(() -> !playlist.exists());
		}
	}
}
