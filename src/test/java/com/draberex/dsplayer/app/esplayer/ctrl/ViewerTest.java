/*
 * Checks the viewers: each of the three kinds refuses a path already listed, ignoring case.
 * MovieViewer plays with sound only when asked, and plays again when its surface is destroyed and
 * created anew.
 */
package com.draberex.dsplayer.app.esplayer.ctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.draberex.dsplayer.app.esplayer.Fixture;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Test
	public void addMediaRefusesAPathAlreadyListed() {
		Context c = RuntimeEnvironment.getApplication();
		// A null scheduler and handler are enough, since nothing is started.
		for (InterfaceViewer v : new InterfaceViewer[] { new ImageViewer(c, 0, 0, 1, 1, null),
				new MovieViewer(c, 0, 0, 1, 1, null), new HtmlViewer(c, 0, 0, 1, 1, 0, null, null) }) {
			assertEquals(1, v.addMedia("/m/A.png", 5, false));
			// A path in another case gives -1; otherwise addMedia returns the new count.
			assertEquals(-1, v.addMedia("/M/a.PNG", 5, false));
			assertEquals(2, v.addMedia("/m/b.png", 5, false));
		}
	}

	@Test
	public void moviesPlayWithTheirSoundAndAgainOnANewSurface() throws Exception {
		List<MediaPlayer> players = Fixture.players();
		MovieViewer[] viewers = new MovieViewer[2];
		for (int i = 0; i < 2; i++) {
			viewers[i] = new MovieViewer(RuntimeEnvironment.getApplication(), 0, 0, 1, 1, null);
			// Viewer 0 is added with sound and viewer 1 without, so volumes 1 and 0 are expected.
			viewers[i].addMedia("/m/" + i + ".mp4", 5, i == 0);
			viewers[i].start();
			viewers[i].surfaceCreated(viewers[i].getHolder());
		}
		waitForPlaying(players, 2);
		assertEquals(1.0f, shadowOf(players.get(0)).getLeftVolume(), 0);
		assertEquals(0.0f, shadowOf(players.get(1)).getLeftVolume(), 0);

		// a surface that comes back plays again
		viewers[0].surfaceDestroyed(viewers[0].getHolder());
		viewers[0].surfaceCreated(viewers[0].getHolder());
		// A third player shows the recreated surface got a new MediaPlayer.
		waitForPlaying(players, 3);
		for (MovieViewer v : viewers)
			v.stop();
	}

	/** Waits for the count-th player and the one before it to play. */
	private static void waitForPlaying(List<MediaPlayer> players, int count) throws InterruptedException {
		Fixture.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			// For count 3 that is viewer 0's new player and viewer 1's player.
			return players.size() == count && players.get(count - 1).isPlaying() && players.get(count - 2).isPlaying();
		});
	}
}
