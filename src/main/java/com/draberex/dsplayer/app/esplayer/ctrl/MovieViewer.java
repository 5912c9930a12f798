/*
 * Plays a list of video files or stream addresses through one MediaPlayer bound to this surface.
 * surfaceCreated builds the player and starts the worker thread, and surfaceDestroyed stops the
 * thread before releasing the player. Whenever the player is not playing, the worker takes the
 * next movie, reports it to the scheduler and prepares it. onPrepared then starts playback and
 * records the start time. The worker ends a movie with stop and reset once its duration has
 * elapsed, and onCompletion and onError also stop it, so each route leads back to the not-playing
 * state that loads the next entry.
 */
package com.draberex.dsplayer.app.esplayer.ctrl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.draberex.dsplayer.app.esplayer.Scheduler;
import com.draberex.dsplayer.app.esplayer.data.CircularList;

import java.io.File;
import java.io.IOException;

public class MovieViewer extends SurfaceView implements InterfaceViewer,
		SurfaceHolder.Callback, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private static final String TAG = "esPlayer.MovieViewer";
	private final CircularList<Movie> movies = new CircularList<Movie>();
	/**
	 * Created in surfaceCreated and released in surfaceDestroyed; the worker checks it for null
	 * before each use.
	 */
	private MediaPlayer mp = null;
	private volatile boolean run = false;
	private volatile boolean init = false;
	/**
	 * Millisecond time at which playback began; it is 0 while a movie is being prepared, and the 0
	 * < start test keeps the clock from running before onPrepared.
	 */
	private long start = 0;

	private Thread timer;

	private Scheduler sched = null;

	public MovieViewer(Context context, int x, int y, int width,
			int height, Scheduler sched) {
		super(context);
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

		Log.d(TAG, "Movie viewer, initialize");
	}

	/**
	 * Same duplicate rule as the other viewers: -1 for a case-insensitive match, otherwise the new
	 * count, with the duration scaled to milliseconds.
	 */
	public int addMedia(String path, int duration, boolean sound) {
		for (Movie m : movies) {
			if (path.toLowerCase().equals(m.path.toLowerCase())) {
				Log.w(TAG, "addMedia: exist media list, " + path);
				return -1;
			}
		}
		// A movie without sound is stored as mute and plays at zero volume.
		movies.add(new Movie(path, duration * 1000, !sound));
		return movies.size();
	}

	public boolean start() {
		Log.d(TAG, "Movie Viewer start");
		run = true;

		timer = new Thread() {
			// The current movie lives in the worker thread itself, not in a field of the view.
			Movie curr = null;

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

					// Not playing covers the first pass and any finished, failed or expired movie;
					// each case loads the next entry.
					if (mp != null && mp.isPlaying() == false) {
						start = System.nanoTime() / 1000000;
						curr = movies.next();
						if (curr == null) {
							Log.e(TAG, "not found movie info");
							run = false;
							continue;
						}
						try {
							File f = new File(curr.path);
							Log.d(TAG, String.format(
									"start media, %s, %d, %b, %b", curr.path,
									f.length(), f.exists(), f.canRead()));

							// timing restarts in onPrepared
							start = 0;

							if (sched != null) {
								String type = "Media";
								// Paths beginning with http, rtmp or rtsp are reported as type
								// "Live", anything else as "Media".
								if(curr.path.startsWith("http") || curr.path.startsWith("rtmp") || curr.path.startsWith("rtsp")) {
									type = "Live";
								}
								sched.StartMedia(curr.path, type);
							}
							// reset returns the player to idle, so setDataSource is allowed after
							// a previous movie or an error.
							mp.reset();
							mp.setDataSource(curr.path);
							// The stream type is set after reset and before prepare, replacing the
							// ring stream chosen in surfaceCreated.
							mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
							if (curr.mute) {
								mp.setVolume(0.0f, 0.0f);
							} else {
								mp.setVolume(1.0f, 1.0f);
							}
							mp.prepare();
							try {
								// The one-second pause gives onPrepared time to start playback;
								// without it the next pass could find isPlaying false and skip
								// straight to the following movie.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						} catch (IOException e) {
							// After an IOException the player is not playing, so the next pass
							// moves on to the following entry.
							Log.e(TAG, String.format(
									"play movie failed, %s",
									e.getLocalizedMessage()));
						}
					} else if (mp != null) {
						long now = System.nanoTime() / 1000000;
						if (0 < start && curr.duration <= (now - start)) {
							Log.d(TAG, "duration over, next media");

							if (sched != null)
								sched.StopMedia(curr.path);

							// Stop and reset make isPlaying false, so the next pass loads the next
							// movie.
							mp.stop();
							mp.reset();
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
		run = false;
		if (timer != null) {
			try {
				timer.join();
			} catch (InterruptedException e) {
			}
			timer = null;
		}
	}

	public void surfaceCreated(SurfaceHolder sh) {
		Log.d(TAG, "surfaceCreated: called");
		// The player is created once per surface and bound to it. Setting init afterwards releases
		// the waiting thread; after surfaceDestroyed stopped it, the thread starts again.
		if (mp == null) {
			Log.d(TAG, "surfaceCreated: called, make mediaplayer");
			mp = new MediaPlayer();
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setAudioStreamType(AudioManager.STREAM_RING);
			mp.setDisplay(sh);
		}
		init = true;
		if (run == false)
			start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged: called");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed: called");
		// The worker is joined before the player is released, so it cannot call into a released
		// player.
		init = false;
		stop();
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError: what = " + what + ", extra = " + extra);
		// Besides the log, the error codes are shown on screen.
		Toast.makeText(this.getContext(),
				"onError: what = " + what + ", extra = " + extra,
				Toast.LENGTH_LONG).show();
		if (mp != null) {
			mp.stop();
		}
		// Returning true marks the error as handled, so MediaPlayer does not follow with
		// onCompletion; the stop alone lets the worker advance.
		return true;
	}

	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion: called");
		if (mp != null) {
			mp.stop();
			mp.reset();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "-----------------------------------------------");
		Log.d(TAG, "onPrepared: called");
		if (mp != null) {
			// Timing starts when playback actually begins: a 30 s movie whose preparation took 2 s
			// still plays for the full 30000 ms.
			start = System.nanoTime() / 1000000;
			mp.start();
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	private class Movie {
		final String path;
		final long duration;
		final boolean mute;

		public Movie(String path, long duration, boolean mute) {
			this.path = path;
			this.duration = duration;
			this.mute = mute;
		}
	}
}
