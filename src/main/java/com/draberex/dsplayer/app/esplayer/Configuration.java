/*
 * Keeps the player's settings in a Java properties file and decides whether playback should run
 * right now. The settings are a name, a server address, a daily start/stop time and three day or
 * schedule flags. loadConfig and saveConfig both fill the fields and then call parseAddress, which
 * splits "host:port" into address and port. isRun checks the weekday flags and then the time
 * window, and isSchedule adds the NOTDOWN flag on top of it. A shared instance is offered, but the
 * constructor is public, so separate instances keep separate state.
 */
package com.draberex.dsplayer.app.esplayer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class Configuration {
	private static final String TAG = "esPlayer.Configuration";
	private static final Configuration instance = new Configuration();
	private static final String _CONF_FILE = "esPlayer.ebiz";
	private final String _PROP_NAME = "NAME";
	private final String _PROP_ADDRESS = "ADDRESS";
	private final String _PROP_START = "START";
	private final String _PROP_STOP = "STOP";
	private final String _PROP_NOT_DN = "NOTDOWN";
	private final String _PROP_NOT_SAT = "NOTSATURDAY";
	private final String _PROP_NOT_SUN = "NOTSUNDAY";
	private String name = "";
	/**
	 * This default stays in use until a load or save replaces it; port remains 0 until
	 * parseAddress first runs.
	 */
	private String address = "203.0.113.11";
	private String start = "00:00";
	private String stop = "00:00";
	private int port = 0;
	private boolean notDown = false;
	private boolean notSat = false;
	private boolean notSun = false;
	/**
	 * Used when the address has no port or the text after the colon is not a number.
	 */
	private final int _DEFAULT_WEB_PORT = 8091;
	
	
	public static Configuration getInstance() {
		return instance;
	}

	public Configuration() {
	}
	
	/**
	 * A slash is added only when missing, so "/sdcard" and "/sdcard/" both give
	 * "/sdcard/esPlayer.ebiz".
	 */
	private String getConfPath( String filePath ) {
		if ( !filePath.endsWith( "/" ) ) filePath += "/";
		return filePath + _CONF_FILE;
	}
	
	/**
	 * Looks under an extra "esPlayer/" folder, so "/sdcard" checks
	 * "/sdcard/esPlayer/esPlayer.ebiz", while loadConfig and saveConfig use the given directory
	 * itself.
	 */
	public boolean existsConfig( String filePath ) {
		String confPath = filePath;
		if ( !confPath.endsWith( "/" ) ) confPath += "/";
		confPath += "esPlayer/";
		String path = confPath + _CONF_FILE;
		File file = new File( path );
		return file.exists();
	}
	
	public boolean loadConfig( String filePath ) {
		String confFile = getConfPath( filePath );
		if ( confFile.isEmpty() ) return false;
		File file = new File( confFile );
		if ( !file.exists() ) return false;
		
		Properties prop = new Properties();
		try ( FileInputStream in = new FileInputStream( file ) ) {
			prop.load( in );

			// getProperty returns null for a key the file lacks.
			name = prop.getProperty( _PROP_NAME );
			address = prop.getProperty( _PROP_ADDRESS );
			start = prop.getProperty( _PROP_START );
			stop = prop.getProperty( _PROP_STOP );
			try {
				// parseBoolean yields true only for "true" in any case, and false for anything
				// else, including a missing key.
				notDown = Boolean.parseBoolean( prop.getProperty( _PROP_NOT_DN ) );
			} catch ( Exception e ) {
				notDown = false;
			}
			try {
				notSat = Boolean.parseBoolean( prop.getProperty( _PROP_NOT_SAT ) );
			} catch ( Exception e ) {
				notSat = false;
			}
			try {
				notSun = Boolean.parseBoolean( prop.getProperty( _PROP_NOT_SUN ) );
			} catch ( Exception e ) {
				notSun = false;
			}
			// address에서 포트분리
			parseAddress();
			// The values are logged after parseAddress, so address no longer carries its port
			// here.
			Log.d( TAG, String.format( "Load properties, %s / %s / %s / %s / %d / %b / %b / %b",
					name, address, start, stop, port, notDown, notSat, notSun ) );
			return true;
		} catch ( IOException e ) {
			Log.e( TAG, String.format( "Failed to load properties, %s", e.getLocalizedMessage() ) );
		}
		return false;
	}
	
	/**
	 * Turns "host:8080" into address "host" and port 8080, and "host" into port 8091. It rewrites
	 * address, so a second call finds no colon and resets port to the default. An empty address
	 * leaves port unchanged.
	 */
	public void parseAddress() {
		// address에서 포트분리
		if ( address.isEmpty() ) return;
		int separator = address.indexOf( ":" );
		// Requiring the colon past index 0 means ":80" keeps the whole text as the address and
		// gets the default port.
		if ( separator > 0 ) {
			// an empty or non-numeric port gets the default, as a missing one does
			try {
				port = Integer.parseInt( address.substring( separator + 1 ) );
			} catch ( NumberFormatException e ) {
				port = _DEFAULT_WEB_PORT;
			}
			address = address.substring( 0, separator );
		} else {
			port = _DEFAULT_WEB_PORT;
		}
	}
	
	public boolean saveConfig( String filePath, String name, String address, String start, String stop,
			boolean notDown, boolean notSat, boolean notSun ) {
		String confFile = getConfPath( filePath );
		if ( confFile.isEmpty() ) return false;
		File file = new File( confFile );
		// Deleting and recreating the file means the append-mode stream below writes into an empty
		// file, so only this save is kept.
		if ( file.exists() ) file.delete();
		try {
			file.createNewFile();
		} catch ( IOException e ) {
			Log.e( TAG, String.format( "Failed to save properties, %s", e.getLocalizedMessage() ) );
			return false;
		}

		// The fields change before the file is written, so they hold the new values even if
		// writing fails.
		this.name = name;
		this.address = address;
		this.start = start;
		this.stop = stop;
		this.notDown = notDown;
		this.notSat = notSat;
		this.notSun = notSun;

		Properties prop = new Properties();
		prop.setProperty( _PROP_NAME, name );
		// The address is stored before parseAddress strips it, so the file keeps the "host:port"
		// form.
		prop.setProperty( _PROP_ADDRESS, address );
		prop.setProperty( _PROP_START, start );
		prop.setProperty( _PROP_STOP, stop );
		prop.setProperty( _PROP_NOT_DN, Boolean.toString( this.notDown ) );
		prop.setProperty( _PROP_NOT_SAT, Boolean.toString( this.notSat ) );
		prop.setProperty( _PROP_NOT_SUN, Boolean.toString( this.notSun ) );
		
		// address에서 포트분리
		parseAddress();
		Log.d( TAG, String.format( "Save properties, %s / %s / %s / %s / %d / %b / %b / %b",
				name, address, start, stop, port, this.notDown, this.notSat, this.notSun ) );
		
		try ( FileOutputStream out = new FileOutputStream( file, true ) ) {
			prop.store( out, "esPlayer.configuration" );
			return true;
		} catch ( FileNotFoundException e ) {
			Log.e( TAG, String.format( "Failed to save properties, %s", e.getLocalizedMessage() ) );
		} catch ( IOException e ) {
			Log.e( TAG, String.format( "Failed to save properties, %s", e.getLocalizedMessage() ) );
		}
		return false;
	}
	
	/**
	 * Two parts give a*60+b, so "08:30" gives 510. Three parts give (a*60+b)*60+c. A non-numeric
	 * part throws NumberFormatException.
	 */
	private int str2sec( String duration ) {
		int sec = 0;
		String[] values = duration.split( ":" );
		// 0:0 이라도 들어 있어야 한다.
		if ( 2 > values.length || 3 < values.length ) return sec;
		sec = Integer.parseInt( values[0] ) * 60 + Integer.parseInt( values[1] );
		if ( 3 == values.length )
			sec = sec * 60 + Integer.parseInt( values[2] );
		return sec;
	}
	
	public boolean isRun() {
		boolean run = true;
		int currDay = Calendar.getInstance().get( Calendar.DAY_OF_WEEK );
		if ( notSat && currDay == Calendar.SATURDAY ) return false;
		if ( notSun && currDay == Calendar.SUNDAY ) return false;
		// An empty or "00:00" bound means no time limit, so only the weekday checks above apply.
		if ( start.isEmpty() || stop.isEmpty() || "00:00".equals( start ) || "00:00".equals( stop ) ) return run;
		int startSecond = str2sec( start );
		int stopSecond = str2sec( stop );
		// The current time is formatted with two parts, so it uses the same unit as two-part start
		// and stop values.
		SimpleDateFormat formatter = new SimpleDateFormat( "HH:mm" );
		Date currentDate = new Date( System.currentTimeMillis() );
		int currentSecond = str2sec( formatter.format( currentDate ) );
		// Both bounds are inclusive and lie within one day, so a start later than the stop matches
		// no time.
		if ( startSecond <= currentSecond &&
				currentSecond <= stopSecond ) run = true;
		else run = false;
		return run;
	}
	
	public boolean isSchedule() {
		// With NOTDOWN off this is always true; with it on, it follows isRun.
		return ( !notDown || isRun() );
	}
	
	public String Name() {
		return name;
	}
	
	public String Address() {
		// Joins the stripped host with the parsed port, giving "host:0" if parseAddress has never
		// run.
		return String.format( "%s:%d", address, port );
	}
}
