/*
 * Lists chat partners from a JSONArray, showing each one's "name" and an unread badge built from
 * "isUnreadCount". Rows are inflated only when no view is offered for reuse and are reused through
 * a ViewHolder kept in the view tag, while setList swaps the array and redraws.
 */
package com.zalrora.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrora.R;

import me.grantland.widget.AutofitHelper;
import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is ChatUserAdapter which is having all the functionality of
 * showing the user listing on the screen with the unread message count
 * 
 */
public class ChatUserAdapter extends BaseAdapter {
	Context context;
	JSONArray arrayChatListUser;

	/**
	 * Constructor of this class
	 * 
	 * @param context
	 *            :- this is the instance of class
	 * @param arrayChatListUser
	 *            :- this is json response of the chat users
	 */
	public ChatUserAdapter(Context context, JSONArray arrayChatListUser) {
		this.context = context;
		// The array is used as given; getCount reads its length, so it must be non-null once the
		// adapter is attached.
		this.arrayChatListUser = arrayChatListUser;
	}

	@Override
	public int getCount() {
		return arrayChatListUser.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return arrayChatListUser.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when the position is out of range or the entry is not an object.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_chat_users, parent, false);
			holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
			holder.txtBadgeCount = (AutofitTextView) convertView.findViewById(R.id.txtBadgeCount);
			// Autofit is attached once per inflated row so the badge text shrinks to fit its view.
			AutofitHelper.create(holder.txtBadgeCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject jsonObject = arrayChatListUser.getJSONObject(position);
			holder.txtUserName.setText(jsonObject.getString("name"));
			int unreadCount = jsonObject.getInt("isUnreadCount");

			// Badge rules: 0 hides it, 99 or more shows "99+", anything else shows the number, so
			// 5 shows "5" and 150 shows "99+"; a missing count key throws after the name is set,
			// leaving the recycled badge as it was.
			if (unreadCount == 0) {
				holder.txtBadgeCount.setVisibility(View.GONE);
			} else if (unreadCount >= 99) {
				holder.txtBadgeCount.setVisibility(View.VISIBLE);
				holder.txtBadgeCount.setText("99+");
			} else {
				holder.txtBadgeCount.setVisibility(View.VISIBLE);
				holder.txtBadgeCount.setText(String.valueOf(unreadCount));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Replaces the list and redraws; the old array is no longer referenced by the adapter.
	 */
	public void setList(JSONArray arrayChatListUser) {
		this.arrayChatListUser = arrayChatListUser;
		notifyDataSetChanged();
	}

	/**
	 * Class to reuse the object creation
	 * 
	 * 
	 */
	public class ViewHolder {

		TextView txtUserName;
		AutofitTextView txtBadgeCount;
	}

}
