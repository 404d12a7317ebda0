/*
 * Writes GPS tracks as KML files and packs them for sending. CreateFileStream writes the document
 * header. OpenFileSection and CloseFileSection wrap each coordinate run, CloseFileStream writes
 * the closing tags, and every write adds its byte count to the FILE_SIZE preference. PackInZip
 * later checks each .kml in dirpath through CheckFileCorrectness, which closes blocks left open.
 * It moves tracks without coordinates to BadTracks and zips the others into numbered archives in
 * ToSend, together with group.txt, points.wpt, photos and text files. It then deletes what was
 * packed and records each photo's archive in the photo_log preference through the JSON helpers.
 * The static context must be set by the two-argument constructor before any method that reads
 * preferences, broadcasts or opens files.
 */
package com.valranor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerImpl {

	private static final String Tag = "ValraNor__FileManagerImpl";
	/**
	 * Static, so it is shared by every instance: the last two-argument constructor call sets it
	 * for all, and the no-argument constructor leaves whatever was set before.
	 */
	private static Context context = null;
	/**
	 * Used as a plain string prefix ("dirpath + name") in most methods, so it must end with a path
	 * separator for those paths to land inside the folder.
	 */
	private String dirpath;

	/**
	 * Preference key holding the running total of bytes written to track files by CountFileSize.
	 */
	public static final String FILE_SIZE = "file_size";

	/**
	 * Pack *.kml files to *.zip archives in the ToSend folder,
	 * empty tracks are moved to the BadTracks folder
	 * @return true - at least one archive was created
	 * 		   false - nothing was packed
	 */
	public boolean PackInZip()
	{
		// The preferences supply pref_member, which names the member's Sended and BadTracks
		// subfolders, and photo_log, which maps photos to the archives that hold them.
		SharedPreferences params = PreferenceManager.getDefaultSharedPreferences(context);

		File dir = new File(dirpath);
		//zip only kml
		FileFilter filter_kml = new FileFilterImpl("kml");
		// listFiles returns null when dirpath cannot be listed; the loops below then throw a
		// NullPointerException, which the catch at the end turns into a false result with no
		// broadcast.
		File[] files = dir.listFiles(filter_kml);
		//zip 2 pictures
		FileFilter filter_jpg = new FileFilterImpl("jpg");
		File[] filesjpg = dir.listFiles(filter_jpg);
		//zip 2 text
		FileFilter filter_txt = new FileFilterImpl("txt");
		File[] filestxt = dir.listFiles(filter_txt);
		try {
			// One slot each for the track, group.txt and points.wpt, plus every photo and text
			// file. Example: 2 photos, 2 text files (one of them group.txt) and points.wpt give 7
			// slots.
			int arr_size = filesjpg.length + filestxt.length + 3;
			Compress c = new Compress();
			int zipcount = 0;
			// File sorts by path string, so names compare character by character: track10.kml
			// comes before track2.kml.
			Arrays.sort(files);
			for(File f:files)
			{
				Log.v("GPSServise", "Pack zip "+String.valueOf(zipcount));
				// A fresh array per track; unfilled slots stay null.
				String[] str_files = new String[arr_size];
				// The check can rewrite f on disk to close coordinate blocks, so the packed file
				// may differ from what was first recorded.
				int file_ckeck = CheckFileCorrectness(f);
				if (file_ckeck == FILE_OK) {
					/* add a kml and txt file to a zip object */
					String filename = f.getName();
					// if file is already named track.kml
					if ("track.kml".equalsIgnoreCase(filename)) {
						str_files[0] = dirpath + filename;
						Log.i(Tag, "Pack " + dirpath + filename);
					} else {
						Log.i(Tag, "Rename file first: " + f.getName());
						String newname = dirpath + "track.kml";
						File newfile = new File(newname);
						if (f.renameTo(newfile)) {
							str_files[0] = newname;
							// f now points at the renamed file so the delete after a successful
							// zip removes the right one.
							f = new File(newname);
							Log.i(Tag, "File was renamed: " + f.getName());
						}
						else {
							Log.i(Tag, "File was not renamed: " + f.getName());
							continue;	// kept for the next packing, not packed without its track
						}

					}
					// Index 0 is the track; optional files fill the next free slots in order.
					int nextIndex = 1;
					/* here group.txt is included in the zip*/
					File fgrouptxt = new File(dirpath+"group.txt");

					if(fgrouptxt.exists())
					{
						str_files[nextIndex] = dirpath + fgrouptxt.getName();
						nextIndex+=1;
					}

					File fpoints = new File(dirpath + "points.wpt");

					if (fpoints.exists()) {
						str_files[nextIndex] = dirpath + fpoints.getName();
						nextIndex+=1;
					}
					// photos and descriptions not yet packed by an earlier archive
					int i = nextIndex;
					// Photos are deleted after the first successful archive, so the exists() test
					// keeps later tracks in the same run from listing them again.
					for (File fjpg : filesjpg) {
						if (fjpg.exists()) {
							str_files[i] = dirpath + fjpg.getName();
							i++;
						}
					}
					// Skips one slot after the photos. Continuing the example: track 0, group.txt
					// 1, points.wpt 2, photos 3 and 4, i becomes 5, text starts at 6, and slot 5
					// stays null.
					nextIndex = i + 1;
					i = nextIndex;
					for (File ftxt : filestxt) {
						// group.txt already sits in its own slot and is excluded here, as it is
						// from deletion below.
						if (!ftxt.getName().equals("group.txt") && ftxt.exists()) {
							str_files[i] = dirpath + ftxt.getName();
							i++;
						}
					}
					/* next free index for the archive name */
					int last_index = Math.max(GetLasFileIndex("zip",dirpath+"ToSend"), GetLasFileIndex("zip",dirpath+"Sended/"+params.getString("pref_member", "")));
					// Only when both folders fail to list is the track left unpacked for a later
					// run.
					if (last_index >= 0){
						String zip_part = "track" + String.valueOf(last_index) + ".zip";
						String zipName = dirpath + "ToSend/" + zip_part;
						/**	create a zip archive */
						c.SetFileNames(str_files, zipName);
						/** pack the files into the archive */
						if (c.zip())
						{
							/** archive is created, delete the packed files */
							// delete kml file
							if (f.exists()) {
								// The points file and the track are removed only once zip()
								// reports success; on failure everything stays in place for the
								// next run.
								if (f.delete())
									Log.e(Tag, "file " + f.getPath() + "was delete");
								else
									Log.e(Tag, "file " + f.getPath() + "was not delete");
							}
							// delete points.wpt file
							if (fpoints.exists()) {
								if (fpoints.delete())
									Log.e(Tag, "file " + fpoints.getPath() + "was delete");
								else
									Log.e(Tag, "file " + fpoints.getPath() + "was not delete");
							}
							// photo_log is a JSON object whose photo_info is either an array of
							// entry strings or a single entry string, as written by replace.
							String sbase_array = params.getString("photo_log", "");
							JSONObject obj = null;
							// With no stored log, obj stays null and arr stays empty, so no entry
							// is matched below; unparsable text becomes an empty object, for which
							// both lookups fail and arr ends up null.
							if (!sbase_array.equals("")) {
								try {
									obj = new JSONObject(sbase_array);
								} catch (JSONException e) {
									e.printStackTrace();
									obj = new JSONObject();
								}
							}
							JSONArray arr = new JSONArray();
							if (obj != null) {
								try {
									arr = obj.getJSONArray("photo_info");
								} catch (JSONException e) {
									e.printStackTrace();
									arr = null;
								}
							}
							// replace stores a single entry as a plain string rather than an
							// array, so that case is wrapped into a one-element array here.
							if (arr == null && obj != null) {
								try {
									String temp_obj = obj.getString("photo_info");
									arr = new JSONArray();
									arr.put(temp_obj);
								} catch (JSONException e) {
								}
							}
							JSONObject new_arr = new JSONObject();
							// delete jpg file
							for (File fjpg : filesjpg) {
								if (arr != null && fjpg.exists()) {	// an earlier archive deleted the photos it packed
									new_arr = replace(fjpg.getName(), zip_part, "", "", arr);
									// keep the update for the next photo
									JSONArray updated = new_arr.optJSONArray("photo_info");
									// replace returns an object, not an array; its photo_info
									// holds a string when one entry remains, so it is rewrapped
									// the same way before the next photo.
									if (updated == null && new_arr.has("photo_info")) {
										updated = new JSONArray();
										updated.put(new_arr.optString("photo_info"));
									}
									if (updated != null)
										arr = updated;
								}
								// Each listed photo is deleted whether or not the log held an
								// entry for it.
								if (fjpg.delete())
									Log.e(Tag, "file " + fjpg.getPath() + " was delete");
								else
									Log.e(Tag, "file " + fjpg.getPath() + " was not delete");
							}
							Log.i(Tag, new_arr.toString());
							// The log is rewritten only when replace produced entries, so a run
							// without photos leaves the stored log untouched.
							if (new_arr.length() > 0) {
								SharedPreferences.Editor editor = params.edit();
								editor.putString("photo_log", new_arr.toString());
								editor.commit();
							}
							// delete descriptions file
							for (File ftxt : filestxt) {
								// group.txt is kept because every track in this run packs it; it
								// is removed once after the loop.
								if (!ftxt.getName().equals("group.txt")) {
									if (ftxt.delete())
										Log.e(Tag, "file " + ftxt.getPath() + "was delete");
									else
										Log.e(Tag, "file " + ftxt.getPath() + "was not delete");
								}
							}
							// Counts only archives that zip() reported as created; this decides
							// the return value and the broadcast text.
							zipcount++;
						}
					}
				} else if (file_ckeck == FILE_EMPTY){
					// Tracks with no coordinates are not packed but moved into the member's
					// BadTracks folder, created on first use.
					String bad_dir_name = dirpath + "BadTracks/" + params.getString("pref_member", "");
					File bad_dir = new File(bad_dir_name);
					if(!bad_dir.exists()) {
						Log.i(Tag, "!bad_dir.exists(). create");
						bad_dir.mkdirs();
					}
					int fileindex = GetLasFileIndex("kml", bad_dir_name);
					if (fileindex >= 0){
						// Numbered after the highest trackN.kml already there, e.g. track4.kml
						// when track3.kml exists, so moved tracks never overwrite each other.
						File moved = new File(bad_dir_name+"/"+"track"+String.valueOf(fileindex)+".kml");
						if(f.renameTo(moved))
							Log.i(Tag, "File "+moved.getAbsolutePath() + "was moved successfull");
						else
							Log.i(Tag, "File "+moved.getAbsolutePath() + "moved failed");
					}

				}
			}
			// Removed after all tracks, even when nothing was packed.
			File fgrouptxt = new File(dirpath + "group.txt");
			if (fgrouptxt.exists())
				fgrouptxt.delete();
			Intent intent = new Intent();
			intent.setAction("club_update_activity_intent");
			// Reports "packed/total", e.g. "2/3" when two of three tracks were archived.
			intent.putExtra("text",String.valueOf(zipcount)+"/"+String.valueOf(files.length));
			context.sendBroadcast(intent);
			if(zipcount == 0)
			{
				Log.v(Tag,"Nothing to Pack");
				return false;
			}
			Log.v(Tag,"Packed");
			return true;
		} catch (NullPointerException e) {
			Log.e(Tag, "NullPointerException PackAndSend");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns FILE_OK or FILE_EMPTY. A file that cannot be read is treated as empty, as is a file
	 * with no coordinates tag at all, since zero blocks equal zero empty blocks. Blocks missing
	 * their closing tag are closed by writing to f.
	 */
	private int CheckFileCorrectness(File f)
	{
		String filecontent = "";
		try {
			filecontent = readFileAsString(f.getPath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int result = FILE_OK;
		if (filecontent.length() <= 0)
			result = FILE_EMPTY;

		if(result == FILE_OK) {

			int oldStartindex = 0;
			int blockscount = 0;
			int emptyblocks = 0;
			boolean iscorrectblock = true;

				// At the top of each pass iscorrectblock is true: the first branch leaves it
				// unchanged and the second resets it after repairing, so only a following opening
				// tag can make it false.
				while (true) {
					//find start tag
					int startindex = filecontent.indexOf("<coordinates>", oldStartindex);
					if (startindex == -1)
						break;
					blockscount += 1;
					// The opening tag is 13 characters, so startindex now points at its closing
					// '>' and block text begins at startindex + 1. Example: a tag found at 100
					// gives startindex 112 and text from 113.
					startindex += 12;
					oldStartindex = startindex;
					//find back end tag
					int backindex = filecontent.indexOf("</coordinates>", startindex);
					//find new start tag
					int newblockindex = filecontent.indexOf("<coordinates>", startindex);
					// A block is well formed when its closing tag appears before the next opening
					// tag; with no later block the flag keeps its true value.
					if (newblockindex != -1) {
						if (backindex < newblockindex && backindex != -1)
							iscorrectblock = true;
						else
							iscorrectblock = false;
					}


					//block is closed, check whether it holds coordinates
					if (backindex != -1 && iscorrectblock) {
						// Equal indexes mean the closing tag follows the opening tag directly, an
						// empty block.
						if (startindex + 1 != backindex) {
							String str = filecontent.substring(startindex + 1, backindex);
							if ("".equals(str) || !CheckonSpace(str)) {
								emptyblocks += 1;
								continue;
							}
							continue;
						} else {
							emptyblocks += 1;
							continue;
						}
					}
					// close coordinates block if next block present
					else if (!iscorrectblock) {
						// The unclosed block runs up to the next <Placemark>; the three closing
						// tags are inserted right before it and the whole file is rewritten.
						// firstpart ends exactly at that Placemark index, because startindex +
						// str.length() + 1 equals it.
						int newindex = filecontent.indexOf("<Placemark>", startindex);
						String str = filecontent.substring(startindex + 1, newindex);
						int coordlength = 1;
						if (str.length() != 0)
							coordlength = str.length() + 1;
						String firstpart = filecontent.substring(0, startindex + coordlength);
						String endpart = filecontent.substring(str.length() + startindex + 1, filecontent.length());
						String body = firstpart + "</coordinates>\n" + "</LineString>\n" + "</Placemark>\n" + endpart;
						try {
							FileOutputStream newstream = new FileOutputStream(f, false);
							newstream.write(body.getBytes());
							newstream.close();
						} catch (IOException ignored) {
						}
						// Working on the repaired text keeps later searches aligned with what is
						// now on disk; the insertion lies past oldStartindex, so the scan position
						// stays valid.
						filecontent = body;
						iscorrectblock = true;
						if ("".equals(str) || !CheckonSpace(str)) {
							emptyblocks += 1;
							continue;
						}
						continue;
					} else {
						String str;
						// The last block has no closing tag. Its text runs to </Folder> if
						// present, otherwise to end of file; a blank tail is just counted as empty
						// and the file is left as is.
						int endindex = filecontent.indexOf("</Folder>", startindex);
						if (endindex == -1) {
							str = filecontent.substring(startindex + 1, filecontent.length());
						} else {
							str = filecontent.substring(startindex + 1, endindex);
						}
						if ("".equals(str) || !CheckonSpace(str)) {
							emptyblocks += 1;
							continue;
						}
						String body;
						boolean isAppend = true;
						// Without </Folder> the full footer is appended to the file; with it, the
						// three closing tags are inserted before </Folder> and the file is
						// rewritten in place.
						if (endindex == -1) {
							body = "</coordinates>\n" + "</LineString>\n" + "</Placemark>\n" + "</Folder>\n" + "</Document>\n";
						} else {
							int coordlength = 1;
							if (str.length() != 0)
								coordlength = str.length() + 1;
							String firstpart = filecontent.substring(0, startindex + coordlength);
							String endpart = filecontent.substring(str.length() + startindex + 1, filecontent.length());
							body = firstpart + "</coordinates>\n" + "</LineString>\n" + "</Placemark>\n" + endpart;
							isAppend = false;
						}
						try {
							FileOutputStream newstream = new FileOutputStream(f, isAppend);
							newstream.write(body.getBytes());
							newstream.close();
						} catch (IOException ignored) {
						}
						continue;
					}
				}
			//if all block is empty set to this track FILE_EMPTY
			if(blockscount == emptyblocks)
				result = FILE_EMPTY;
			}
		return result;
	}

	/**
	 * True when str holds any character other than space, newline or carriage return; tabs count
	 * as content.
	 */
	private boolean CheckonSpace(String str)
	{
		for(int i = 0; i < str.length(); i++)
		{
			if(str.charAt(i) != ' ' && str.charAt(i) != '\n' && str.charAt(i) != '\r')
				return true;
		}
		return false;
	}


	public static String readFileAsString(String filePath)
			throws java.io.IOException{
		// The buffer is sized to the file length at call time and filled by one read call; bytes
		// are decoded with the platform default charset.
		byte[] buffer = new byte[(int) new File(filePath).length()];
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(filePath));
			f.read(buffer);
		} finally {
			if (f != null) try { f.close(); } catch (IOException ignored) { }
		}
		return new String(buffer);
	}

	/**
	 * Returns one more than the largest number found in names of the form trackN.ext, 1 for a
	 * folder with no such files, or -1 when the folder cannot be listed.
	 */
	public int GetLasFileIndex(String ext, String path)
	{
		int lastindex = 0;
		List<Integer> list = new ArrayList<>();
		/* get all files with the given extension from the folder */
		File dir = new File(path);
		try {
			FileFilter filter_zip = new FileFilterImpl(ext);
			File[] files_zip = dir.listFiles(filter_zip);
			for(File f:files_zip)
			{
				String filename = f.getName();
				int pointindex = filename.indexOf(".");
				int index = -1;
				try {
					// Skips the first five characters (the length of "track") and parses up to the
					// first dot: track12.zip gives 12, while track.kml parses an empty string and
					// is skipped.
					index = Integer.parseInt(filename.substring(5, pointindex));
				} catch (NumberFormatException ignored) { }
				if(index >= 0)
					list.add(index);
			}
			//sort descending
			if(list.size() > 1)
				Collections.sort(list, Collections.reverseOrder());
			//find last int
			if(list.size() > 0) {
				// After the descending sort the first element is the largest number.
				for (Integer i : list) {
					lastindex = i;
					break;
				}
			/* get last integer value from file names and add 1, so the next new
			 file will have name corresponding to that integer value */
			}
			lastindex+=1;
			return lastindex;
		}catch (NullPointerException e)
		{
			return -1;
		}
	}

	/**
	 * write group name to file
	 * @param groupname
	 */
	public void CreateGroupFile(String groupname)
	{
		try {
			// Overwrites group.txt each time; PackInZip adds it to every archive of a run and
			// deletes it afterwards. Write errors are ignored.
			File groupfile = new File(dirpath, "group.txt");
			FileWriter writer = new FileWriter(groupfile);
			writer.append(groupname);
			writer.flush();
			writer.close();
		} catch (IOException ignored) {

		}
	}

	/**
	 * write point name to a file
	 * @param filename
	 * @param pointname
	 */
	public void CreatePointNameFile(String filename, String pointname)
	{
		try {
			// File(dirpath, name) works with or without a trailing separator. A name ending in txt
			// is picked up by PackInZip, packed and then deleted.
			File groupfile = new File(dirpath, filename);
			FileWriter writer = new FileWriter(groupfile);
			writer.append(pointname);
			writer.flush();
			writer.close();
		} catch (IOException ignored) {

		}
	}

	/**
	 * write point description to a file
	 * @param filename
	 * @param description
	 */
	public void CreatePointDescriptionFile(String filename, String description)
	{
		try {
			// Same behavior as CreatePointNameFile: overwrites the file and ignores write errors.
			File groupfile = new File(dirpath, filename);
			FileWriter writer = new FileWriter(groupfile);
			writer.append(description);
			writer.flush();
			writer.close();
		} catch (IOException ignored) {

		}
	}

	/**
	 * Leaves dirpath null and the shared context unchanged.
	 */
	public FileManagerImpl()
	{

	}
	/**
	 * Sets the shared static context for every instance, as well as this instance's folder.
	 */
	public FileManagerImpl(Context _context,String _dirpath)
	{
		context = _context;
		dirpath = _dirpath;
	}

	public int CountFileSize(String toWireStr)
	{
		// Both handles refer to the same default preferences file, so the read and the write use
		// one stored total.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		int filesize = settings.getInt(FILE_SIZE, 0);
		// Adds the encoded byte length, not the character count. Example: a stored 1000 plus a
		// 52-byte string stores and returns 1052. Nothing here resets the total.
		filesize += toWireStr.getBytes().length;
		settings_editor.putInt(FILE_SIZE, filesize);
		settings_editor.commit();
		Log.i("CountFileSize", "String length (bytes) = " + String.valueOf(toWireStr.getBytes().length));
		Log.i("CountFileSize", "file length (bytes) = " + String.valueOf(filesize));
		return filesize;
	}

 	public java.io.FileOutputStream CreateFileStream()
	{
		java.io.FileOutputStream coordstream = null;
		// Always writes to dirpath/track.kml: an existing one is first renamed aside so the new
		// track starts in an empty file.
		File f = new File(dirpath + "track.kml");
				if (!f.exists()) {
					try {
						// openFileOutput creates track.kml in the app's private files directory;
						// the stream below opens dirpath/track.kml itself in append mode, creating
						// it if needed.
						context.openFileOutput("track.kml", Context.MODE_PRIVATE).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// The old track takes the next free number, e.g. track4.kml when track3.kml
					// exists. If the rename fails, the header is appended to the existing file.
					String newname = dirpath + "track" +
							String.valueOf(GetLasFileIndex("kml", dirpath)) + ".kml";
					File newfile = new File(newname);
					boolean success = f.renameTo(newfile);
					if (!success) {
						Log.e(Tag,"CreateFileStream(): f.renameTo(newfile) == false");
					}
				}
				try {
			 // Returns null if the file cannot be opened; the header ends inside <Folder>, so
			 // OpenFileSection must come next.
			 coordstream = new java.io.FileOutputStream(f,true);
					String str = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"+
					"<Document xmlns=\"http://earth.google.com/kml/2.0\">\n"+
							"<name>LiveGPSTracking TrackMaker</name>\n"+
								 "<visibility>1</visibility>\n"+
							"<Style id=\"route\"></Style>\n" +
								"<Folder>\n" +
									"<name>Tracklogs</name>\n" +
										 "<visibility>1</visibility>\n";
					coordstream.write(str.getBytes());
					coordstream.flush();
					CountFileSize(str);
				} catch (IOException | NullPointerException e) {}
		return coordstream;
	}

	public void CloseFileStream(java.io.FileOutputStream coordstream,boolean isUnavailable)
	{
		String str;
		// With false, an open coordinate section is closed as well; with true, only Folder and
		// Document are closed, for when no section is open. A null stream writes nothing and adds
		// nothing to the size.
		if(isUnavailable == false)
					str  = "</coordinates>\n"+
							  "</LineString>\n"+
								"</Placemark>\n"+
							"</Folder>\n"+
					     "</Document>\n";
		else
					str  = "</Folder>\n"+
					     "</Document>\n";
				try{
					coordstream.write(str.getBytes());
					coordstream.flush();
					coordstream.close();
					CountFileSize(str);
				} catch (IOException e) {
					 e.printStackTrace();
				} catch (NullPointerException ignored) {}
	}

	public void CloseFileSection(java.io.FileOutputStream coordstream)
	{
		// Ends the section opened by OpenFileSection; no flush, so the bytes may stay buffered
		// until the next flush or close.
		String str = "</coordinates>\n"+
				"</LineString>\n"+
				"</Placemark>\n";
		try{
			coordstream.write(str.getBytes());
			CountFileSize(str);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException ignored) {}
	}

	public void OpenFileSection(java.io.FileOutputStream coordstream)
	{
		// Ends right after <coordinates> with no newline, so coordinates written next sit directly
		// inside the tag. A section never closed is closed later by CheckFileCorrectness.
		String str =
			"<Placemark>\n"+
				"<name>Tracklogs</name>\n"+
					"<Style>\n"+
						"<LineStyle>\n"+
							"<color>FF0000FF</color>\n"+
							"<width>2</width>\n"+
						"</LineStyle>\n"+
					"</Style>\n"+
						 "<LineString>\n"+
							"<coordinates>";
		try{
			coordstream.write(str.getBytes());
			CountFileSize(str);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException ignored){}
	}

	public String GetCurrentTime(String spltr,int numparams)
	{
		Calendar c = Calendar.getInstance();
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);

		String curTime = "";
		// 1 gives hours, 2 hours and minutes, 3 adds seconds, each zero-padded; e.g. 9:05:07 with
		// ":" and 3 gives "09:05:07". Any other count gives an empty string.
		switch (numparams)
		{
			case 1:
				curTime = String.format("%02d",hours);
				break;
			case 2:
				curTime = String.format("%02d%s%02d",hours,
						spltr,
						minutes);
				break;
			case 3:
				curTime = String.format("%02d%s%02d%s%02d",hours,
						spltr,
						minutes,
						spltr,
						seconds);
				break;
		}
		return curTime;
	}

	public String GetCurrentDate(String spltr)
	{
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Day, month, year order; Calendar months start at zero, hence month + 1. With an empty
		// separator this gives ddMMyyyy.
		return String.format("%02d%s%02d%s%02d",
				day,
				spltr,
				month+1,
				spltr,
				year
			    );
	}

	public boolean IsDateActive(String start, String end)
	{
		/* returns true if the current date is between start and end (inclusive),
	   * 	 false in other case
	   * 	 */
		boolean result = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date_start;
		try {
			date_start = sdf.parse(start);
			Date date_end = sdf.parse(end);
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			String spltr = "-";
			// Formats the current moment in the same pattern as the bounds, dropping milliseconds,
			// so a bound equal to the current second counts as inside.
			String curDate = String.format("%02d%s%02d%s%02d",
					year,
					spltr,
					month+1,
					spltr,
					day
			);
			String curTime = GetCurrentTime(":",3);
			String curDateTime = curDate +" "+curTime;
			Date date_today = sdf.parse(curDateTime);
			// Both ends are inclusive; a bound that fails to parse leaves the result false.
			if(date_today.compareTo(date_end) < 0 || date_today.compareTo(date_end) == 0)
				if(date_today.compareTo(date_start) > 0 || date_today.compareTo(date_start) == 0)
					result = true;
		} catch (ParseException ignored) {
			ignored.printStackTrace();
		}

		return result;
	}

	public java.io.FileOutputStream CreateLogStream() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		java.io.FileOutputStream logStream = null;
		File sdCard = Environment.getExternalStorageDirectory();
		// Logs live under ValraNor/Logs on external storage, one file per member name, or per
		// current date (ddMMyyyy) when no member is stored.
		String logsPath = sdCard.getAbsolutePath() + "/ValraNor/Logs/";
		File log_dir = new File(logsPath);
		if (!log_dir.exists()) {
			Log.i(Tag, "!log_dir.exists(). create dir");
			if (log_dir.mkdirs()) {
				// Returns null when the folder cannot be created.
				logStream = GetLogFile(logsPath, settings.getString("pref_member", GetCurrentDate("")) + ".txt");
			} else {
				Log.e(Tag, "log_dir.mkdirs() return false. Logs directory cannot be created");
			}
		} else {
				logStream = GetLogFile(logsPath, settings.getString("pref_member", GetCurrentDate("")) + ".txt");
		}
		return logStream;
	}

	public void WriteToLog(java.io.FileOutputStream logStream, String message)
	{
		try{
			// Each message gets CRLF and is flushed at once; a null stream is caught and only
			// printed.
			logStream.write((message+"\r\n").getBytes());
			logStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {e.printStackTrace();}
	}

	private java.io.FileOutputStream GetLogFile(String path, String filename)
	{
		java.io.FileOutputStream wrtstreem = null;
		File f = new File(path+filename);
		// A log over 1 MiB (1048576 bytes) is deleted so writing starts a fresh file; otherwise
		// new lines are appended.
		if(f.length() > 1048576){
			f.delete();
			f = new File(path+filename);
		}
		try {
			wrtstreem = new java.io.FileOutputStream(f,true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(Tag,"FileNotFound "+path+filename);
		} catch (NullPointerException ignored) {}
		return wrtstreem;
	}

	public void CloseLogFile(java.io.FileOutputStream logStream)
	{
		try{
			logStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException ignored) {
		}
	}

	/**
	 * Holds the fields of one photo_log entry as used by replace, with send_status matching the
	 * entry's status key.
	 */
	public class PhotoInfo {
		String file_name;
		String file_user_name;
		String date_create;
		String arch_name;
		String date_send;
		String send_status;

		public void SetFileName(String name){
			file_name = name;
		}

		public void SetUserName(String name){
			file_user_name = name;
		}

		public void SetArchName(String name){
			arch_name = name;
		}

		public void SetDateCreate(String date){
			date_create = date;
		}

		public void SetDateSend(String date){
			date_send = date;
		}

		public void SetSendStatus(String status){
			send_status = status;
		}

		public String GetFileName(){
			return file_name;
		}

		public String GetUserName(){
			return file_user_name;
		}

		public String GetArchName(){
			return arch_name;
		}

		public String GetDateCreate(){
			return date_create;
		}

		public String GetDateSend(){
			return date_send;
		}

		public String GetSendStatus(){
			return send_status;
		}

	}


	/**
	 * Status codes; CheckFileCorrectness returns FILE_OK or FILE_EMPTY.
	 */
	public static final int FILE_OK = 1;
	public static final int FILE_EMPTY = 2;
	public static final int FILE_BAD_WITH_COORDS = 3;

	/**
	 * Finds the first entry whose file_name matches and rebuilds it: non-empty arguments replace
	 * arch_name, date_send and status, empty ones keep the stored values. Entries missing any of
	 * the six keys throw, are left unchanged, and the search continues.
	 */
	public static JSONObject replace(String file_name, String arch_name, String date_send, String status, JSONArray from) {
		List<JSONObject> objs = asList(from);
		for(int i = 0; i < objs.size(); i++) {
			JSONObject obj = objs.get(i);
			try {
				if (obj.getString("file_name").equals(file_name)) {
					String f_name = obj.getString("file_name");
					String f_user_name = obj.getString("file_user_name");
					String f_date_create = obj.getString("date_create");
					String f_arch_name = obj.getString("arch_name");
					String f_date_send = obj.getString("date_send");
					String f_status = obj.getString("status");
					// The rebuilt entry goes to the end: entries A, B, C with B matched come out
					// as A, C, B.
					objs.remove(i);
					JSONObject file_info = new JSONObject();
					file_info.put("file_name", f_name);
					file_info.put("file_user_name", f_user_name);
					file_info.put("date_create", f_date_create);
					if (!arch_name.equals("")) {
						file_info.put("arch_name", arch_name);
					} else {
						file_info.put("arch_name", f_arch_name);
					}
					if (!date_send.equals("")) {
						file_info.put("date_send", date_send);
					} else {
						file_info.put("date_send", f_date_send);
					}
					if (!status.equals("")) {
						file_info.put("status", status);
					} else {
						file_info.put("status", f_status);
					}
					objs.add(file_info);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// accumulate stores one entry as a plain string and two or more as an array; with no
		// entries photo_info is absent and the object is empty.
		JSONObject ja = new JSONObject();
		for(JSONObject object : objs){
			try {
				ja.accumulate("photo_info",object.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ja;
	}

	public static JSONArray remove(final int idx,final JSONArray from) {
		final List<JSONObject> objs = asList(from);
		// idx counts only the entries that parsed, since asList drops the rest; an out-of-range
		// idx throws IndexOutOfBoundsException.
		objs.remove(idx);

		final JSONArray ja = new JSONArray();
		for (final JSONObject obj : objs) {
			// Unlike replace, entries are put back as objects rather than strings.
			ja.put(obj);
		}

		return ja;
	}

	public static List<JSONObject> asList(final JSONArray ja) {
		final int len = ja.length();
		final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			JSONObject obj = null;
			try {
				// Each element is read as a string and parsed into an object; elements that fail
				// to parse are printed and dropped, so the list can be shorter than the array.
				String sobj = ja.getString(i);
				obj = new JSONObject(sobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}
	/**
	 * Returns the file names of entries whose arch_name equals the given archive, e.g. the photos
	 * recorded for track8.zip; unparsable entries or entries missing a key are skipped.
	 */
	public static ArrayList<String> GetPhotoName(String arch_name,JSONArray from){
		ArrayList<String> result = new ArrayList<>();
		for (int i = 0; i < from.length(); i++) {
			JSONObject obj = null;
			try {
				String sobj = from.getString(i);
				obj = new JSONObject(sobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				if (obj != null && obj.getString("arch_name").equals(arch_name)) {
					result.add(obj.getString("file_name"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
