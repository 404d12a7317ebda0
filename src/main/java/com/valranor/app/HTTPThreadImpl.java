/*
 * Uploads each zip archive waiting in the ToSend folder to the server on a background thread, in
 * name order. It stops at the first failed archive or when stop() is called. Each archive is read
 * whole, Base64-encoded and posted as a form with the login, event password and crew. A JSON
 * result of ok moves the archive into Sended/<crew> and marks its photos sent in the photo_log
 * preference. Results go to a log file, and broadcasts at the end report the sent count and
 * whether the session succeeded. stop() and the worker share the volatile flag and the current
 * request, so stopping also aborts an upload in flight.
 */
package com.valranor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the archives of the ToSend folder to the club server, off the main thread
 */
public class HTTPThreadImpl implements Runnable {

	private static final String Tag = "ValraNor_HTTPThread";

	private final SharedPreferences settings;
	private final Resources res;
	private final String tracksPath;
	private final FileManagerImpl filemanager;
	private final Context context;
	/**
	 * When true, run ends with an extra broadcast asking the screen to show the summary as a
	 * toast. It may change from another thread while the upload runs, hence volatile.
	 */
	private volatile boolean isActivityEnabled;
	private volatile boolean isStopped;
	/**
	 * The request in flight, or null between archives. stop() reads it once into a local, so it
	 * aborts the object being executed even if Send clears the field meanwhile.
	 */
	private volatile HttpPost post;

	public HTTPThreadImpl(SharedPreferences settings, Resources res, String tracksPath,
			FileManagerImpl filemanager, Context context, int mode)
	{
		this.settings = settings;
		this.res = res;
		this.tracksPath = tracksPath;
		this.filemanager = filemanager;
		this.context = context;
		// mode 2: started by the screen itself
		this.isActivityEnabled = (mode == 2);
	}

	public void setActivityState(boolean isActivityEnabled)
	{
		this.isActivityEnabled = isActivityEnabled;
	}

	public void start()
	{
		isStopped = false;
		// Each call starts a new thread on this same object. isStopped is reset first so that an
		// earlier stop does not end the new run at once.
		new Thread(this, Tag).start();
	}

	public void stop()
	{
		isStopped = true;
		HttpPost current = post;
		if (current != null)
			current.abort();
	}

	@Override
	public void run()
	{
		FileOutputStream logStream = filemanager.CreateLogStream();
		// listFiles returns null when the folder is missing or unreadable; that case is treated as
		// nothing to send, giving 0/0 in the summary.
		File[] zips = new File(tracksPath + "ToSend").listFiles(new FileFilterImpl("zip"));
		if (zips == null)
			zips = new File[0];
		// Sorting by path keeps the order stable, e.g. track1.zip before track2.zip. Names compare
		// as text, so track10.zip sorts before track2.zip.
		Arrays.sort(zips);
		String member = settings.getString("pref_member", "");
		int sended = 0;
		boolean isSuccessSession = true;
		for (File zip : zips) {
			if (isStopped) {
				filemanager.WriteToLog(logStream, "Отправка остановлена.");
				isSuccessSession = false;
				break;
			}
			String result = Send(zip, member);
			filemanager.WriteToLog(logStream, "Архив " + zip.getName() + ": " + result);
			// Any answer other than ok, including exception text returned by Send, ends the
			// session. This archive and all later ones stay in ToSend for the next run.
			if (!"ok".equalsIgnoreCase(result)) {
				isSuccessSession = false;
				break;
			}
			File sended_dir = new File(tracksPath + "Sended/" + member);
			sended_dir.mkdirs();
			// A failed move is only logged; the archive still counts as sent and its photos are
			// still marked.
			if (!zip.renameTo(new File(sended_dir, zip.getName())))
				filemanager.WriteToLog(logStream, "Архив " + zip.getName() + " не перемещён в Sended");
			MarkPhotosSended(zip.getName());
			sended++;
		}
		filemanager.CloseLogFile(logStream);

		// With 2 of 3 archives sent, the label is followed by 2/3.
		String packetcount = res.getString(R.string.tracker_sended) + " " + sended + "/" + zips.length;
		String lastsession = res.getString(R.string.tracker_sendtime) + " " + filemanager.GetCurrentTime(":", 2);
		Intent stopped = new Intent("club_thread_stopped_intent");
		stopped.putExtra("isSuccessSession", isSuccessSession);
		stopped.putExtra("packetcount", packetcount);
		stopped.putExtra("lastsession", lastsession);
		context.sendBroadcast(stopped);
		if (isActivityEnabled) {
			Intent toast = new Intent("club_update_activity_intent");
			toast.putExtra("text", packetcount + "\n" + lastsession);
			toast.putExtra("toast", true);
			context.sendBroadcast(toast);
		}
		context.sendBroadcast(new Intent("club_thread_stop_intent"));
	}

	/**
	 * Post one archive with the event login, event password and crew
	 * @return "ok", the server's error code, or the failure
	 */
	private String Send(File zip, String member)
	{
		HttpParams httpParameters = new BasicHttpParams();
		// Connect and read timeouts are both 3000 ms, so a stalled server fails this archive
		// instead of holding the thread.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("login", settings.getString("pref_login", "")));
			nameValuePairs.add(new BasicNameValuePair("passwd", settings.getString("pref_event_passwd", "")));
			nameValuePairs.add(new BasicNameValuePair("member", member));
			nameValuePairs.add(new BasicNameValuePair("file", zip.getName()));
			// The whole archive is held in memory, and then again as Base64 text about a third
			// larger.
			byte[] data = new byte[(int) zip.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(zip))) {
				in.readFully(data);
			}
			nameValuePairs.add(new BasicNameValuePair("data", Base64.encodeToString(data, Base64.NO_WRAP)));
			post = new HttpPost(Constants.SERVER_URL + "club_send_track.php");
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			String answer = EntityUtils.toString(client.execute(post).getEntity());
			Log.i(Tag, answer);
			// The answer must be a JSON object with a string result field. A non-JSON reply raises
			// JSONException, and its text becomes the returned value.
			return new JSONObject(answer).getString("result");
		} catch (IOException | JSONException | RuntimeException e) {
			// Failures are returned as the exception's text rather than thrown, so run logs them
			// as the archive's result and stops.
			return e.toString();
		} finally {
			// Cleared before the client shuts down, so a stop() after this point finds nothing to
			// abort.
			post = null;
			client.getConnectionManager().shutdown();
		}
	}

	/** photos packed into the archive get their send date and status in the photo log */
	private void MarkPhotosSended(String arch_name)
	{
		String sbase_array = settings.getString("photo_log", "");
		if (sbase_array.equals(""))
			return;
		try {
			JSONObject obj = new JSONObject(sbase_array);
			String date_send = filemanager.GetCurrentDate("-") + " " + filemanager.GetCurrentTime(":", 2);
			// GetPhotoName sees the entries as they were at the start. Each replace call gets the
			// entries of the object returned by the previous call, so the updates build on one
			// another.
			for (String file_name : FileManagerImpl.GetPhotoName(arch_name, PhotoInfo(obj)))
				obj = FileManagerImpl.replace(file_name, "", date_send, "ok", PhotoInfo(obj));
			// commit writes synchronously, which is acceptable on this background thread.
			settings.edit().putString("photo_log", obj.toString()).commit();
		} catch (JSONException e) {
			// A malformed log is only reported; by this point the archive has already been moved
			// and counted.
			Log.e(Tag, "photo_log: " + e.getMessage());
		}
	}

	/** the log's photo_info entries: an array, or one entry on its own */
	private static JSONArray PhotoInfo(JSONObject log) throws JSONException
	{
		JSONArray arr = log.optJSONArray("photo_info");
		// With one entry, org.json accumulate leaves photo_info as a plain string rather than an
		// array. That lone value is wrapped, e.g. {"photo_info":"{...}"} gives ["{...}"].
		return arr != null ? arr : new JSONArray().put(log.getString("photo_info"));
	}
}
