/*
 * Stands in for the Android box that esPlayer runs on: it runs the real MainActivity in
 * Robolectric and does the device's part only. It points the external storage at a folder,
 * delivers BOOT_COMPLETED, types the setup values into the setup form, gives each SurfaceView a
 * surface with a real Canvas, lets MediaPlayer play any source for a few seconds, and prints what
 * the screen shows whenever it changes.
 *
 *   mvn -q test -Dtest=Device -Ddevice.storage=DIR -Ddevice.seconds=N \
 *       -Ddevice.setup=name,host:port,start,stop,notDown,notSaturday,notSunday
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draberex.dsplayer.app.esplayer.MainActivity;
import com.draberex.dsplayer.app.esplayer.R;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs MainActivity under Robolectric in place of the box: storage goes to a folder,
 * BOOT_COMPLETED starts the activity, and the setup dialog is filled from device.setup and
 * confirmed. Then, for device.seconds, it steps the main looper by 100 ms, gives each new
 * SurfaceView a Surface, and prints any change in children, status or playing sources.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	private final Set<View> surfaces = new HashSet<>();
	private final Map<MediaPlayer, DataSource> playing = new HashMap<>();

	/** A surface that lends a real Canvas and tells when a picture is posted on it. */
	private static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
		private final View view;

		Surface(View view) {
			this.view = view;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			ViewGroup.LayoutParams p = view.getLayoutParams();
			// Each lock gives a new blank bitmap and ignores dirty, unlike a real surface, whose
			// canvas draws over its current buffer.
			return new Canvas(Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			String drawn = shadowOf(canvas).getDescription();
			System.out.printf("[screen] %s: %s%n", describe(view), drawn.substring(drawn.lastIndexOf('\n') + 1));
		}
	}

	static String describe(View v) {
		return String.format("%s %d,%d %dx%d", v.getClass().getSimpleName(), (int) v.getX(), (int) v.getY(),
				v.getLayoutParams().width, v.getLayoutParams().height);
	}

	@Test
	public void run() throws Exception {
		File storage = new File(System.getProperty("device.storage", "device"));
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		// Every source reports 3000 ms and prepares with no delay, unlike a real MediaPlayer,
		// which takes the length from the media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		System.out.printf("[device] boot started %s%n", start.getComponent().getShortClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();

		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		if (form != null && form.isShowing()) {
			String[] values = System.getProperty("device.setup", "").split(",", -1);
			int[] texts = { R.id.name, R.id.address, R.id.start, R.id.stop };
			int[] checks = { R.id.not_down, R.id.not_saturday, R.id.not_sunday };
			for (int i = 0; i < texts.length; i++)
				((EditText) form.findViewById(texts[i])).setText(i < values.length ? values[i] : "");
			for (int i = 0; i < checks.length; i++)
				((CheckBox) form.findViewById(checks[i])).setChecked(texts.length + i < values.length
						&& Boolean.parseBoolean(values[texts.length + i]));
			System.out.printf("[device] setup form filled with %s%n", String.join(",", values));
			form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}

		ViewGroup screen = controller.get().findViewById(R.id.screen);
		TextView status = controller.get().findViewById(R.id.status);
		String shown = "";
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("device.seconds", 60);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);

			StringBuilder now = new StringBuilder();
			if (status.getVisibility() == View.VISIBLE)
				now.append(String.format("%n  status: %s", status.getText()));
			for (int i = 1; i < screen.getChildCount(); i++) {
				View v = screen.getChildAt(i);
				now.append(String.format("%n  %s", describe(v)));
				if (v instanceof WebView)
					now.append(" page ").append(shadowOf((WebView) v).getLastLoadedUrl());
				if (v instanceof SurfaceView && surfaces.add(v)) {
					Surface surface = new Surface(v);
					for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())
						callback.surfaceCreated(surface);
				}
			}
			if (!shown.equals(now.toString())) {
				shown = now.toString();
				System.out.printf("[screen]%s%n", shown);
			}
			for (MediaPlayer player : players) {
				DataSource source = player.isPlaying() ? shadowOf(player).getDataSource() : null;
				if (source == null)
					playing.remove(player);
				else if (!source.equals(playing.put(player, source)))
					System.out.printf("[screen] movie started, %d ms, volume %.1f%n", player.getDuration(),
							shadowOf(player).getLeftVolume());
			}
		}
		controller.pause().stop().destroy();
	}
}
