/*
 * Turns a JSON array into single-text rows inflated from list_item_address, showing
 * "orderStatusTitle" when type is 1 or 2 and "firstName" otherwise. Each label's tag carries its
 * row's JSONObject, so the row's data can be read back from the view.
 */
package com.zalrora.adpter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrora.R;
import com.zalrora.commonActivity;
import com.zalrora.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpOrderStatus extends BaseAdapter{

	Context context;
	JSONArray jArray;
	Typeface tf_Helvetica_Bold,tf_Helvetica_Medium;
	int type;
	Utils util;	

	/**
	 * The typeface lookups run inside a try, so a failure leaves the fonts null and is only
	 * printed. The constructor requires a commonActivity.
	 */
	public AdpOrderStatus(commonActivity context,JSONArray jArray, int type) {
		try{
			this.context = context;
			this.jArray  = jArray;
			this.type	 = type;
			tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this.context);
			tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this.context);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public int getCount() {
		return jArray.length();
	}

	public Object getItem(int position) {
		try {
			return jArray.get(position);
		}catch(JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * holder is an instance field reset at the start of each getView call, so during a call it
	 * refers only to the row being bound.
	 */
	ViewHolder holder = null;

	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;

		if(convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.list_item_address, parent, false);

			holder.txt_notice_type_title = (TextView)convertView.findViewById(R.id.txt_notice_type_title);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		try {
			holder.txt_notice_type_title.setTypeface(tf_Helvetica_Medium);
			// getItem returns null for a bad index; the following getString then throws into the
			// catch, and the row keeps its recycled text.
			JSONObject jObj=(JSONObject) getItem(position);
			if(type == 1 || type == 2){

				holder.txt_notice_type_title.setText(jObj.getString("orderStatusTitle"));
			}else{
				holder.txt_notice_type_title.setText(jObj.getString("firstName"));
				
			}
			holder.txt_notice_type_title.setTag(jObj);


		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;

	} 

	class ViewHolder {

		TextView txt_notice_type_title;

	}
}
