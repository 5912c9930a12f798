package com.draberex.dsplayer.app.esplayer.ctrl;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	@Test
	public void addMediaRefusesAPathAlreadyListed() {
		Context c = RuntimeEnvironment.getApplication();
		for (InterfaceViewer v : new InterfaceViewer[] { new ImageViewer(c, 0, 0, 1, 1, null),
				new MovieViewer(c, 0, 0, 1, 1, null), new HtmlViewer(c, 0, 0, 1, 1, 0, null, null) }) {
			assertEquals(1, v.addMedia("/m/A.png", 5, false));
			assertEquals(-1, v.addMedia("/M/a.PNG", 5, false));
			assertEquals(2, v.addMedia("/m/b.png", 5, false));
		}
	}
}
