/*
 * Shows the stored photo-send log as a list and lets the user email it or clear it. onCreate reads
 * the "photo_log" preference as JSON and takes its "photo_info" value as an array, wrapping a lone
 * value in a one-element array. FileManagerImpl.asList turns that array into the list that
 * LogListArrayAdapter, CreateEmailText and DeleteLog all read. The options menu routes to SendLog,
 * which builds a plain-text email from that list, and to DeleteLog, which empties both the
 * preference and the shown list after confirmation. When no usable log exists, list and adapter
 * stay null.
 */
package com.valranor.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogListActivity extends ListActivity {

	private static final String Tag = "ValraNor_LogListActivity";
	
	/**
	 * Shared by the adapter, CreateEmailText and DeleteLog; the adapter keeps this same reference,
	 * so clearing it empties what the adapter displays.
	 */
	private List<JSONObject> list;
	private LogListArrayAdapter adapter;

	private SharedPreferences settings;
	private Resources res;

	private FileManagerImpl filemrg;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendloglist);
		
		Log.i(Tag,"onCreate");
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		res = getResources();
		filemrg = new FileManagerImpl();

		String sbase_array = settings.getString("photo_log", "");
		JSONObject obj = null;
		
		// With an empty preference obj stays null, and the NullPointerException catch below leaves
		// arr as the empty array created before it, so no adapter is set. A preference that is not
		// valid JSON is replaced by an empty object.
		if (!sbase_array.equals(""))
        {
			try {
				
				obj = new JSONObject(sbase_array);
				
			} catch (JSONException e) {
				e.printStackTrace();
				obj = new JSONObject();		
			}
        }
		
	    JSONArray arr = new JSONArray();
	  	String temp_obj;	
	  	
		try {
			
			//если мы получили массив
			arr = obj.getJSONArray("photo_info");
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			arr = null;
			
		}
		catch (NullPointerException e) {
		}
		
		// arr is null only after a JSONException: "photo_info" is present but not an array, or it
		// is absent. A present value is read as a string and wrapped, for example "x.jpg" becomes
		// ["x.jpg"]; if it is absent, arr stays null and the length check below throws the caught
		// NullPointerException.
		if (arr == null)
		{
			try {
				
				//если пришёл не массив - оборачиваем значение в массив
				temp_obj = obj.getString("photo_info");
				arr = new JSONArray();
				arr.put(temp_obj);
				
			} catch (JSONException e) {
			}			
		}
		
	  	try {
	  		// An empty array leaves list and adapter null, which DeleteLog and CreateEmailText
	  		// both tolerate.
	  		if (arr.length() > 0)
	  		{
	  			list = FileManagerImpl.asList(arr);
	  			
	  			adapter = new LogListArrayAdapter(this, R.layout.sendlog_row, list);
	  			setListAdapter(adapter); 	
	  		}
		}
		catch (NullPointerException npe) {
		}

	}
	
    
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater menuinf = getMenuInflater();
	     menuinf.inflate(R.menu.logmenu, menu);
	
	     return true;
	 }	
	 
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
	     super.onPrepareOptionsMenu(menu);
	     
	     return true;
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 
	  	 boolean result = true;
	     switch (item.getItemId()) 
	     {
	     	case R.id.sendlog: 
	     		
	     		SendLog();
	     		break;
	     		
	     	case R.id.clearlog: 
	     		
	     		DeleteLog();
	     		
	     		break;
	     		
	     	default:
	     		
	     		result = super.onOptionsItemSelected(item);

	     }
		 
		 return result;
	 }
	
	 
	/**
	 * Opens a chooser for apps handling ACTION_SEND with a text body made of the event name (the
	 * login preference when the event name is empty), the crew member preference, then one line
	 * per log entry from CreateEmailText.
	 */
	private void SendLog()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
		
		emailIntent.setType("text/plain");	
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "" });
		
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Лог отправки");
		
		
		String event_name = settings.getString("pref_event_name", "");
		
		if (event_name.equals(""))
			event_name = settings.getString("pref_login", "");
		
		
		String group = settings.getString("pref_member", "");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Соревнование: " + event_name +
				"\r\nЭкипаж: " + group + "\r\n\r\nКонтрольные точки:\r\n" + CreateEmailText());
		
		startActivity(Intent.createChooser(emailIntent, "Отправка email..."));
	}
	
	
	private void DeleteLog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.logactivity_delete))
				       .setCancelable(false)
				       .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				        	   // The preference is cleared first, so the stored log is gone even
				        	   // when list is null and the in-memory clear below throws the caught
				        	   // NullPointerException.
				        	   SharedPreferences.Editor editor = settings.edit();
				               editor.putString("photo_log", "");
				               editor.commit();
				               
				               try
				               {
				            	   list.clear();				
					           	   adapter.notifyDataSetChanged();
				               }
				               catch(NullPointerException npe)
				               {
				               }
				           }
				       })
				       .setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				                dialog.cancel();
				           }
				       });
		AlertDialog alert = builder.create();
		
		alert.show();		
	}
	
	
	/**
	 * Builds one "name - date" line per entry, each ending in CRLF, and returns an empty string
	 * for a null or empty list. The name is file_user_name, or file_name when that is empty; an
	 * empty date_send becomes the not-sent string. Example: {file_user_name:"", file_name:"a.jpg",
	 * date_send:""} yields "a.jpg - " followed by that string. A missing key leaves that part
	 * empty.
	 */
	private String CreateEmailText()
	{
		String result = "";
		
		if (list!=null)
		{
			for (JSONObject obj : list) {
				
				String s_photo_name = "";
				try {
					s_photo_name = obj.getString("file_user_name");
					
					if (s_photo_name.equals(""))
						s_photo_name = obj.getString("file_name");
					
				} catch (JSONException e) {
				}						
				
				String s_date_send = "";
				try {
					s_date_send = obj.getString("date_send");
					
					if (s_date_send.equals(""))
						s_date_send = this.getString(R.string.loglistactivity_not_sended);
					
				} catch (JSONException e) {
				}
				
				if (result.equals(""))
					result = s_photo_name + " - " + s_date_send + "\r\n";
				else
					result = result + s_photo_name + " - " + s_date_send + "\r\n";
			}			
		}
		
		return result;
	}
	
	
	/**
	 * Nothing extra is saved, because onCreate rebuilds the list from preferences each time the
	 * activity is created.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	
	    super.onSaveInstanceState(outState);
	    
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
	
	    super.onRestoreInstanceState(state);
	   
	}
		
}
