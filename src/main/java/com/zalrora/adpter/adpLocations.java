/*
 * Lists locations from a JSONArray by their "locationName", each row also carrying a clear-files
 * button tagged with its position. Rows are inflated only when no view is offered for reuse and
 * are reused through a ViewHolder held in the view tag, while setList replaces the array and
 * redraws.
 */
package com.zalrora.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalrora.R;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 
 * Class :- this is the adapter listing the locations by name
 */
public class adpLocations extends BaseAdapter {

	Typeface tf_Helvetica_Bold, tf_Helvetica_medium;

	Context mContext;
	JSONArray arrayLocation = null;

	/**
	 * The typefaces are supplied by the caller rather than loaded here.
	 */
	public adpLocations(Context context, JSONArray arr, Typeface medium, Typeface bold) {
		this.mContext = context;
		this.arrayLocation = arr;
		this.tf_Helvetica_Bold = bold;
		this.tf_Helvetica_medium = medium;
	}

	@Override
	public int getCount() {
		return arrayLocation.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			// Returns the raw entry, or null with a printed trace when the index is out of range.
			return arrayLocation.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids here equal the row position.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_location_list, null);
			holder = new ViewHolder();

			holder.txtLocationName = (TextView) convertView.findViewById(R.id.txtLocationName);
			holder.btnClearFiles = (Button) convertView.findViewById(R.id.btnClearFiles);

			// Only the bold typeface is applied, to the location name, once per inflated row.
			holder.txtLocationName.setTypeface(tf_Helvetica_Bold);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// The tag is set before the JSON read, so it is current even if the entry fails to
			// parse, letting a click handler map the button back to its row.
			holder.btnClearFiles.setTag(position);
			JSONObject object = arrayLocation.getJSONObject(position);
			holder.txtLocationName.setText(object.getString("locationName"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ViewHolder {

		Button btnClearFiles;
		TextView txtLocationName;
	}

	public void setList(JSONArray arr) {
		this.arrayLocation = arr;
		notifyDataSetChanged();
	}
}
