/*
 * Supplies list rows built from a JSON array of offers, one row per element, showing the
 * "offertitle", "qty" and "redeempoint" strings in the condensed typeface from Utils. Rows are
 * recycled through a ViewHolder stored in the view's tag.
 */
package com.zalrora.adpter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrora.R;
import com.zalrora.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpOffers extends BaseAdapter {
    Typeface font = null;
    private final Context activity;
    private final JSONArray arrayOffers;

    /**
     * The context must be an Activity, because getView casts it to get a layout inflater. The
     * array is held by reference, and getCount and getView read it on each call.
     */
    public AdpOffers(Context activity, JSONArray arrayOffers) {
        this.activity = activity;
        this.arrayOffers = arrayOffers;
        this.font = Utils.HELVETICA_CONDENSED(activity);
    }

    public int getCount() {
        return this.arrayOffers.length();
    }

    /**
     * Returns the JSONObject at the position, or null if that element is missing or is not an
     * object.
     */
    public Object getItem(int position) {
        try {
            return this.arrayOffers.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((Activity) this.activity).getLayoutInflater().inflate(R.layout.item_offers, parent, false);
            holder = new ViewHolder();
            holder.txtOfferTitle = (TextView) convertView.findViewById(R.id.txtOfferTitle);
            holder.txtOfferQuantity = (TextView) convertView.findViewById(R.id.txtOfferQuantity);
            holder.txtTotalRedeemPoint = (TextView) convertView.findViewById(R.id.txtTotalRedeemPoint);
            holder.txtOfferTitle.setTypeface(this.font);
            holder.txtOfferQuantity.setTypeface(this.font);
            holder.txtTotalRedeemPoint.setTypeface(this.font);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A missing key throws inside this block and is only printed, so a recycled row keeps its
        // old text in the fields not yet set.
        try {
            JSONObject offer = this.arrayOffers.getJSONObject(position);
            holder.txtOfferTitle.setText(offer.getString("offertitle"));
            holder.txtOfferQuantity.setText(offer.getString("qty"));
            holder.txtTotalRedeemPoint.setText(offer.getString("redeempoint"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        TextView txtOfferQuantity;
        TextView txtOfferTitle;
        TextView txtTotalRedeemPoint;
    }
}
