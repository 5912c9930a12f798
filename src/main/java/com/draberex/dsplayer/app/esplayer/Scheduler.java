/*
 * Runs a background thread that keeps a local playlist file in step with a playlist published by a
 * server, and exposes the active schedule to the rest of the player. On a check, a missing
 * playlist file makes updatePlayList fetch the server XML, download and unzip its archive into
 * _playlist, and write a properties file. A later pass reads that file into Schedule objects and
 * swaps them in under the object lock, which getCurrentSchedule, usedFile and newPlaylist also
 * take. An inner client keeps a socket to a local watcher process; it can force a re-fetch through
 * newPlaylist, and SendSchedule, StartMedia and StopMedia report over the same socket.
 */
package com.draberex.dsplayer.app.esplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.draberex.dsplayer.app.esplayer.data.HttpRequest;
import com.draberex.dsplayer.app.esplayer.data.Schedule;
import com.draberex.dsplayer.app.esplayer.data.XmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Scheduler extends Thread {
	private final String TAG = "esPlayer.scheduler";
	
	/**
	 * The update_date attribute acts as the playlist version and becomes uuid; down_url gives the
	 * archive to download.
	 */
	private final String _NODE_ROOT = "playlist";
	private final String _ATTR_ROOT_UPDATE = "update_date";
	private final String _ATTR_ROOT_ZIP_PATH = "down_url";
	
	private final String _NODE_SCHEDULE = "schedule";
	private final String _ATTR_SCHEDULE_UID = "uid";
	private final String _ATTR_SCHEDULE_START = "start_time";
	private final String _ATTR_SCHEDULE_END = "end_time";
	
	/**
	 * Properties file under rootPath whose presence decides whether run fetches from the server or
	 * loads locally.
	 */
	private final String _FILE_PLAYLIST = "playlist.ebiz";
	/**
	 * Used to rename archive entries, e.g. "abc/content.xml" becomes "abc.ebiz" under _playlist.
	 */
	private final String _FILE_CONTENT = "/content.xml";
	private final String _EXT_CONTENT = ".ebiz";
	
	/**
	 * The %s receives the URL-encoded device name from Configuration.
	 */
	private final String _WEB_PLAYLIST = "/PlayList/%s/playlist/playlist.xml";
	
	private final String rootPath;
	private File playlist;
	private final Handler uiHandler;

	/**
	 * Volatile because Close sets it from another thread while run and the watcher client both
	 * poll it.
	 */
	private volatile boolean destroyed = false;
	private boolean on = true;
	/**
	 * Empty means no playlist is loaded; otherwise holds the update_date of the loaded playlist.
	 */
	private String uuid = "";
	private Schedule defaultSched = null;
	/**
	 * Together with defaultSched, replaced only while holding this object's lock.
	 */
	private LinkedList<Schedule> scheds = new LinkedList<Schedule>();
		
	private Thread watchClient = null;
	/**
	 * Assigned by the watcher thread and read by the sender methods on other threads, hence
	 * volatile.
	 */
	public volatile Socket socket = null;
	
	/**
	 * Last accepted watcher version and its elapsedRealtime tick, used to ignore repeats within a
	 * minute.
	 */
	private String schedVer = "";
	private long schedVerTick = 0;
	
	/**
	 * With _reset true an existing playlist file is deleted, so the first check re-fetches from
	 * the server. The constructor starts both the watcher thread and this thread itself, so
	 * callers must not call start again.
	 */
	public Scheduler(String _path, Handler _handler, boolean _reset) {
		rootPath = _path;
		uiHandler = _handler;
		
		StringBuilder t = new StringBuilder();
		t.append(rootPath);
		if( !rootPath.endsWith("/") )
			t.append("/");
		t.append(_FILE_PLAYLIST);
		playlist = new File(t.toString());
		if( _reset && playlist.exists() ) {
			Log.d(TAG, "old playlist remove");
			playlist.delete();
		}
		uuid = "";
	
		if( watchClient == null ) {
			watchClient = new Thread(new WatchProcClient("1.2.2", rootPath));
			watchClient.start();
		}

		// Every field is assigned before this, since run may begin before the constructor returns.
		start();
	}
	
	public void run() {
	    long stopTime = 1000;
	    long checkTime = 5000;
	    // Each pass subtracts 1000 and sleeps 1 s; after a check sets 5000, the passes see 4000,
	    // 3000, 2000, 1000, then 0, so a check runs about every 5 s.
	    long checkDelta = 0;
	
	    while (!destroyed) {
	    	try {
		    	// While scheduling is disabled the loop only sleeps, and the countdown is left as
		    	// it was.
		    	if (!Configuration.getInstance().isSchedule()) {
		    		// schedule check disabled
		    		Log.d(TAG, "Not check schedule");
		    		try { Thread.sleep(stopTime); } catch (InterruptedException e) { }
		    		continue;
		    	}
	
		    	checkDelta -= stopTime;
		    	if( checkDelta > 0 ) {
					try { Thread.sleep(stopTime); } catch (InterruptedException e) { }
					continue;
		    	}
		    	checkDelta = checkTime;
		    	
		    	// check file
		    	if( !playlist.exists() ) {
					if( uiHandler != null ) {
			    		Message msg = new Message();
			    		msg.what = 3;
			    		Bundle data = new Bundle();
			    		data.putString("txt", "로드중...");
			    		msg.setData(data);
						uiHandler.sendMessage(msg);
					}
		    		// On success checkDelta 0 and continue (skipping the final sleep) make the
		    		// next pass reach -1000 and check at once, taking the load branch since the
		    		// file now exists and uuid is empty.
		    		if( this.updatePlayList() ) {
		    			checkDelta = 0;
		    			uuid = "";
		    			continue;
		    		}
		    	} else if (uuid.isEmpty()) {
		    		Log.d(TAG, String.format("load playlist %s", playlist.getAbsolutePath()));
		    		Properties p = new Properties();
					try (FileInputStream in = new FileInputStream(playlist)) {
						p.load(in);
					} catch (IOException e) {
		        		Log.e(TAG, String.format("Failed to load playlist file, %s", e.getLocalizedMessage()));
						// The continue skips the end-of-loop sleep, so the next pass counts down
						// from here.
						checkDelta = checkTime;
						continue;
					}

		    		Schedule sched_default = null;
		    		LinkedList<Schedule> sched_events = new LinkedList<Schedule>();
		    		String u = p.getProperty("uuid");
		    		
		    		Iterator<Object> iter = p.keySet().iterator();
		    	    while (iter.hasNext()) {
		    	    	String key = (String)iter.next();
		    	    	if ("uuid".equals(key))
		    	    		continue;
			    	    String period = p.getProperty(key);
			    	    Log.d(TAG, String.format("load schedule, %s / %s", key, period));
			    	    // Entries are written as "start/end", so empty start and end give "/" and
			    	    // mark the default schedule.
			    	    if( period.trim().equals("/") ) {
			    	    	// load default schedule
			    	    	Log.d(TAG, String.format("Load default schedule, %s", key));
			    	    	sched_default = new Schedule(rootPath, String.format("_playlist/%s", key), period);
			    	    	if( sched_default.load() == false ) {
			    	    		Log.w(TAG, String.format("Failed to load schedule, %s", key));
			    	    		sched_default = null;
			    	    		// Clearing u skips the swap below, and newPlaylist deletes the
			    	    		// file so the next check fetches again.
			    	    		u = "";
			        			newPlaylist();
			        			break;
			    	    	}
			    	    } else {
			    	    	// load event schedule
			    	    	Log.d(TAG, String.format("Load event schedule, %s, %s", key, period));
			    	    	Schedule sched = new Schedule(rootPath, String.format("_playlist/%s", key), period);
				    	    if( sched.load() == false ) {
			    	    		Log.w(TAG, String.format("Failed to load schedule, %s", key));
				    	    	sched = null;
			    	    		u = "";
			        			newPlaylist();
			        			break;
				    	    }
				    	    sched_events.add(sched);
			    	    }
		    	    }
		    	    
		    	    // The old Schedule objects are deleted and the new ones installed under the
		    	    // lock, so synchronized readers see either the old set or the new one;
		    	    // defaultSched stays null if no "/" entry was found.
		    	    if( !u.isEmpty() ) {
		    	    	synchronized (this) {
		    	    		if( defaultSched != null ) {
		    	    			defaultSched.delete();
		    	    		}
		    	  
		    	    		for(Schedule ss : scheds) {
		    	    			ss.delete();
		    	    		}
		    	    		scheds.clear();
		    	    	
		    	    		uuid = u;
		    	    		defaultSched = sched_default;
		    	    		scheds = sched_events;
		    	    	}
		    	    	
		    	    	if( !u.isEmpty() ) {
		    	    		SendSchedule(u);
		    	    	}
		    	    }
		    	}

		    	// Sent on every check pass while a playlist is loaded, not just once; the log
		    	// names what 4 as _WHAT_START.
		    	if( !uuid.isEmpty() ) {
		    		if( uiHandler != null ) {
			    		Log.d(TAG, "Send to parent, _WHAT_START"); 		
			    		Message msg = new Message();
			    		msg.what = 4;
						uiHandler.sendMessage(msg);
		    		}
		    	}
		    	checkDelta = checkTime;
	    	} catch (Exception e) {
	    		Log.e(TAG, String.format("Raised exception %s", e.getLocalizedMessage()));
	    	}
	    	
			try {
				Thread.sleep(stopTime);
			} catch (InterruptedException e) { }
	    }
	}
	
	/**
	 * Synchronized with the swap in run and with the readers; also called from the watcher thread.
	 * uuid is cleared only when the file existed.
	 */
	public synchronized void newPlaylist() {
		if( playlist.exists() ) {
			playlist.delete();
			uuid = "";
		}
  	  
   	  	if( defaultSched != null ) {
   	  		defaultSched.delete();
   	  	} 
   	  	defaultSched = null;
   	  		
    	for(Schedule ss : scheds) {
    		ss.delete();
    	}
    	scheds.clear();		
	}
	
	public void Close() {
		// Both loops exit at their next flag check, after at most one 1 s sleep; closing the
		// socket ends the watcher client's read.
		destroyed = true;
		if( socket != null ) {
			try { socket.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * URLEncoder form-encodes spaces as '+', which is turned into %20 for URL paths, e.g. "Lobby
	 * 1" becomes "Lobby%201". If encoding fails the input is returned unchanged.
	 */
	private String encode(String value) {
		String result = value;
		try {
			result = URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * Returns true only once the properties file has been written; every failure returns false,
	 * and the later ones also call newPlaylist to clear partial state.
	 */
	public boolean updatePlayList() {
		Log.d(TAG, "updatePlayList");
		try {
			StringBuilder result = new StringBuilder();
			try {
				String url = String.format(_WEB_PLAYLIST, encode(Configuration.getInstance().Name()));
				if( HttpRequest.get(Configuration.getInstance().Address(), url, result) == false ) {
					Log.w(TAG, "Failed to load server playlist xml");
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, String.format("Failed to load server playlist xml, %s", e.getLocalizedMessage()));
				return false;
			}
			
			// verify xml
			XmlParser.node node = XmlParser.getNode(result.toString(), _NODE_ROOT);
			if( node == null )
				return false;

			String file = node.getAttr(_ATTR_ROOT_ZIP_PATH);
			String curr = node.getAttr(_ATTR_ROOT_UPDATE);
			Log.d(TAG, String.format("playlist uuid %s / %s, %s", uuid, curr, file));
			if( file.isEmpty() || curr.isEmpty() ) {
				// invalid xml
				return false;
			}
			
			// An update_date equal to the loaded uuid means nothing to download.
			if( curr.equals(uuid) ) {
				// not changed 
				return false;
			}
			Log.d(TAG, String.format("Download new schedule, %s / %s", uuid, curr));
			
			String fileName = MainActivity.getName(file);
			// Only the file-name part of down_url is encoded; the two parts parseUrl returns are
			// passed to download.
			String[] r = MainActivity.parseUrl(file.replace(fileName, encode(fileName)));
			
			StringBuilder t = new StringBuilder();
			t.append(rootPath);
			if( !rootPath.endsWith("/") )
				t.append("/");
			t.append(fileName);
			// The archive lands in rootPath under its own name and is deleted in the finally block
			// whether or not extraction succeeds.
			File target = new File(t.toString());
			if( target.exists() )
				target.delete();
			
			if( HttpRequest.download(r[0], r[1], target) == false ) {
				return false;
			}

			// unzip to contents
			ZipInputStream zin = null;
			FileOutputStream fout = null;
			try { 
		        zin = new ZipInputStream(new FileInputStream(target)); 
				ZipEntry entry;
				while( (entry = zin.getNextEntry()) != null ) {
					if( entry.isDirectory() ) {
				        Log.d(TAG, String.format("zip : dir  : %s", entry.getName() ));
				        continue;
					}
					
					// Any entry whose name contains "playlist" anywhere is skipped.
					if( entry.getName().indexOf(_NODE_ROOT) >= 0 ) {
						// playlist entries are not extracted
						continue;
					}
					
			        String outFileName = entry.getName().replace(_FILE_CONTENT, "") + _EXT_CONTENT;
			        Log.d(TAG, String.format("zip : file : %s / %s", entry.getName(), outFileName ));
			        t.setLength(0);
			        t.append(rootPath);
			        if( !rootPath.endsWith("/") )
			        	t.append("/");
			        t.append("_playlist/");
			        File outDir = new File(t.toString());
			        t.append(outFileName);
			        File outFile = new File(t.toString());
			        // An entry that resolves outside _playlist, such as one naming a parent
			        // directory, is skipped.
			        if( !outFile.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator) ) {
			        	Log.w(TAG, String.format("zip : skip : %s", entry.getName() ));
			        	continue;
			        }
			        fout = new FileOutputStream(outFile); 
		          
			        // ZipInputStream reports end of stream at the end of the current entry, so
			        // this copies one entry; the wrappers stay unclosed because closing them would
			        // close zin.
			        BufferedInputStream in = new BufferedInputStream(zin);
			        BufferedOutputStream out = new BufferedOutputStream(fout); 
			        int b;
		            byte[] buffer = new byte[4096];
			        while ((b = in.read(buffer)) >= 0) 
		                out.write(buffer, 0, b);
		            out.flush();
		            // Nulled after closing so the finally block closes only a stream left open by
		            // a failure.
		            fout.close();
		            fout = null;
				}
				zin.closeEntry(); 
				zin.close();
				
			} catch (Exception e) { 
				Log.d(TAG, String.format("Failed to unzip file, %s, %s", target.getAbsolutePath(), e.getLocalizedMessage()));
				newPlaylist();
				return false; 
			} finally { 
				if (zin != null) 
					try { zin.closeEntry(); zin.close(); } catch(IOException e) {} 
				if (fout != null) 
					try { fout.close(); } catch(IOException e) {}
				// clearup
				target.delete();
			} 

			// Holds uuid set to update_date plus one entry per schedule, uid mapped to
			// "start/end"; run reads this file back later.
			Properties p = new Properties();
			p.setProperty("uuid", curr);
			
			// save playlist xml
			for ( XmlParser.node child = node.findChildNode(_NODE_SCHEDULE); child != null; child = child.nextNode() ) {
				String start = child.getAttr(_ATTR_SCHEDULE_START);
				String end = child.getAttr(_ATTR_SCHEDULE_END);
				String uid = child.getAttr(_ATTR_SCHEDULE_UID);
				p.setProperty(uid, String.format("%s/%s", start, end));
  				
				// These objects only check that each schedule loads; they are not kept, and run
				// builds its own from the saved file.
				Schedule sched = new Schedule(rootPath, String.format("_playlist/%s", uid), String.format("%s/%s", start, end), uiHandler);
	    		if( sched.load() == false ) {
		    		Log.w(TAG, String.format("Load schedule failed, %s", uid));
		    		newPlaylist();
	  			  	return false;
	    		}
			}
			Log.d(TAG, String.format("Make playlist file, %s", playlist.getAbsolutePath()));
			if( playlist.exists() )
				playlist.delete();
			try {
				playlist.createNewFile();
			} catch (IOException e) {
				newPlaylist();
				return false;
			}
			try (FileOutputStream out = new FileOutputStream(playlist)) {
				p.store(out, "dsplayer.playlist");
			}
			
		} catch (Exception e) {
			Log.e(TAG, String.format("Failed to load server playlist xml, %s", e.getLocalizedMessage()));
			return false;
		}
		
		return true;
	}
	
	/**
	 * The first event schedule whose checkStartEnd accepts the current time wins, in list order;
	 * otherwise the default is returned, which may be null.
	 */
	public synchronized Schedule getCurrentSchedule() {
		Log.d(TAG, String.format("getCurrentSchedule, %d", scheds.size()));
		
		// search schedule event at current time 
		String check = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss").format(new Date(System.currentTimeMillis()));
		Log.d(TAG, String.format("check current time schedule, %s", check));
		for( Schedule s : scheds ) {
			if( s.checkStartEnd(check) )
				return s;
		}			
		
		// return default schedule 
		Log.d(TAG, String.format("return default schedule, %s", check));
		return defaultSched;
	}
	
	/**
	 * Returns true if the default or any event schedule reports using the file.
	 */
	public synchronized boolean usedFile ( File _file ) {
		
		if( defaultSched != null ) {
			if( defaultSched.usedFile(_file)  )
				return true;
		}
		for( Schedule s : scheds ) {
			if( s.usedFile(_file)  )
				return true;
		}
		
		return false;
	}
	
	public boolean removeOldSchedule () {
		Log.d(TAG, "removeOldSchedule");
		StringBuilder t = new StringBuilder();
		t.append(rootPath);
		if( !rootPath.endsWith("/") )
			t.append("/");
		t.append("_playlist");

		File[] list = new File(t.toString()).listFiles();
		for( File k : list ) {
			Log.d(TAG, k.getName());
		}	
		
		return true;
	}
  
	/**
	 * Reads destroyed and writes socket, schedVer and schedVerTick of the enclosing Scheduler.
	 */
	class WatchProcClient implements Runnable {
  		private String packageName = "com.draberex.dsplayer.app.esplayer";
  		private String version = "";
  		private String rootPath = "";
  		private PrintWriter out = null;
    	private BufferedReader in = null;
		
		  public WatchProcClient ( String _ver, String _root ) {
			  version = _ver;
			  rootPath = _root;
		  }

		  /**
		   * Connects to a local watcher on port 12111, registers with one newline-ended JSON line,
		   * then reads newline-delimited JSON requests. Any exception closes everything and
		   * retries after 1 s, until Close.
		   */
		  public void run () {
				while( !destroyed && Thread.currentThread().isInterrupted() == false ) {
					try {		
						// The socket is shared with SendSchedule, StartMedia and StopMedia, which
						// write to the same connection.
						socket = new Socket( "127.0.0.1", 12111 );
				 	  	out = new PrintWriter( socket.getOutputStream(), true );
				 	  	in = new BufferedReader( new InputStreamReader(socket.getInputStream()) );

				 	  	try {
				 	  		JSONObject obj = new JSONObject();
				 	  		obj.put("cmd", "Register");
				 	  		obj.put("name", packageName);
				 	  		obj.put("path", rootPath);
				 	  		obj.put("version", version);
				 		  	out.print( obj.toString() + "\n" );
				 		  	out.flush();
				 	  	} catch (JSONException e) {
				 	  		Log.e(TAG, String.format("WatchProcClient: Raised exception, %s", e.getLocalizedMessage()));
				 	  	}
				 	  	
						String msg;
						// Close closes the socket, so the blocked readLine throws and the catch
						// below ends this pass.
						while( null != socket ) {
							msg = in.readLine();
							JSONTokener tokener = new JSONTokener(msg);
							JSONObject obj = (JSONObject)tokener.nextValue();
							if( !"Request".equals(obj.getString("cmd")) )
								continue;
							if( !"schedule".equals(obj.getString("action")) )
								continue;

							// Example: version V accepted at tick 10000 is ignored again at 50000
							// (40 s later) but accepted at 80000 (70 s later); a tick of 0 means
							// nothing accepted yet.
							String verStr = obj.getString("update_date");
							long tick = SystemClock.elapsedRealtime();
							if( verStr.equals(schedVer) && 0 != schedVerTick && 60000 >= (tick - schedVerTick) ) {
								// check only one minute.
								continue;
							}
								
							schedVerTick = tick;
							schedVer = verStr;
							// Deleting the playlist makes run fetch from the server at its next
							// check.
							newPlaylist();
						}
					} catch (Exception e) {
						Log.e(TAG, String.format("Exception %s", e.getLocalizedMessage()));
					  	if( null != in ) {
					  		try { in.close(); } catch (IOException e1) { }
					  	}
					  	if( null != out ) {
							  out.close();
					  	}
					  	if( null != socket ) {
					  		try { socket.close(); } catch (IOException e1) { }
					  	}
					  	try { Thread.sleep(1000); } catch (InterruptedException e1) { }
					}
				}
			}
  	  }
  	
  	/**
  	 * Builds a new writer on the shared socket per call and swallows any failure, so a missing or
  	 * broken connection drops the message silently.
  	 */
  	private void SendSchedule( String uuid_ ) {
  		if( socket == null ) {
  			return;
  		}
 	
  		try {
  			PrintWriter outw = new PrintWriter( socket.getOutputStream(), true );
  	  		JSONObject obj = new JSONObject();
			obj.put("cmd", "Schedule");
	  		obj.put("uuid", uuid_);
		  	outw.print( obj.toString() + "\n" );
		  	outw.flush();
  		} catch (Exception e) {
  	  	}
	}
  	
	/**
	 * The action joins "Start" and type, e.g. type "Video" gives "StartVideo"; time is local time
	 * as yyyyMMddHHmmss.
	 */
	public void StartMedia( String path, String type ) {
  		Log.d(TAG, String.format("StartMedia, %s / %s", path, type) );
  		if( socket == null ) {
  			return;
  		}
  		
		Date start = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String name = MainActivity.getName(path);
 		
  		try {
			PrintWriter outw = new PrintWriter( socket.getOutputStream(), true );
  	  		JSONObject obj = new JSONObject();
			obj.put("cmd", "Event");
			obj.put("action", String.format("Start%s", type));
			obj.put("name", name);
			obj.put("time", format.format(start));
		  	outw.print( obj.toString() + "\n" );
		  	outw.flush();
  		} catch (Exception e) {
  	  	}
	}
  	
	/**
	 * Same line format as StartMedia, with the fixed action "StopMedia".
	 */
	public void StopMedia( String path ) {
  		Log.d(TAG, String.format("StopMedia, %s", path) );
  		if( socket == null ) {
  			return;
  		}
  		
		Date start = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String name = MainActivity.getName(path);
 		
  		try {
			PrintWriter outw = new PrintWriter( socket.getOutputStream(), true );
  	  		JSONObject obj = new JSONObject();
			obj.put("cmd", "Event");
			obj.put("action", "StopMedia");
			obj.put("name", name);
			obj.put("time", format.format(start));
		  	outw.print( obj.toString() + "\n" );
		  	outw.flush();
  		} catch (Exception e) {
  	  	}
	}
   
}
