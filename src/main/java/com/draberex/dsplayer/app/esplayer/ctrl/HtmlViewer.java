/*
 * Cycles a web view through a list of page addresses, each kept for its own duration. addMedia
 * fills the list, start launches a worker thread that polls every 100 ms, and stop ends and joins
 * that thread. The worker never loads a page itself. For each new page it reports the start to the
 * scheduler and posts a message to the UI handler. When the page's time is up it reports the stop
 * and clears curr, so the next pass picks the next entry.
 */
package com.draberex.dsplayer.app.esplayer.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draberex.dsplayer.app.esplayer.Scheduler;
import com.draberex.dsplayer.app.esplayer.data.CircularList;

public class HtmlViewer extends WebView implements InterfaceViewer {

	private static final String TAG = "esPlayer.HtmlViewer";

	/**
	 * Monitor number from the constructor, sent as "id" in every page message.
	 */
	private final int id;
	private final Handler uiHandler;

	private final CircularList<Url> urls = new CircularList<Url>();
	/**
	 * Written by stop on the caller's thread and read by the worker, hence volatile.
	 */
	private volatile boolean run = false;
	private boolean init = false;
	/**
	 * Millisecond clock reading taken when curr began; curr expires once now minus start reaches
	 * its duration.
	 */
	private long start = 0;
	private Url curr = null;

	private Thread timer = null;

	private Scheduler sched = null;

	public HtmlViewer(Context context, int x, int y, int width, int height,
			int monitor, Handler uiHandler, Scheduler sched) {
		super(context);

		id = monitor;
		this.uiHandler = uiHandler;

		this.sched = sched;

		setX(x);
		setY(y);

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(width, height);
		else {
			params.width = width;
			params.height = height;
		}
		setLayoutParams(params);

		Log.d(TAG, "Html viewer, initialize");

		// Already true here, so the worker's wait loop on init passes at once.
		init = true;

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
	}

	/**
	 * A path equal to a listed one ignoring case gives -1. Otherwise the duration is stored times
	 * 1000 (15 becomes 15000 ms) and the new list size is returned.
	 */
	public int addMedia(String path, int duration, boolean sound) {
		for (Url c : urls) {
			if (path.toLowerCase().equals(c.path.toLowerCase())) {
				Log.w(TAG, "addMedia: exist media list, " + path);
				return -1;
			}
		}
		urls.add(new Url(path, duration * 1000));
		return urls.size();
	}

	public boolean start() {
		Log.d(TAG, "HTML Viewer start");
		run = true;

		timer = new Thread() {

			@Override
			public void run() {
				while (run == true) {
					if (init == false) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						continue;
					}

					// nanoTime is divided down to milliseconds so it compares with the durations
					// stored by addMedia.
					long begin = System.nanoTime() / 1000000;
					if (curr == null) {
						start = begin;
						curr = urls.next();
						// A null from the list ends the worker: run is cleared and the loop exits
						// on its next test.
						if (curr == null) {
							Log.e(TAG, "not found image info");
							run = false;
							continue;
						}
						Log.d(TAG, String.format("start path, %s", curr.path));

						if (sched != null)
							sched.StartMedia(curr.path, "Web");
						
						//selected page path to UI
						if(uiHandler != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("id", id);
							bundle.putString("url", curr.path);

							// The page reaches the UI side only through this message (what 5, keys
							// "id" and "url"); the worker thread never touches the WebView.
							Message msg = new Message();
							msg.what = 5;
							msg.setData(bundle);
							uiHandler.sendMessage(msg);							
						}
						
					} else {
						long now = System.nanoTime() / 1000000;
						if (0 < start && curr.duration <= (now - start)) {
							if (sched != null)
								sched.StopMedia(curr.path);
							// Clearing curr and skipping the sleep makes the very next pass start
							// the following page.
							curr = null;
							continue;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		timer.start();
		return true;
	}

	public void stop() {
		// Clearing run lets the worker leave its loop within one 100 ms sleep; join then waits for
		// it, so no scheduler call follows the return.
		run = false;
		if (timer != null) {
			try {
				timer.join();
			} catch (InterruptedException e) {
			}
			timer = null;
		}
	}

	
	private class Url {
		final String path;
		final long duration;

		public Url(String path, long duration) {
			this.path = path;
			this.duration = duration;
		}
	}
}
