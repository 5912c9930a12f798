/*
 * Loads one schedule's content file, rootPath/path plus ".ebiz", parses it with XmlParser and
 * turns each media_layout node into a SchedLayout with one SchedItem per source node. Stream and
 * link layouts keep the source path as given. Other layouts need a local copy: load looks for it
 * under _temp and then _media with the declared size, and otherwise downloads it into _temp, first
 * posting a progress message to the optional handler. Names of local files are recorded so that
 * usedFile can tell which media the schedule still needs, and checkStartEnd tests a time string
 * against the period given at construction.
 */
package com.draberex.dsplayer.app.esplayer.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draberex.dsplayer.app.esplayer.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;

public class Schedule {

	private final String TAG = "esPlayer.sched";

	private final String _NODE_CONTENT = "ds_content";
	private final String _NODE_LAYOUT = "media_layout";
	private final String _ATTR_LAYOUT_TYPE = "type";
	private final String _ATTR_LAYOUT_POS = "win_pos";
	private final String _NODE_SOURCE = "source";
	private final String _ATTR_SOURCE_SRCSIZE = "source_size";
	private final String _ATTR_SOURCE_SRCPATH = "src_path";
	private final String _ATTR_SOURCE_PLAYTIME = "playtime";
	private final String _ATTR_SOURCE_AUDIOMUTE = "audio_mute";
	private final String _EXT_CONTENT = ".ebiz";

	private final String rootPath;
	private final String path;
	private final String start;
	private final String end;
	private final Handler uiHandler;
	/**
	 * Filled by load in document order and cleared at the start of each load.
	 */
	private final LinkedList<SchedLayout> layouts = new LinkedList<SchedLayout>();
	/**
	 * Base names of local media files referenced by this schedule; load appends to it and usedFile
	 * reads it.
	 */
	private final LinkedList<String> files = new LinkedList<String>();

	public Schedule(String rootpath, String path, String period, Handler _handler) {

		this.rootPath = rootpath;
		this.path = path;

		// A period such as "0900/1800" splits into start "0900" and end "1800". A period with no
		// slash, or one that starts with it, sets both to the whole string. An empty period leaves
		// both empty, which makes checkStartEnd return false.
		if( !period.isEmpty() && period.indexOf("/") > 0 ) {
			String[] strs = period.split("/");
			this.start = strs[0];
			this.end = strs[1];
		}
		else {
			this.start = period;
			this.end = period;
		}

		this.uiHandler = _handler;

		Log.d( TAG, String.format("initialize schedule, %s - %s, %s, %s", this.start, this.end, this.rootPath, this.path) );
	}

	/**
	 * Without a handler, load downloads media without posting progress messages.
	 */
	public Schedule(String rootpath, String path, String period) {
		this(rootpath, path, period, null);
	}

	public String Path() {
		return this.path;
	}

	/**
	 * Schedules match on path alone; period and root are not compared.
	 */
	public boolean equals(Schedule sched) {
		return this.path.equals( sched.Path() );
	}

	/**
	 * Returns true only when every layout and source was processed; after a false return, layouts
	 * may hold the entries built so far. Exceptions thrown inside, such as from a non-numeric
	 * source_size, end in the outer catch and return false.
	 */
	public boolean load() {

		this.layouts.clear();

		try {
			StringBuilder path = new StringBuilder();
			path.append( this.rootPath );
			if( !this.rootPath.endsWith("/") )
				path.append( "/" );
			path.append( this.path );
			path.append( this._EXT_CONTENT );

			File file = new File( path.toString() );
			if( !file.exists() ) {
				Log.e( TAG, String.format("Not found content file, %s", path.toString()) );
				return false;
			}

			StringBuilder buffer = new StringBuilder();
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(file);
				byte[] data = new byte[(int) file.length()];
				fis.read( data );

				buffer.append( new String(data) );
			}
			catch( IOException ex ) {
				Log.e( TAG, String.format("Failed to load content file, %s", ex.getMessage()) );
				return false;
			}
			finally {
				if( fis != null ) {
					try {
						fis.close();
					}
					catch (IOException e) {}
				}
			}

			XmlParser.node content = XmlParser.getNode( buffer.toString(), this._NODE_CONTENT );
			if( content == null ) {
				Log.e( TAG, "Failed to load content file, parser error" );
				return false;
			}

			// Layouts are walked with nextNode, which returns only siblings of the same name, so
			// other children of ds_content are skipped.
			XmlParser.node node_layout = content.findChildNode( this._NODE_LAYOUT );
			while( node_layout != null ) {

				String type = node_layout.getAttr( this._ATTR_LAYOUT_TYPE );
				String pos = node_layout.getAttr( this._ATTR_LAYOUT_POS );

				SchedLayout layout = new SchedLayout( type, pos );
				this.layouts.add( layout );

				XmlParser.node node_source = node_layout.findChildNode( this._NODE_SOURCE );
				while( node_source != null ) {
					String source_size = node_source.getAttr( this._ATTR_SOURCE_SRCSIZE );
					String src_path = node_source.getAttr( this._ATTR_SOURCE_SRCPATH );
					String playtime = node_source.getAttr( this._ATTR_SOURCE_PLAYTIME );
					String mute = node_source.getAttr( this._ATTR_SOURCE_AUDIOMUTE );

					String filename = MainActivity.getName( src_path );

					// These three types, compared case-insensitively, play from the source path
					// itself, so no local file is checked or downloaded for them.
					if( "MEDIA_HLINK".equals( type.toUpperCase() ) ||
						"MEDIA_STREAM_VOD".equals( type.toUpperCase() ) ||
						"MEDIA_STREAM_H264TS".equals( type.toUpperCase() )  ) {
						layout.addItem( src_path, playtime, mute );
					}
					else {
						StringBuilder localfile = new StringBuilder();
						localfile.append( this.rootPath );
						if( !this.rootPath.endsWith("/") )
							localfile.append( "/" );
						// tempdir is taken before the file name is appended, so isDirectChild
						// checks against the _temp directory itself.
						localfile.append( "_temp/" );
						File tempdir = new File( localfile.toString() );
						localfile.append( filename );

						// URLEncoder does form encoding, which turns spaces into "+", so these are
						// rewritten as "%20" for a URL path: "my clip.mp4" becomes "my%20clip.mp4"
						// in src_path.
						src_path = src_path.replace(filename, URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20"));
						String[] paths = MainActivity.parseUrl(src_path);

						File outfile = new File( localfile.toString() );
						// Rejects a name whose canonical path leaves _temp, such as one containing
						// "..", before any file is written.
						if( !isDirectChild( tempdir, outfile ) ) {
							Log.e( TAG, String.format("Invalid media file name, %s", filename) );
							return false;
						}

						// The declared size is the only test that a local copy is complete; zero
						// or a negative value fails the load.
						long size = Long.parseLong(source_size);
						if( 0 >= size ) {
							Log.e( TAG, String.format("File size is zero, check file, %s", filename) );
							return false;
						}

						// A _temp copy of exactly the declared size is used as is; otherwise a
						// matching copy under _media is looked for before downloading.
						if( !outfile.exists() || outfile.length() != size ) {
							File newfile = new File( localfile.toString().replace("_temp", "_media") );
							if( newfile.exists() && newfile.length() == size ) {
								Log.d(TAG, String.format("exist file, %s", outfile.getAbsolutePath()));
								layout.addItem( outfile.getAbsolutePath().replace("_temp", "_media"), playtime, mute );
								this.files.add( filename );
							}
							else {
								Log.d(TAG, String.format("download file, %s, %d -> %s, %d", src_path, size, outfile.getAbsoluteFile(), outfile.length()));

								// Progress text is sent only when a handler was given.
								if( this.uiHandler != null ) {
									Message msg = new Message();
									msg.what = 3;
									Bundle bundle = new Bundle();
									bundle.putString( "txt", String.format("다운로드 진행중... (%s)", filename) );
									msg.setData(bundle);
									this.uiHandler.sendMessage(msg);
								}

								boolean result = HttpRequest.download(paths[0], paths[1], outfile);

								if (!result) {
									Log.e( TAG, String.format("Failed to download schedule media, %s", src_path) );
									// Removes whatever the failed download wrote to _temp before
									// the load fails.
									outfile.delete();
									return false;
								}

								// The item path points at the _media location even though the
								// download went to _temp.
								layout.addItem( outfile.getAbsolutePath().replace("_temp", "_media"), playtime, mute );
								this.files.add( filename );
							}
						}
						else {
							layout.addItem( outfile.getAbsolutePath().replace("_temp", "_media"), playtime, mute );
							this.files.add( filename );
						}
					}

					node_source = node_source.nextNode();
				}
				node_layout = node_layout.nextNode();
			}
		}
		catch( Exception ex ) {
			Log.e( TAG, String.format("Failed to load schedule, %s", ex.getLocalizedMessage()) );
			return false;
		}

		return true;
	}

	/**
	 * Compares strings lexically, so times must share one fixed-width format. Start is inclusive
	 * and end exclusive: with "0900" and "1800", "0900" and "1759" pass and "1800" fails. When
	 * start equals end, as for a period with no slash, only that exact time passes.
	 */
	public boolean checkStartEnd(String strtime) {

		if( this.start.isEmpty() || this.end.isEmpty() )
			return false;

		if( (strtime.compareTo(this.start) == 0) || (strtime.compareTo(this.start) >= 0 && strtime.compareTo(this.end) < 0) ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null rather than an empty list when load found no layouts, so callers must check for
	 * null.
	 */
	public LinkedList<SchedLayout> getLayouts() {
		return (this.layouts.size() > 0) ? this.layouts : null;
	}

	/**
	 * Removes only the .ebiz content file; downloaded media stay on disk.
	 */
	public void delete() {
		StringBuilder path = new StringBuilder();
		path.append( this.rootPath );
		if( !this.rootPath.endsWith("/") )
			path.append( "/" );
		path.append( this.path );
		path.append( this._EXT_CONTENT );

		File file = new File( path.toString() );
		if( file.exists() )
			file.delete();
	}

	/**
	 * Canonical paths resolve "." and "..", so both sides are compared in their resolved form; an
	 * IOException here ends in load's outer catch.
	 */
	private boolean isDirectChild(File dir, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals( dir.getCanonicalFile() );
	}

	/**
	 * Matches on base name only, so a file with the same name in any directory counts as used.
	 */
	public boolean usedFile(File file) {
		for( String name : this.files ) {
			if( name.equals(file.getName()) )
				return true;
		}

		return false;
	}

	/**
	 * One media_layout: its type and win_pos values as raw strings, empty when absent, with its
	 * items in source order.
	 */
	public class SchedLayout {
		public final String type;
		public final String pos;
		public final LinkedList<SchedItem> items = new LinkedList<SchedItem>();

		public SchedLayout(String type, String pos) {
			this.type = type;
			this.pos = pos;
		}

		public void addItem(String path, String playtime, String mute) {
			this.items.add( new SchedItem(path, playtime, mute) );
		}
	}

	/**
	 * One source entry; playtime and mute are the raw value strings, empty when the source lacks
	 * them.
	 */
	public class SchedItem {
		public final String path;
		public final String playtime;
		public final String mute;

		public SchedItem(String path, String playtime, String mute) {
			this.path = path;
			this.playtime = playtime;
			this.mute = mute;
		}
	}
}
