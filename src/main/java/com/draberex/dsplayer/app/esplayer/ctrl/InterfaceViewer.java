/*
 * Common contract of the viewers: add media, start and stop playback.
 */
package com.draberex.dsplayer.app.esplayer.ctrl;

public interface InterfaceViewer {
	int addMedia(String path, int duration, boolean sound);

	boolean start();

	void stop();
}
