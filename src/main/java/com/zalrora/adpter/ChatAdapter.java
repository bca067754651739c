/*
 * Renders a chat history held in a JSONArray as list rows. Each row shows either the current
 * user's bubble or the other party's bubble, chosen by the message's "sender" field. getView
 * inflates item_chat only when there is no view to reuse and caches its child views in a
 * ViewHolder. For each position it then toggles a date header, chooses text or media, and shows
 * media as uploading, loaded from a local file, or awaiting download. The first row can offer a
 * load-more button, decided by comparing the array length with a stored total, and setList swaps
 * the array and that total together before redrawing.
 */
package com.zalrora.adpter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrora.R;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This Class is ChatAdapter which is having all the functionality of showing
 * the chat list of user with the media and messages
 * 
 */
public class ChatAdapter extends BaseAdapter {

	/**
	 * The message objects backing the list; getView writes a "position" key into each object it
	 * binds, so the array is changed as rows are shown.
	 */
	private JSONArray arrayMessage = null;
	/**
	 * Holds the stored count passed in; compared against the array length to decide whether
	 * "load more" is shown.
	 */
	int TOTAL_COUNT;
	private Context context;
	SharedPreferences prefs;
	Typeface tf_Helvetica_Medium, tf_Helvetica_Bold;

	/**
	 * Constructor of this class
	 * 
	 * @param context
	 *            :- this is the instance of class
	 * @param arrayMessage
	 *            :- this is json response of old chat
	 */
	public ChatAdapter(Context context, JSONArray arrayMessage, int TOTAL_COUNT) {

		this.context = context;
		this.arrayMessage = arrayMessage;
		this.TOTAL_COUNT = TOTAL_COUNT;
		this.tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(context);
		this.tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(context);
		// The same preferences file is later handed to PrefUtils.getUser to decide which messages
		// belong to the current user.
		this.prefs = context.getSharedPreferences("restapp", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		// The list calls this before binding any row, so the array must be non-null once the
		// adapter is attached.
		return arrayMessage.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		try {
			// An out-of-range position or a non-object entry throws here; the trace is printed and
			// null is returned.
			object = arrayMessage.getJSONObject(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Only a freshly inflated row looks up its children and sets fonts; a recycled row gets
		// them back from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_chat, parent, false);
			holder.btnLoadMore = (Button) convertView.findViewById(R.id.btnLoadMore);

			holder.iv_imgDwnPlayReceiver = (ImageView) convertView.findViewById(R.id.iv_imgDwnPlayReceiver);
			holder.txtReceivedDate = (TextView) convertView.findViewById(R.id.txtReceivedDate);
			holder.progressbarReceiver = (ProgressBar) convertView.findViewById(R.id.progressbarReceiver);
			holder.imgMediaReceiver = (ImageView) convertView.findViewById(R.id.imgMediaReceiver);
			holder.layReceiver = (LinearLayout) convertView.findViewById(R.id.layReceiver);
			holder.txtMsgReceiver = (EmojiconTextView) convertView.findViewById(R.id.txtMsgReceiver);

			holder.iv_imgDwnPlaySender = (ImageView) convertView.findViewById(R.id.iv_imgDwnPlaySender);
			holder.txtSentDate = (TextView) convertView.findViewById(R.id.txtSentDate);
			holder.imgMediaSender = (ImageView) convertView.findViewById(R.id.imgMediaSender);
			holder.progressbarSender = (ProgressBar) convertView.findViewById(R.id.progressbarSender);
			holder.laySender = (LinearLayout) convertView.findViewById(R.id.laySender);
			holder.txtMsgSender = (EmojiconTextView) convertView.findViewById(R.id.txtMsgSender);

			holder.lin_Header = (LinearLayout) convertView.findViewById(R.id.lin_Header);
			holder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);

			holder.btnLoadMore.setTypeface(tf_Helvetica_Medium);
			holder.txtMsgReceiver.setTypeface(tf_Helvetica_Medium);
			holder.txtMsgSender.setTypeface(tf_Helvetica_Medium);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {

			JSONObject jsonObject = arrayMessage.getJSONObject(position);
			// Stores the row index inside the message object, and the same object is tagged on all
			// four media views, so a click handler on any of them can read both the message fields
			// and its position.
			jsonObject.put("position", position);
			holder.imgMediaSender.setTag(jsonObject);
			holder.imgMediaReceiver.setTag(jsonObject);
			holder.iv_imgDwnPlayReceiver.setTag(jsonObject);
			holder.iv_imgDwnPlaySender.setTag(jsonObject);
			// A missing "isHeader" key throws here, skipping the rest of the row's binding through
			// the outer catch.
			boolean isHeader = jsonObject.getBoolean("isHeader");
			if (isHeader) {
				holder.lin_Header.setVisibility(View.VISIBLE);
				// Reformats the message date from yyyy-MM-dd to yyyy.MM.dd for the day separator.
				String data = Utils.getRequiredDateFormat("yyyy-MM-dd", "yyyy.MM.dd",
						jsonObject.getString("createDate"));
				holder.txtHeader.setText(data);
			} else {
				holder.lin_Header.setVisibility(View.GONE);
			}
			// Rows whose "sender" equals the stored user id use the sender layout; every other
			// message uses the receiver layout, and the unused side is hidden with GONE.
			if (jsonObject.getInt("sender") == PrefUtils.getUser(prefs)) {
				holder.layReceiver.setVisibility(View.GONE);
				holder.laySender.setVisibility(View.VISIBLE);

				// The time is formatted in its own try so a bad "createTime" only leaves the time
				// text untouched while the rest of the row is still bound; for example 14:05:00
				// becomes 02:05 PM in an English locale.
				try {
					holder.txtSentDate
							.setText(Utils.getRequiredDateFormat("HH:mm:ss", "hh:mm a",
									jsonObject.getString("createTime")));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A non-empty "localLink" marks a media message, so the text view is hidden and
				// the image views take over.
				if (jsonObject.getString("localLink").length() > 0) {
					holder.txtMsgSender.setVisibility(View.GONE);

					// "1" means the upload is still running: the spinner shows, the play/download
					// icon keeps its space as INVISIBLE, and the image is removed from layout.
					if (jsonObject.getString("isUploading").equalsIgnoreCase("1")) {
						holder.progressbarSender.setVisibility(View.VISIBLE);
						holder.iv_imgDwnPlaySender.setVisibility(View.INVISIBLE);
						holder.imgMediaSender.setVisibility(View.GONE);

					} else if (jsonObject.getString("isUploading").equalsIgnoreCase("0")) {
						holder.progressbarSender.setVisibility(View.GONE);
						// When the file at localLink exists on the device it is loaded into the
						// bubble with Picasso; otherwise the image keeps its space and the
						// download/play icon is shown instead.
						if (new File(jsonObject.getString("localLink")).exists()) {
							holder.imgMediaSender.setVisibility(View.VISIBLE);
							holder.iv_imgDwnPlaySender.setVisibility(View.GONE);
							Picasso.with(context).load(	new File(jsonObject.getString("localLink"))).into(holder.imgMediaSender);
						} else {
							holder.imgMediaSender.setVisibility(View.INVISIBLE);
							holder.iv_imgDwnPlaySender.setVisibility(View.VISIBLE);

						}
					}

				} else {
					holder.iv_imgDwnPlaySender.setVisibility(View.GONE);
					holder.progressbarSender.setVisibility(View.GONE);
					holder.txtMsgSender.setVisibility(View.VISIBLE);
					holder.imgMediaSender.setVisibility(View.GONE);
					String content=jsonObject.getString("content");
					// The message body is stored Base64-encoded and is decoded before display.
					content= Utils.decodeBase64ToString(content);
					// Concatenating the Spanned from Html.fromHtml onto a String keeps only its
					// plain text, so the spacer resource is appended as characters after the
					// message.
					holder.txtMsgSender.setText(content + Html.fromHtml(context.getString(R.string.spaces_chat)));
				}

			} else {
				holder.layReceiver.setVisibility(View.VISIBLE);
				holder.laySender.setVisibility(View.GONE);

				try {
					holder.txtReceivedDate.setText(Utils.getRequiredDateFormat("HH:mm:ss", "hh:mm a", jsonObject.getString("createTime")));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The receiver side repeats the sender-side media logic against the receiver
				// views.
				if (jsonObject.getString("localLink").length() > 0) {
					holder.txtMsgReceiver.setVisibility(View.GONE);
					if (jsonObject.getString("isUploading").equalsIgnoreCase("1")) {
						holder.iv_imgDwnPlayReceiver.setVisibility(View.INVISIBLE);
						holder.progressbarReceiver.setVisibility(View.VISIBLE);
						holder.imgMediaReceiver.setVisibility(View.GONE);
					} else if (jsonObject.getString("isUploading").equalsIgnoreCase("0")) {
						holder.progressbarReceiver.setVisibility(View.GONE);
						if (new File(jsonObject.getString("localLink")).exists()) {
							holder.imgMediaReceiver.setVisibility(View.VISIBLE);
							holder.iv_imgDwnPlayReceiver.setVisibility(View.GONE);
							Picasso.with(context).load(	new File(jsonObject.getString("localLink"))).into(holder.imgMediaReceiver);
						} else {
							holder.imgMediaReceiver.setVisibility(View.INVISIBLE);
							holder.iv_imgDwnPlayReceiver.setVisibility(View.VISIBLE);
						}


					}

				} else {
					holder.iv_imgDwnPlayReceiver.setVisibility(View.GONE);
					holder.progressbarReceiver.setVisibility(View.GONE);
					holder.txtMsgReceiver.setVisibility(View.VISIBLE);
					holder.imgMediaReceiver.setVisibility(View.GONE);
					String content=jsonObject.getString("content");
					content= Utils.decodeBase64ToString(content);
					holder.txtMsgReceiver.setText(content + Html.fromHtml(context.getString(R.string.spaces_chat)));
				}
			}
			// The load-more button appears only on the first row and only while fewer messages are
			// loaded than TOTAL_COUNT; for example 20 loaded out of 45 shows it, 45 of 45 hides
			// it.
			if (position == 0) {
				if (arrayMessage.length() < TOTAL_COUNT) {
					holder.btnLoadMore.setVisibility(View.VISIBLE);
				} else {
					holder.btnLoadMore.setVisibility(View.GONE);
				}
			} else {
				// Hidden explicitly on other rows because a recycled first row may still have it
				// visible.
				holder.btnLoadMore.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// On any JSON error the row is still returned, bound only as far as it got, with the
			// rest showing what the recycled view last held.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Replaces the data and count together, then redraws.
	 */
	public void setList(JSONArray arrayMessage, int TOTAL_COUNT) {
		// Both values are replaced before notifyDataSetChanged so the next getView compares the
		// new array length with the new count.
		this.arrayMessage = arrayMessage;
		this.TOTAL_COUNT = TOTAL_COUNT;
		notifyDataSetChanged();
	}

	/**
	 * Class to reuse the object creation
	 * 
	 * 
	 */
	public class ViewHolder {
		Button btnLoadMore;

		/**
		 * Receiver and sender views sit side by side because each row layout holds both bubbles
		 * and getView hides one.
		 */
		EmojiconTextView txtMsgReceiver, txtMsgSender;
		LinearLayout layReceiver, laySender;
		ImageView imgMediaReceiver, imgMediaSender, iv_imgDwnPlayReceiver, iv_imgDwnPlaySender;

		TextView txtReceivedDate, txtSentDate;
		ProgressBar progressbarReceiver, progressbarSender;
		LinearLayout lin_Header;
		TextView txtHeader;

	}

}
