/*
 * Renders each log entry as a sendlog_row view with alternating background colors, the photo's
 * display name, and its send date or a not-sent marker. It keeps its own reference to the list
 * passed in, so clearing that list from LogListActivity changes what getView reads.
 */
package com.valranor.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogListArrayAdapter extends ArrayAdapter<JSONObject>{

	 private Context context;
	 private List<JSONObject> jobjects;
	 
	   /**
	    * Row backgrounds cycle through these by position modulo length: positions 0, 2 and 4 use
	    * the first color, positions 1, 3 and 5 the second.
	    */
	   private int colors[] = {
				 Color.parseColor("#1F2021"),
				 Color.parseColor("#242426"),				 				 
		};
   
	 public LogListArrayAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
	  super(context, textViewResourceId, objects);
	  
	  this.jobjects = objects;
	  this.context = context;
	 }

	 
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		  
	  View view = convertView;
	  
	  // A recycled row view is reused as given; only a null convertView inflates a new row.
	  if(view == null){
	   LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   view = vi.inflate(R.layout.sendlog_row, null);
	  }
	  
	  //чередование цвета строк в отсутствии разделителей
	  int colorPos = position % colors.length;
	  view.setBackgroundColor(colors[colorPos]);
	  
	  JSONObject photo = jobjects.get(position);
	  
	  
	  //имя фото
	  String s_photo_name = "";
		try {
			s_photo_name = photo.getString("file_user_name");
			
			if (s_photo_name.equals(""))
				s_photo_name = photo.getString("file_name");
			
		} catch (JSONException e) {
		}	  
	  
	  TextView photo_name = (TextView) view.findViewById(R.id.photo_name);
	  photo_name.setText(s_photo_name);
	  
	  
	  //дата отправки
	  TextView photo_send_status = (TextView)view.findViewById(R.id.photo_send_info);  

		// An empty date is shown as the not-sent string in red, and any other value is shown in
		// green. When date_send is missing, this row's status text and color are not set here.
		try {
			String s_date_send = photo.getString("date_send");
			
			if (s_date_send.equals(""))
			{
				s_date_send = context.getString(R.string.loglistactivity_not_sended);
				photo_send_status.setTextColor(Color.rgb(236, 45, 59));
			}
			else
				photo_send_status.setTextColor(Color.rgb(63, 227, 59));
			  
			photo_send_status.setText(s_date_send);
			
		} catch (JSONException e) {
		}		
	  
		return view;
	}
	 
	 

}
