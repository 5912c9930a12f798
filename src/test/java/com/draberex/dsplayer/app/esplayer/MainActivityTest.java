/*
 * Drives MainActivity under Robolectric with external storage set to the Fixture's temp folder. A
 * first run shows the settings form, and saving it writes the settings and starts fetching the
 * playlist. Saved settings make the standard schedule show as three placed viewers. Showing a
 * schedule moves _temp files into _media and removes unused ones. Tests idle the main looper
 * inside waitFor until the screen changes.
 */
package com.draberex.dsplayer.app.esplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draberex.dsplayer.app.esplayer.ctrl.HtmlViewer;
import com.draberex.dsplayer.app.esplayer.ctrl.ImageViewer;
import com.draberex.dsplayer.app.esplayer.ctrl.MovieViewer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Fixture fx;
	private ActivityController<MainActivity> controller;

	public MainActivityTest() throws Exception {
		fx = new Fixture();
		// fx.root is esPlayer inside this folder, so MainActivity's rootPath lands on fx.root.
		ShadowEnvironment.setExternalStorageDirectory(fx.root.getParentFile().toPath());
	}

	@After
	public void close() {
		// Runs onDestroy, which stops the viewers and closes the Scheduler.
		controller.destroy();
	}

	private static void idle() {
		// Runs the messages queued on the main looper, where MainActivity's handler receives them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup play() throws Exception {
		// Settings are written first so onCreate finds them and skips the form.
		fx.configure(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup screen = controller.get().findViewById(R.id.screen);
		// More than one child means a viewer was added after the first child.
		Fixture.waitFor(() -> { idle(); return screen.getChildCount() > 1; });
		return screen;
	}

	@Test
	public void firstRunAsksForTheSettingsOnce() throws Exception {
		// With no settings file, onCreate shows the form instead of starting a Scheduler.
		Files.deleteIfExists(new File(fx.root, "esPlayer.ebiz").toPath());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		String[] values = { "lobby", fx.address, "08:00", "20:00" };
		int[] ids = { R.id.name, R.id.address, R.id.start, R.id.stop };
		for (int i = 0; i < ids.length; i++)
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		((CheckBox) form.findViewById(R.id.not_sunday)).setChecked(true);
		// OK saves the settings and starts the Scheduler; the last wait shows it requests the
		// playlist under the typed name.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(fx.root, "esPlayer.ebiz")));
		assertEquals("lobby", saved.getProperty("NAME"));
		assertEquals(fx.address, saved.getProperty("ADDRESS"));
		assertEquals("20:00", saved.getProperty("STOP"));
		assertEquals("true", saved.getProperty("NOTSUNDAY"));
		Fixture.waitFor(() -> fx.requests.contains("GET /PlayList/lobby/playlist/playlist.xml"));
	}

	@Test
	public void savedSettingsPlayTheDefaultSchedule() throws Exception {
		fx.standard();
		ViewGroup screen = play();
		Class<?>[] kinds = { ImageViewer.class, HtmlViewer.class, MovieViewer.class };
		int[][] pos = { { 0, 0, 960, 540 }, { 960, 0, 960, 540 }, { 0, 540, 1920, 540 } };
		// The first child plus one viewer for each of main's three layouts.
		assertEquals(4, screen.getChildCount());
		for (int i = 0; i < 3; i++) {
			View viewer = screen.getChildAt(i + 1);
			assertEquals(kinds[i], viewer.getClass());
			// Position and size come straight from each win_pos.
			assertEquals(pos[i][0], (int) viewer.getX());
			assertEquals(pos[i][1], (int) viewer.getY());
			assertEquals(pos[i][2], viewer.getLayoutParams().width);
			assertEquals(pos[i][3], viewer.getLayoutParams().height);
		}
		WebView page = (WebView) screen.getChildAt(2);
		// The page load comes later, so the looper is idled until the WebView reports that URL.
		Fixture.waitFor(() -> { idle(); return fx.url("/page.html").equals(shadowOf(page).getLastLoadedUrl()); });

		// the movie's audio_mute is true: it plays muted
		List<MediaPlayer> players = Fixture.players();
		MovieViewer movie = (MovieViewer) screen.getChildAt(3);
		// The surface callback is called by hand so the movie has a surface to play on.
		movie.surfaceCreated(movie.getHolder());
		Fixture.waitFor(() -> { idle(); return !players.isEmpty() && players.get(0).isPlaying(); });
		assertEquals(0.0f, shadowOf(players.get(0)).getLeftVolume(), 0);
	}

	@Test
	public void mediaMoveFromTempAndUnusedOnesGo() throws Exception {
		fx.standard();
		// This a.png has the 11 bytes main expects and should be moved; old.png belongs to no
		// schedule.
		Files.write(new File(fx.root, "_temp/a.png").toPath(), "image bytes".getBytes());
		Files.write(new File(fx.root, "_media/old.png").toPath(), "old".getBytes());
		play();
		assertTrue(new File(fx.root, "_media/a.png").exists());
		// b.mp4 was never written by the test, so it exists only by being downloaded and moved.
		assertTrue(new File(fx.root, "_media/b.mp4").exists());
		assertFalse(new File(fx.root, "_temp/a.png").exists());
		assertFalse(new File(fx.root, "_media/old.png").exists());
	}
}
