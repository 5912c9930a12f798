/*
 * Shows a list of image files on a surface one after another, each for its own duration. The
 * worker thread started by start waits until surfaceCreated has stored the holder and set init. It
 * then draws each picture once, scaled to the view size, and polls every 100 ms until that
 * picture's time is up. surfaceCreated starts the worker if none is running and surfaceDestroyed
 * stops it, so the cycle follows the surface's lifetime. Each draw and each expiry is reported to
 * the scheduler.
 */
package com.draberex.dsplayer.app.esplayer.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.draberex.dsplayer.app.esplayer.Scheduler;
import com.draberex.dsplayer.app.esplayer.data.CircularList;

public class ImageViewer extends SurfaceView implements InterfaceViewer,
		SurfaceHolder.Callback {

	private static final String TAG = "esPlayer.ImageViewer";

	private final CircularList<Image> images = new CircularList<Image>();
	private volatile boolean run = false;
	/**
	 * False until the surface exists; while it is false the worker only sleeps in 100 ms steps,
	 * since sh is still null.
	 */
	private volatile boolean init = false;
	private long start = 0;
	/**
	 * Holder stored by surfaceCreated; the worker locks and posts canvases through it.
	 */
	private SurfaceHolder sh = null;
	private Image curr = null;

	private int x = 0;
	private int y = 0;
	/**
	 * w and h come from the constructor and size the rectangle each bitmap is stretched into.
	 */
	private int w = 0;
	private int h = 0;

	private Thread timer = null;

	private Scheduler sched = null;

	public ImageViewer(Context context, int x, int y, int width,
			int height, Scheduler sched) {
		super(context);

		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;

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

		getHolder().addCallback(this);

		Log.d(TAG, "Image viewer, initialize");
	}

	/**
	 * Case-insensitive duplicates give -1; otherwise the duration is scaled by 1000 to
	 * milliseconds and the new count is returned.
	 */
	public int addMedia(String path, int duration, boolean sound) {
		for (Image i : images) {
			if (path.toLowerCase().equals(i.path.toLowerCase())) {
				Log.w(TAG, "addMedia: exist media list, " + path);
				return -1;
			}
		}
		images.add(new Image(path, duration * 1000));
		return images.size();
	}

	public boolean start() {
		Log.d(TAG, "Image Viewer start");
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

					long begin = System.nanoTime() / 1000000;
					if (curr == null) {
						start = begin;
						
						curr = images.next();
						if (curr == null) {
							Log.e(TAG, "not found image info");
							run = false;
							continue;
						}

						// Each image is drawn once, when it becomes current; the surface keeps
						// showing it until the next draw.
						Canvas cv = null;
						try {
							cv = sh.lockCanvas(null);
							synchronized (sh) {
								Bitmap img = BitmapFactory.decodeFile(
										curr.path, null);
								// The null source rectangle takes the whole bitmap, and the
								// destination stretches it to w by h from the top-left, ignoring
								// aspect ratio.
								cv.drawBitmap(img, null, new Rect(0, 0, w, h),
										new Paint());
								if (sched != null)
									sched.StartMedia(curr.path, "Image");
							}
						} catch (Exception e) {
							// A failed decode or draw is only logged; curr and start stay set, so
							// the slot still lasts its full duration before the next image.
							Log.e(TAG, String.format(
									"draw image failed, %s, %s", curr.path,
									e.getMessage()));
						} finally {
							// Posting in finally, and only when lockCanvas returned a canvas,
							// keeps a failed draw from leaving the surface locked.
							if (cv != null)
								sh.unlockCanvasAndPost(cv);
						}
					} else {
						long now = System.nanoTime() / 1000000;
						if (0 < start && curr.duration <= (now - start)) {
							if (sched != null)
								sched.StopMedia(curr.path);
							curr = null;
							continue;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				
				Log.d(TAG, "Image Viewer finish");
			}
		};
		timer.start();
		return true;
	}

	public void stop() {
		run = false;
		if (timer != null) {
			try {
				timer.join();
			} catch (InterruptedException e) {
			}
			timer = null;
		}
	}

	/**
	 * Setting init releases a waiting worker; start runs here only when no worker is active.
	 */
	public void surfaceCreated(SurfaceHolder sh) {
		Log.d(TAG, "surfaceCreated: called");
		this.sh = sh;
		init = true;
		if (run == false)
			start();
	}

	public void surfaceChanged(final SurfaceHolder sh, final int format,
			final int width, final int height) {
		Log.d(TAG, "surfaceChanged: called");
	}

	public void surfaceDestroyed(SurfaceHolder sh) {
		Log.d(TAG, "surfaceDestroyed: called");
		// The worker is stopped and joined before the surface goes away, so no draw follows its
		// destruction.
		stop();
	}

	private class Image {
		final String path;
		final long duration;

		public Image(String path, long duration) {
			this.path = path;
			this.duration = duration;
		}
	}
}
