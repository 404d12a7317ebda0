/*
 * Shows the app's preference screen and keeps its stored settings in step with a server. When a
 * password is stored under the pref_in_passwd key, a password dialog must succeed before
 * StartLoadActivity fills in summaries and attaches listeners. Picking a club reads the cached
 * JSON list in pref_master_list, or fetches it with TaskUpdateClubsList when the cache is empty,
 * and shows it through CreateClubsAlert. A chosen club then drives TaskUpdateSettings, which posts
 * to the server, compares the reply with the stored values and writes any change back. All of
 * these steps share the preferences, editor, clubs and clubs_alert fields.
 */
package com.valranor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own change listener, but listeners are attached only in StartLoadActivity,
 * so no change handling runs until the screen is unlocked.
 */
public class SettingsScreen extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	
	/**
	 * Loaded once in onCreate; every write in the class goes through the single editor field and
	 * is followed by commit.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Held as a field so the club dialog's click handler can refresh its summary after a
	 * selection.
	 */
	Preference master;
	/**
	 * Club names in the order of the cached "dat" array, so a dialog position maps straight back
	 * to a name.
	 */
	ArrayList<String> clubs;
	/**
	 * The last club dialog created, kept so that a refreshed list can close it before opening a
	 * new one.
	 */
	AlertDialog clubs_alert;
	/**
	 * Member value captured at creation, before any edit, and compared on the back key to report
	 * whether it changed.
	 */
	private String old_member = "";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated from the resource before any findPreference call can
		// find them.
		addPreferencesFromResource(R.xml.preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = preferences.edit();
		old_member = preferences.getString("pref_member", "");
		// An empty stored password means no lock, so the screen is set up at once; otherwise setup
		// waits for the dialog.
		String def_passwd = preferences.getString(getString(R.string.pref_in_passwd), "");
		//Check for passwd
		if (def_passwd.equals("")) StartLoadActivity();
		else { 
			EnterPropertiesPasswordDlg();
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Replaces the summary with the new value except for checkbox and password keys.
		// Checkboxes deliver a Boolean, which cannot be cast to CharSequence, and password fields
		// keep a fixed message so the value is never shown.
		if(!preference.getKey().equals("pref_auto")  && !preference.getKey().equals(getString(R.string.pref_in_passwd)) &&
				!preference.getKey().equals("pref_external_gps") && !preference.getKey().equals("pref_notification_icon") 
				&& !preference.getKey().equals("pref_event_passwd"))
			preference.setSummary((CharSequence) newValue);
		if(preference.getKey().equals("pref_auto")) {	
			// Written at once, even though returning true also lets the framework store the
			// checkbox value.
			editor.putBoolean("pref_auto", Boolean.valueOf(newValue.toString()));
			editor.commit();
		}
		
		if(preference.getKey().equals("pref_external_gps")) {
			// For a CheckBoxPreference the new value arrives as a Boolean.
			boolean enabled = (Boolean)newValue;
			if (enabled) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Enabling asks for confirmation; the dialog cannot be dismissed, so the user must
				// pick one of the two buttons.
				builder
					    .setTitle(getText(R.string.external_gps_alert_title).toString())
				        .setMessage(getText(R.string.external_gps_alert_message).toString())
				        .setCancelable(false)
				        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				            public void onClick(final DialogInterface dialog, final int id) {
				            	// The framework has already stored true because this method
				            	// returned true, so Cancel writes false and unchecks the box by
				            	// hand.
				            	editor.putBoolean("pref_external_gps", false);
				            	editor.commit();
				            	CheckBoxPreference check_external_gps = (CheckBoxPreference)findPreference("pref_external_gps");
				            	check_external_gps.setChecked(false);
				            	dialog.cancel();
				            }
				        })
				        .setPositiveButton(getString(R.string.extermal_gps_on_btn), new DialogInterface.OnClickListener() {
				        	// Confirming only closes the dialog and leaves the stored value true.
				        	public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
				        	}
				        });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
		if(preference.getKey().equals("pref_notification_icon")) {
			boolean new_value = Boolean.valueOf(newValue.toString());
			NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Turning the option off removes the notification with id Constants.NOTIFICATION;
			// turning it on asks, by broadcast, whichever receiver handles
			// "show_notification_intent" to show it again.
			if (new_value == false) {
				mNM.cancel(Constants.NOTIFICATION);
			} else {
				Intent get_status_intent = new Intent();
				get_status_intent.setAction("show_notification_intent");
				sendBroadcast(get_status_intent);
			}
		}
		// Every change is accepted.
		return true;
	}
	 
	/**
	 * Fills in summaries and attaches listeners. It runs after unlocking and again after a
	 * settings update to show the new values. Each lookup sits in its own NullPointerException
	 * catch, so a preference absent from the XML skips only that item. Calling it again replaces
	 * listeners rather than adding more.
	 */
	private void StartLoadActivity() {
		//Set preferences summary
		@SuppressWarnings("deprecation")
		EditTextPreference in_passwd = (EditTextPreference) findPreference(getString(R.string.pref_in_passwd));
		try {
			in_passwd.setSummary(getString(R.string.pref_passwd_message));
			//Add a listener to detect changes to preferences
			in_passwd.setOnPreferenceChangeListener(this);
		} catch(NullPointerException e) { }
	
		// checkbox auto
		@SuppressWarnings("deprecation")
		CheckBoxPreference check_auto = (CheckBoxPreference)findPreference("pref_auto");
		try {
			check_auto.setOnPreferenceChangeListener(this);
		} catch(NullPointerException e) { }
		
		// checkbox external_gps
		@SuppressWarnings("deprecation")
		CheckBoxPreference check_external_gps = (CheckBoxPreference)findPreference("pref_external_gps");
		try {
			check_external_gps.setOnPreferenceChangeListener(this);
		} catch(NullPointerException e) { }
		
		// checkbox notification icon
		@SuppressWarnings("deprecation")
		CheckBoxPreference notification_icon = (CheckBoxPreference)findPreference("pref_notification_icon");
		try {
			notification_icon.setOnPreferenceChangeListener(this);
		} catch(NullPointerException e) { }
		
		//Pref Event login
		@SuppressWarnings("deprecation")
		Preference login = findPreference("pref_login");
		try { 
			String event_name = preferences.getString("pref_event_name", "");
			// The login row shows the event name when one is stored and falls back to the login
			// otherwise.
			if (event_name.equals("")) {
				String s_login = preferences.getString("pref_login", "");
				login.setSummary(s_login);
			}
			else login.setSummary(event_name);
		} catch(NullPointerException e) { }
		
		//Pref event access
		@SuppressWarnings("deprecation")
		Preference access = findPreference("pref_access");
		try{ 
			String s_access = preferences.getString("pref_access", "");
			access.setSummary(s_access);
		} catch(NullPointerException e) { }
		
		//Pref event send type
		@SuppressWarnings("deprecation")
		Preference send_type = findPreference("pref_send_type");
		try{ 
			String s_send_type = preferences.getString("pref_send_type", "");
			send_type.setSummary(s_send_type);
		} catch(NullPointerException e) { }
		
		@SuppressWarnings("deprecation")
		Preference send_interval = findPreference("pref_send_interval");
		try{ 
			String s_interval = preferences.getString("pref_send_interval", "");
			send_interval.setSummary(s_interval);
		} catch(NullPointerException e) { }
		
		@SuppressWarnings("deprecation")
		Preference prorezhivanie = findPreference("pref_prorezhivanie");
		try{ 
			String s_prorezhivanie = preferences.getString("pref_prorezhivanie", "");
			prorezhivanie.setSummary(s_prorezhivanie);
		} catch(NullPointerException e) { }
		
		
		@SuppressWarnings("deprecation")
		Preference date = findPreference("pref_settings_date");
		try{ 
			// A missing start or end date shows the placeholder "... "; the summary joins both
			// dates with fixed text.
			String date_start = "... ";
			if (!preferences.getString("pref_date_start", "").equals("")) 
				date_start = preferences.getString("pref_date_start", "");
			String date_end = "... ";
			if (!preferences.getString("pref_date_end", "").equals(""))
				date_end = preferences.getString("pref_date_end", "");
			String s_date = "\u0421 " + date_start + " \u043f\u043e " + date_end;
			date.setSummary(s_date);
		} catch(NullPointerException e) { }
		
		//Pref clubs select
		master = findPreference("pref_master");
		try {
			String name = preferences.getString("pref_master_name", "");
			master.setSummary(name);
			//Add a click listener
			master.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
	        		try {
	        			// An empty or malformed cache makes the parse throw; clubs then keeps its
	        			// old value or stays null, which the next line turns into an empty list.
	        			// On a first open with no cache this gives size 0, so the list is fetched.
	        			clubs = ParseClubs(preferences.getString("pref_master_list", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (clubs == null) clubs = new ArrayList<String>();	        			
	    			if (clubs.size() <= 0) {
	    				//Clubs not exists - ask from server
	    				new TaskUpdateClubsList().execute();
	    			} else { 
	    				//Clubs exists - show dialog with list
	    				CreateClubsAlert();
	    			}
	            	return true;
	            }
	        });
		} catch(NullPointerException e) { }
		
		//Pref member
		@SuppressWarnings("deprecation")
		EditTextPreference member = (EditTextPreference) findPreference("pref_member");
		try {
			// The summary shows the member text as currently stored.
			String s_member = member.getText();
			member.setSummary(s_member);
			member.setOnPreferenceChangeListener(this);
		} catch(NullPointerException e) { }
		
		//Pref settings update
		@SuppressWarnings("deprecation")
		Preference settings_update = findPreference("pref_update_settings");
		try {
			String msg = getText(R.string.pref_update_hint).toString();
			settings_update.setSummary(msg);
			//Add a click listener
			settings_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            @Override
	            public boolean onPreferenceClick(Preference preference) {
	            	// Sends the stored club username, which is an empty string if no club has been
	            	// chosen yet.
	            	new TaskUpdateSettings().execute(preferences.getString("pref_master", ""));
	            	return true;
	            }
	        });
		} catch(NullPointerException e) { }
		
		//Event passwd
		@SuppressWarnings("deprecation")
		EditTextPreference event_passwd = (EditTextPreference) findPreference("pref_event_passwd");
		try {
			// Like the lock password, this field shows a fixed message instead of its value.
			event_passwd.setSummary(getString(R.string.pref_passwd_message));
			//Add a listener to detect changes to preferences
			event_passwd.setOnPreferenceChangeListener(this);
		} catch(NullPointerException e) { }
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v("ValraNor_SettingsScreen", "onKeyDown");
		// exitcode stays -1, so every key falls through to the superclass.
		int exitcode = -1;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			// On back the result code 10004 carries whether the member differs from its value at
			// creation. The result is set before the superclass handles the key and finishes the
			// activity, so the caller receives it.
			String new_member = preferences.getString("pref_member", "");
			boolean is_changed = false;
			if (!old_member.equals(new_member)) is_changed = true;
			Intent back_intent = new Intent();
			back_intent.putExtra("member_changed", is_changed);
			setResult(10004, back_intent);
		}
		if (exitcode == 0) return true;
		else {
			Log.v("ValraNor", "return super.onKeyDown(keyCode, event)");
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * The dialog cannot be cancelled. A correct password dismisses it and runs StartLoadActivity;
	 * a wrong one shows a toast and leaves the dialog open; Cancel returns RESULT_CANCELED and
	 * finishes the activity.
	 */
	public void EnterPropertiesPasswordDlg() {
		//dialog for enter password
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.passwddlg);
		dialog.setTitle(getString(R.string.tracker_dlg_enter_passwd_dlg));
		dialog.setCancelable(false);
		dialog.show();
				
		// Views are looked up after setContentView, which supplies the layout that holds them.
		Button btn_apply = (Button) dialog.findViewById(R.id.passwd_sett_button);
		btn_apply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText editname = (EditText) dialog.findViewById(R.id.edit_password);
				String passwd = editname.getText().toString();
				// The stored password is read again on each click and compared by plain string
				// equality.
				String curr_passwd = preferences.getString(getString(R.string.pref_in_passwd), "");
				if (passwd.equals(curr_passwd)) {
					dialog.dismiss();
					StartLoadActivity();
				} else {
					Toast.makeText(SettingsScreen.this, getString(R.string.pref_passwd_not_correct), Toast.LENGTH_LONG).show();
				}
			} 
		});
		Button gpsCancel = (Button) dialog.findViewById(R.id.passwd_cancel_button);
		gpsCancel.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	   dialog.dismiss();
		    	   Intent result = new Intent();
		    	   setResult(RESULT_CANCELED, result);
		    	   finish();
		      }
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state){
		super.onRestoreInstanceState(state);
	}
	
    private void CreateClubsAlert() {
		// The adapter wraps the clubs list itself. indexOf returns -1 when the stored name is
		// missing, so no item is preselected.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, clubs);
		int selection = clubs.indexOf(preferences.getString("pref_master_name", ""));
		View titleView = View.inflate(this,R.layout.club_list_title, null);
		AlertDialog.Builder clubs_builder = new AlertDialog.Builder(this).setCustomTitle(titleView)
				.setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {
					//Set master and master_name selected
					public void onClick(DialogInterface dialog, int which) {
						// which indexes clubs, which follows the "dat" order, so the name is
						// looked up in the same cached JSON. With duplicate names the first
						// matching entry's username wins.
						String jstring = preferences.getString("pref_master_list", "");
						String master_name = clubs.get(which);
						try {
							String master = FindMember(jstring, master_name);
							// If FindMember throws, neither key is written and the previous
							// pref_master is used below.
							editor.putString("pref_master", master);
							editor.putString("pref_master_name", master_name);
							editor.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The local String master ended with the try block, so master here is the
						// Preference field.
						master.setSummary(preferences.getString("pref_master_name", ""));
						// Choosing a club fetches its settings at once.
						new TaskUpdateSettings().execute(preferences.getString("pref_master", ""));
						dialog.cancel();  
					}
		});
		// The refresh button in the custom title fetches the list again; the task closes this
		// dialog and opens a new one.
		ImageButton btn_refresh = (ImageButton) titleView.findViewById(R.id.btn_refresh_clubs_list);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  new TaskUpdateClubsList().execute();
		      }
		});
		clubs_alert = clubs_builder.create();
		clubs_alert.show();
    }
    
	/**
	 * Expects {"result":"ok","dat":[{"name":...},...]}. Any other result value gives an empty
	 * list, while a malformed string or a missing key throws JSONException to the caller. Example:
	 * a "dat" with two entries named A and B yields [A, B].
	 */
	private ArrayList<String> ParseClubs (String list) throws JSONException {
		//Parse JSONObject to clubs ArrayList
		ArrayList<String> res = new ArrayList<String>();
		JSONObject obj = new JSONObject(list);
		if (obj == null || !obj.getString("result").equalsIgnoreCase("ok")) {
			return res;
		} else {
			JSONArray clubs_arr = obj.getJSONArray("dat");
			for(int i = 0; i < clubs_arr.length(); i++) {
				JSONObject club = clubs_arr.getJSONObject(i);
				res.add(club.getString("name"));// Add club names to array
			}
		}
		return res;
	}
	
	/**
	 * Walks the same structure and returns the "username" of the first entry whose "name" matches
	 * exactly. It returns "" when nothing matches or when the result is not "ok".
	 */
	private String FindMember(String jstring, String name) throws JSONException {
		//Find member ID by name;
		String member = "";
		JSONObject obj = new JSONObject(jstring);
		if (obj == null || !obj.getString("result").equalsIgnoreCase("ok")) {
			return member;
		} else {
			JSONArray clubs_arr = obj.getJSONArray("dat");
			for(int i = 0; i < clubs_arr.length(); i++) {
				JSONObject member_object = clubs_arr.getJSONObject(i);
				String curr_member_name = member_object.getString("name");
				if (curr_member_name.equals(name)) {
					member = member_object.getString("username");
					break;
				}
			}
		}
		return member;
	}
	
	/**
	 * Blocking network call, so it is run only from doInBackground. It posts the form field
	 * username=club_id and uses 3000 ms limits for both connecting and reading. It returns the
	 * body with line breaks removed by readLine, or null when there is no entity or a caught
	 * exception occurs.
	 */
	public static String UpdateSettings(String club_id) {
		String answer = null;
		//Start Post with params				
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpClient client = new DefaultHttpClient(httpParameters);
		String postURL = Constants.SERVER_URL + "club_get_settings.php";
		HttpPost post = new HttpPost(postURL);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);  
        nameValuePairs.add(new BasicNameValuePair("username", club_id));
        try {
			// If encoding fails, the post is sent without a form body.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
		    StringBuilder builder = new StringBuilder();
		    HttpResponse response = client.execute(post);
		    HttpEntity resEntity = response.getEntity();
		    if (resEntity != null) {
		        InputStream content = resEntity.getContent();
		        // No charset is given, so the reader decodes with the platform default.
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		        content.close();
		        answer = builder.toString();
		        Log.i("Script", answer);
		    }
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		client.getConnectionManager().shutdown();	// closes the connection, also after a read error
		return answer;
	}
	
    /**
     * Same request shape as UpdateSettings but with no form fields, posted to the club list
     * script. It also returns null on failure.
     */
    private String UpdateClubsList() {
		String answer = null;
		//Start Post with params				
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpClient client = new DefaultHttpClient(httpParameters);
		String postURL = Constants.SERVER_URL + "club_get_akk.php";
		HttpPost post = new HttpPost(postURL);
	
		try {
		    StringBuilder builder = new StringBuilder();
		    HttpResponse response = client.execute(post);
		    HttpEntity resEntity = response.getEntity();
		    if (resEntity != null) {
		        InputStream content = resEntity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        while ((line = reader.readLine()) != null) {
		            builder.append(line);
		        }
		        content.close();
		        answer = builder.toString();
		        Log.i("Script", answer);
		    }
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		client.getConnectionManager().shutdown();	// closes the connection, also after a read error
		return answer;
	}
	
    /**
     * Fetches the club list in the background. On an "ok" result it caches the raw body, parses it
     * again and replaces any open club dialog.
     */
    class TaskUpdateClubsList extends AsyncTask<String, Void, String> {
	
    	String club_id;
    	
		protected String doInBackground(String... params) {
			return UpdateClubsList();
		}
	
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	
		protected void onPostExecute(String request) {
			super.onPostExecute(request);
			// A null response, meaning a network failure, shows nothing at all.
			if (request != null) {
				Log.i("Script", request);
				JSONObject jsonResponse = null;
				try {
					jsonResponse = new JSONObject(request);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// res stays "" when the body is not JSON or has no result key, and then leads to
				// the error toast.
				String res = "";
				try {
					if (jsonResponse != null) res = jsonResponse.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (res.equalsIgnoreCase("ok")) {
					//If new, update clubs
					editor.putString("pref_master_list", request);
					editor.commit();
					if (clubs != null) clubs.clear();
	        		try {
	        			clubs = ParseClubs(preferences.getString("pref_master_list", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (clubs == null) clubs = new ArrayList<String>();	        			
					//Clubs exists - show dialog with list
					try {
						// The first time, clubs_alert is still null and the catch lets creation go
						// ahead; after that, the old dialog is closed so that refreshing does not
						// stack dialogs.
						if (clubs_alert.isShowing()) clubs_alert.dismiss();
					} catch (NullPointerException e) {}
					CreateClubsAlert();
				} else {
					Toast.makeText(SettingsScreen.this, getText(R.string.pref_error_update_clubs), Toast.LENGTH_LONG).show();
				}
			}//[end of response != null]	
		}//[end onPostExecute]
	}//[end of Asyntask class]
	
    /**
     * Fetches one club's settings and applies them if any of them differ from the stored values.
     */
    class TaskUpdateSettings extends AsyncTask<String, Void, String> {
	
    	String club_id;
    	
		protected String doInBackground(String... params) {
        	try { 
        		// Without an argument club_id stays null.
        		if (params.length > 0) club_id = params[0];
        	} catch (IndexOutOfBoundsException e) {}
			return UpdateSettings(club_id);
		}
	
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	
		/**
		 * A reply missing any expected key throws JSONException, which is caught, so nothing is
		 * saved.
		 */
		protected void onPostExecute(String request) {
			super.onPostExecute(request);
			if (request != null) {
				Log.i("Script", request);
				try {
					JSONObject jsonResponse = new JSONObject(request);
					String res = jsonResponse.getString("result");
					if (res.equalsIgnoreCase("ok")) {
						String login = jsonResponse.getString("username");
						String event_name = jsonResponse.getString("name");
						String pvt = jsonResponse.getString("pvt");
						String type = jsonResponse.getString("type");
						String interval = jsonResponse.getString("interval");
						String pro = jsonResponse.getString("pro");
						
						JSONArray date_arr = jsonResponse.getJSONArray("dat");
						// Only the first element of each of the "dat" and "spd" arrays is read.
						JSONObject date_obj = date_arr.getJSONObject(0);
						String date_start = date_obj.getString("start");
						String date_end = date_obj.getString("stop");
						
						JSONArray speed_arr = jsonResponse.getJSONArray("spd");
						JSONObject speed_obj = speed_arr.getJSONObject(0);
						String state = speed_obj.getString("state");
						boolean bstate = false;
						// Only the exact string "1" turns speed control on.
						if (state.equals("1")) bstate = true;
						String speed_str = speed_obj.getString("speed");
						// A value that is not an integer keeps -1; for example "abc" is stored as
						// -1, the same as the default used when reading.
						int ispeed_value = -1;
						try {
							ispeed_value = Integer.valueOf(speed_str);
						} catch(NumberFormatException ex) {}
						
						String distance_str = speed_obj.getString("distance");
						int idistance_value = -1;
						try {
							idistance_value = Integer.valueOf(distance_str);
						} catch(NumberFormatException ex) {}
						
						
						//Compare new and old settings
						String new_pvt = "";
						// pvt 1, 2 or 3 maps to a localized label; any other value gives "". The
						// label itself is stored, which is why the comparison below uses labels.
						try { 
							int ipvt = Integer.valueOf(pvt);
							if (ipvt == 1) new_pvt = getString(R.string.pvt_all);
							else if (ipvt == 2) new_pvt = getString(R.string.pvt_friends);
							else if (ipvt == 3) new_pvt = getString(R.string.pvt_byme);
						} catch(NumberFormatException e) { }
						String new_send_type = "";
						String new_interval = "";
						// Types 1 to 3 keep the server interval, type 4 uses "-", and any other
						// type leaves both strings empty.
						try {
							int itype = Integer.valueOf(type);
							if (itype == 1) {
								new_send_type = getString(R.string.sndtype_time);
								new_interval = interval;
							} else if (itype == 2) {
								new_send_type = getString(R.string.sndtype_length);
								new_interval = interval;
							}
							else if (itype == 3) {
								new_send_type = getString(R.string.sndtype_filesize);
								new_interval = interval;
							}
							else if (itype == 4) {
								new_send_type = getString(R.string.sndtype_byhands);
								new_interval = "-";
							}
						} catch(NumberFormatException e) { }
						String old_login = preferences.getString("pref_login", "");
						String old_event_name = preferences.getString("pref_event_name", "");
						String old_prorezh = preferences.getString("pref_prorezhivanie", "");
						String old_access = preferences.getString("pref_access", "");
						String old_sendtype = preferences.getString("pref_send_type", "");
						String old_interval = preferences.getString("pref_send_interval", "");
						String old_date_start = preferences.getString("pref_date_start", "");
						String old_date_end = preferences.getString("pref_date_end", "");
						boolean old_speed_control = preferences.getBoolean("pref_speed_control", false);
						int old_speed_value = preferences.getInt("pref_speed_value", -1);
						int old_distance_value = preferences.getInt("pref_control_distance_value", -1);
						
						
						// All eleven values are compared. If any differs, all of them are
						// rewritten; if none differs, only a toast is shown.
						if (!(
								old_login.equals(login) &&
								old_event_name.equals(event_name) &&
								old_prorezh.equals(pro) &&
								old_access.equals(new_pvt) &&
								old_sendtype.equals(new_send_type) &&
								old_interval.equals(new_interval) &&
								old_date_start.equals(date_start) &&
								old_date_end.equals(date_end) &&
								old_speed_control == bstate &&
								old_speed_value == ispeed_value &&
								old_distance_value == idistance_value
								)) {
							//If old photo's ID not equals new, delete old photo's
							if (!old_login.equals(login) || !old_event_name.equals(event_name)) { 
								editor.putString("photo_log", "");
							}
							//All good, ready to save new settings values
							editor.putString("pref_login", login);
							editor.putString("pref_event_name", event_name);
							editor.putString("pref_prorezhivanie", pro);
							editor.putString("pref_send_type", new_send_type);
							editor.putString("pref_send_interval", new_interval);
							editor.putString("pref_access", new_pvt);
							editor.putString("pref_date_start", date_start);
							editor.putString("pref_date_end", date_end);
							editor.putBoolean("pref_speed_control", bstate);
							editor.putInt("pref_speed_value", ispeed_value);
							editor.putInt("pref_control_distance_value", idistance_value);
							
							editor.commit();
							// Run again so the summaries show the values just saved.
							StartLoadActivity();
						} else { //Settings do not changed
							Toast.makeText(SettingsScreen.this, getText(R.string.pref_not_new_settings), Toast.LENGTH_LONG).show();
						}
					} else if (res.equalsIgnoreCase("001")) {
						Toast.makeText(SettingsScreen.this, getText(R.string.update_settings_err_001), Toast.LENGTH_LONG).show();
					} else if (res.equalsIgnoreCase("002")) {
						Toast.makeText(SettingsScreen.this, getText(R.string.update_settings_err_002), Toast.LENGTH_LONG).show();
					} else if (res.equalsIgnoreCase("003")) { 
						Toast.makeText(SettingsScreen.this, getText(R.string.update_settings_err_003), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}//[end of response != null]	
			
		}//[end onPostExecute]
	}//[end of Asyntask class]
}
