/*
 * Tests Schedule: its time window, and how load treats sources. Remote types keep their URL, and
 * bad media fail without a request. A file in _temp or _media is reused only when its size matches
 * source_size, and its path points into _media.
 */
package com.draberex.dsplayer.app.esplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draberex.dsplayer.app.esplayer.Fixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	private final Fixture fx;

	public ScheduleTest() throws Exception {
		fx = new Fixture();
	}

	private Schedule load(String layout) throws Exception {
		Files.write(new File(fx.root, "_playlist/t.ebiz").toPath(), ("<ds_content>" + layout + "</ds_content>").getBytes());
		// Reads _playlist/t.ebiz with the default "/" window; null means load failed.
		Schedule s = new Schedule(fx.root.getPath(), "_playlist/t", "/");
		return s.load() ? s : null;
	}

	private static String path(Schedule s) {
		return s.getLayouts().get(0).items.get(0).path;
	}

	@Test
	public void checkStartEndHoldsStartButNotEnd() {
		// Start is held and end is not, but a start equal to end holds that instant; an empty
		// window holds nothing.
		Schedule s = new Schedule("/", "x", "2026-12-17:12-00-00/2026-12-17:13-00-00");
		assertTrue(s.checkStartEnd("2026-12-17:12-00-00"));
		assertTrue(s.checkStartEnd("2026-12-17:12-59-59"));
		assertFalse(s.checkStartEnd("2026-12-17:13-00-00"));
		assertFalse(s.checkStartEnd("2026-12-17:11-59-59"));
		assertTrue(new Schedule("/", "x", "A/A").checkStartEnd("A"));
		assertFalse(new Schedule("/", "x", "").checkStartEnd("A"));
	}

	@Test
	public void loadKeepsRemoteSourcesAndRefusesBadMedia() throws Exception {
		// Hyperlink and stream sources keep their URL and are not fetched.
		for (String type : new String[] { "MEDIA_HLINK", "MEDIA_STREAM_VOD", "MEDIA_STREAM_H264TS" })
			assertEquals(fx.url("/live"), path(load(Fixture.layout(type, "0,0,1,1", fx.url("/live"), 0))));
		// Source size 0 or a name ending in .. makes load fail without any request.
		assertNull(load(Fixture.layout("MEDIA_IMAGE", "0,0,1,1", fx.url("/media/a.png"), 0)));
		assertNull(load(Fixture.layout("MEDIA_IMAGE", "0,0,1,1", fx.url("/media/.."), 5)));
		assertTrue(fx.requests.isEmpty());
	}

	@Test
	public void loadReusesOnlyFilesOfTheRightSize() throws Exception {
		fx.files.put("/media/a.png", "new image".getBytes());
		String image = Fixture.layout("MEDIA_IMAGE", "0,0,1,1", fx.url("/media/a.png"), 9);
		File temp = new File(fx.root, "_temp/a.png");
		Files.write(temp.toPath(), "old image".getBytes());
		Schedule s = load(image);
		// The 9-byte file in _temp matches source_size 9, so it is reused without a download at
		// the _media path it will be moved to.
		assertEquals(new File(fx.root, "_media/a.png").getAbsolutePath(), path(s));
		// usedFile matches by file name.
		assertTrue(s.usedFile(new File("a.png")));
		assertTrue(fx.requests.isEmpty());

		// a file in _media of another size is fetched again
		temp.delete();
		Files.write(new File(fx.root, "_media/a.png").toPath(), "older image".getBytes());
		// 11 bytes in _media do not match 9, so the file is fetched again into _temp.
		load(image);
		assertEquals("new image", Fixture.read(temp));
	}
}
