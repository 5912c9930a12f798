/*
 * Runs HttpRequest's get, size, post and download against the Fixture server, including a byte
 * order mark, a 404 and a file already present.
 */
package com.draberex.dsplayer.app.esplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draberex.dsplayer.app.esplayer.Fixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	@Test
	public void getDownloadPostAndSize() throws Exception {
		Fixture fx = new Fixture();
		fx.files.put("/a.txt", "\uFEFFfirst\nsecond\n".getBytes("UTF-8"));
		StringBuilder text = new StringBuilder();
		// The mark is dropped and lines are joined without newlines, giving "firstsecond".
		assertTrue(HttpRequest.get(fx.address, "/a.txt", text));
		assertEquals("firstsecond", text.toString());
		assertFalse(HttpRequest.get(fx.address, "/missing", new StringBuilder()));
		// 3 bytes of mark, 6 for "first\n" and 7 for "second\n" make 16.
		assertEquals(16, HttpRequest.size(fx.address, "/a.txt"));

		StringBuilder reply = new StringBuilder();
		// /form is not in files, so the server echoes the body.
		assertTrue(HttpRequest.post(fx.address, "/form", "a=1", reply));
		assertEquals("got a=1", reply.toString());
		// a UTF-8 reply keeps its text and loses its byte order mark
		fx.files.put("/reply", "\uFEFF로드중\n".getBytes("UTF-8"));
		reply.setLength(0);
		assertTrue(HttpRequest.post(fx.address, "/reply", "a=1", reply));
		assertEquals("로드중", reply.toString());

		fx.files.put("/b.bin", "12345".getBytes());
		File file = new File(fx.root, "b.bin");
		assertTrue(HttpRequest.download(fx.address, "/b.bin", file));
		assertEquals("12345", Fixture.read(file));
		// a file of the same size is left alone
		Files.write(file.toPath(), "abcde".getBytes());
		// The local file already has 5 bytes like the remote one, so it is not replaced.
		assertTrue(HttpRequest.download(fx.address, "/b.bin", file));
		assertEquals("abcde", Fixture.read(file));
		// A missing path gives false.
		assertFalse(HttpRequest.download(fx.address, "/missing", file));
	}
}
