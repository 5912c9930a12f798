/*
 * Runs the player's single screen. On create it makes the _playlist, _temp and _media folders
 * under the esPlayer folder in external storage. It then either loads the saved settings and
 * starts a Scheduler, or shows a settings form whose OK button saves them and starts one. Messages
 * to the main-thread handler, which the Scheduler and each HtmlViewer are given, update the
 * screen. Showing a schedule stops the old viewers, moves _temp files into _media and prunes
 * _media, then builds one viewer per layout.
 */
package com.draberex.dsplayer.app.esplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draberex.dsplayer.app.esplayer.ctrl.HtmlViewer;
import com.draberex.dsplayer.app.esplayer.ctrl.ImageViewer;
import com.draberex.dsplayer.app.esplayer.ctrl.InterfaceViewer;
import com.draberex.dsplayer.app.esplayer.ctrl.MovieViewer;
import com.draberex.dsplayer.app.esplayer.data.Schedule;

import java.io.File;
import java.util.LinkedList;

/**
 * The player's only screen: asks for the settings once, starts the Scheduler and lays out one
 * viewer per layout of the current schedule.
 */
public class MainActivity extends Activity {
	private static final String TAG = "esPlayer.MainActivity";

	/**
	 * The esPlayer folder in external storage, set in onCreate before setup or the Scheduler can
	 * use it.
	 */
	private String rootPath;
	/**
	 * Stays null until settings exist: it is set in onCreate when a config is found, otherwise
	 * only when the form's OK is pressed, which is why onDestroy checks it.
	 */
	private Scheduler scheduler = null;
	/**
	 * The schedule on screen, compared with equals so a repeated what 4 for the same schedule
	 * leaves the running viewers alone.
	 */
	private Schedule current = null;
	/**
	 * Viewers in layout order, so the index here equals the monitor number an HtmlViewer was built
	 * with, and viewers.get(i) is child i + 1 of screen.
	 */
	private final LinkedList<InterfaceViewer> viewers = new LinkedList<InterfaceViewer>();
	/**
	 * Child 0 stays across schedule changes, and viewers are appended after it.
	 */
	private ViewGroup screen;
	private TextView status;

	/**
	 * Bound to the main looper, so messages sent from any thread are handled on the UI thread,
	 * where views may be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The text comes in the bundle under "txt", and the line stays visible until
			// showSchedule hides it.
			case 3:
				status.setText(msg.getData().getString("txt"));
				status.setVisibility(View.VISIBLE);
				break;
			case 4:
				showSchedule();
				break;
			case 5:
				// The monitor of an HtmlViewer is the index of its layout.
				int id = msg.getData().getInt("id");
				// An id past the end, or one naming a viewer of another kind, is dropped rather
				// than cast.
				if (id < viewers.size() && viewers.get(id) instanceof HtmlViewer)
					((WebView) viewers.get(id)).loadUrl(msg.getData().getString("url"));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		screen = findViewById(R.id.screen);
		status = findViewById(R.id.status);

		// existsConfig is given this storage path, while loadConfig, saveConfig and the Scheduler
		// get rootPath.
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		rootPath = storage + "/esPlayer";
		// Scheduler and Schedule write into these folders and create none.
		for (String dir : new String[] { "_playlist", "_temp", "_media" })
			new File(rootPath, dir).mkdirs();

		if (Configuration.getInstance().existsConfig(storage)) {
			Configuration.getInstance().loadConfig(rootPath);
			scheduler = new Scheduler(rootPath, handler, false);
		} else {
			setup();
		}
	}

	private void setup() {
		// The dialog cannot be cancelled, so without OK no Scheduler starts; the check boxes give
		// the not-down, not-Saturday and not-Sunday flags in that order.
		final View form = getLayoutInflater().inflate(R.layout.setup, null);
		new AlertDialog.Builder(this).setTitle(R.string.setup).setView(form).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Configuration.getInstance().saveConfig(rootPath,
								text(form, R.id.name), text(form, R.id.address),
								text(form, R.id.start), text(form, R.id.stop),
								checked(form, R.id.not_down), checked(form, R.id.not_saturday),
								checked(form, R.id.not_sunday));
						scheduler = new Scheduler(rootPath, handler, true);
					}
				}).show();
	}

	/**
	 * Trimmed, so spaces typed around a value are not saved.
	 */
	private static String text(View form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString().trim();
	}

	private static boolean checked(View form, int id) {
		return ((CheckBox) form.findViewById(id)).isChecked();
	}

	/**
	 * Shows the scheduler's current schedule unless it is the one already on screen.
	 */
	private void showSchedule() {
		Schedule sched = scheduler.getCurrentSchedule();
		// getLayouts gives null for a schedule without layouts
		if (sched == null || sched.getLayouts() == null || (current != null && sched.equals(current)))
			return;
		Log.d(TAG, String.format("show schedule, %s", sched.Path()));

		// Old viewers stop before moveMedia renames or deletes files they may hold open, and
		// current changes only once the old viewers are gone.
		stopViewers();
		moveMedia();
		current = sched;

		// Counts layouts, so the Nth layout's HtmlViewer gets N, the same index it will have in
		// viewers for what 5.
		int monitor = 0;
		for (Schedule.SchedLayout layout : sched.getLayouts()) {
			// win_pos is "x,y,width,height"
			String[] pos = layout.pos.split(",");
			int x = Integer.parseInt(pos[0].trim());
			int y = Integer.parseInt(pos[1].trim());
			int w = Integer.parseInt(pos[2].trim());
			int h = Integer.parseInt(pos[3].trim());

			InterfaceViewer viewer;
			// The type is matched in any case; anything but an image or a hyperlink, streams
			// included, gets a MovieViewer.
			if ("MEDIA_IMAGE".equals(layout.type.toUpperCase()))
				viewer = new ImageViewer(this, x, y, w, h, scheduler);
			else if ("MEDIA_HLINK".equals(layout.type.toUpperCase()))
				viewer = new HtmlViewer(this, x, y, w, h, monitor, handler, scheduler);
			else
				viewer = new MovieViewer(this, x, y, w, h, scheduler);

			// The third argument means "with sound", so audio_mute true plays muted; playtime must
			// parse as an int.
			for (Schedule.SchedItem item : layout.items)
				viewer.addMedia(item.path, Integer.parseInt(item.playtime), !Boolean.parseBoolean(item.mute));
			screen.addView((View) viewer);
			viewers.add(viewer);
			viewer.start();
			monitor++;
		}
		// Hides the status line that what 3 made visible.
		status.setVisibility(View.GONE);
	}

	/**
	 * Downloads land in _temp; before a schedule is shown they move into _media, and files there
	 * that no schedule uses are deleted.
	 */
	private void moveMedia() {
		// Moved files keep their names; the prune then runs over every file in _media, including
		// ones just moved.
		File media = new File(rootPath, "_media");
		for (File f : new File(rootPath, "_temp").listFiles())
			f.renameTo(new File(media, f.getName()));
		for (File f : media.listFiles()) {
			if (!scheduler.usedFile(f)) {
				Log.d(TAG, String.format("remove unused file, %s", f.getName()));
				f.delete();
			}
		}
	}

	private void stopViewers() {
		for (InterfaceViewer viewer : viewers)
			viewer.stop();
		viewers.clear();
		// Keeps child 0; when only that child is left, the count is 0 and nothing is removed.
		screen.removeViews(1, screen.getChildCount() - 1);
	}

	@Override
	protected void onDestroy() {
		stopViewers();
		// scheduler is still null if the settings form was never confirmed.
		if (scheduler != null)
			scheduler.Close();
		super.onDestroy();
	}

	/**
	 * The last segment of a path or URL: "http://h:8091/a/b.zip" gives "b.zip".
	 */
	public static String getName(String path) {
		// With no slash, lastIndexOf gives -1 and the whole string comes back.
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * Splits "http://host:port/path" into { "host:port", "/path" }, as HttpRequest takes them.
	 */
	public static String[] parseUrl(String url) {
		String t = url.replace("http://", "");
		int slash = t.indexOf("/");
		return new String[] { t.substring(0, slash), t.substring(slash) };
	}
}
