/*
 * Tests Configuration in a fresh temp folder. Saved settings are written as properties in
 * esPlayer.ebiz and load back, and an address without a port comes back with 8091. isRun and
 * isSchedule follow the start and stop times, the not-down flag and the weekend flags.
 */
package com.draberex.dsplayer.app.esplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	private final String dir;
	/**
	 * A new instance rather than getInstance(), so each test starts from its own settings.
	 */
	private final Configuration conf = new Configuration();

	public ConfigurationTest() throws Exception {
		dir = Files.createTempDirectory("conf").toString();
	}

	private void save(String address, String start, String stop, boolean notDown, boolean notSat, boolean notSun) {
		assertTrue(conf.saveConfig(dir, "lobby", address, start, stop, notDown, notSat, notSun));
	}

	@Test
	public void savedSettingsLoadBack() throws Exception {
		save("127.0.0.1:9000", "08:00", "20:00", true, false, true);
		Properties p = new Properties();
		p.load(new FileInputStream(new File(dir, "esPlayer.ebiz")));
		assertEquals("127.0.0.1:9000", p.getProperty("ADDRESS"));
		Configuration loaded = new Configuration();
		assertTrue(loaded.loadConfig(dir));
		assertEquals("lobby", loaded.Name());
		assertEquals("127.0.0.1:9000", loaded.Address());

		save("127.0.0.1", "08:00", "20:00", false, false, false);
		assertTrue(loaded.loadConfig(dir));
		assertEquals("127.0.0.1:8091", loaded.Address());
	}

	@Test
	public void operatingHours() {
		// now as both start and stop puts the window on the current minute, while other, twelve
		// hours on, misses it.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		String other = Fixture.hm(System.currentTimeMillis() + 12 * 3600000L);
		save("h", now, now, true, false, false);
		assertTrue(conf.isRun());
		save("h", other, other, true, false, false);
		assertFalse(conf.isRun());
		// Outside the hours with the not-down flag set, isSchedule is false; clearing only that
		// flag makes it true.
		assertFalse(conf.isSchedule());
		save("h", other, other, false, false, false);
		assertTrue(conf.isSchedule());

		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// 00:00 to 00:00 runs unless today is the excluded day; the expected value is computed
		// from today, so the test holds on any weekday.
		save("h", "00:00", "00:00", true, true, false);
		assertEquals(day != Calendar.SATURDAY, conf.isRun());
		save("h", "00:00", "00:00", true, false, true);
		assertEquals(day != Calendar.SUNDAY, conf.isRun());
	}
}
