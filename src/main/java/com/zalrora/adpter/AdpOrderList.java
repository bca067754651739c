/*
 * Turns a JSON array of orders into list rows inflated from item_order, filling customer, number,
 * formatted total, status, payment, order type, location and delivery time. Rows are recycled
 * through a ViewHolder in the view's tag. setList swaps the array and refreshes the list.
 * TOTAL_COUNT, set in the constructor or by setTotalCount, decides whether the last loaded row
 * shows a footer; when orderTypes is 1 the footer is never shown.
 */
package com.zalrora.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrora.R;
import com.zalrora.utils.Utils;
import com.zalrora.utils.globalfunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdpOrderList extends BaseAdapter {
    Context context;
    Typeface tf_Helvetica_Bold;
    Typeface tf_Helvetica_Medium;
    JSONArray jArry;
    /**
     * Count of all orders, which may exceed the rows held in jArry; getView compares it with the
     * row position.
     */
    int TOTAL_COUNT;
    SharedPreferences prefs;
    int orderTypes = 0;

    public AdpOrderList(Context context, JSONArray jArry, int TOTAL_COUNT, int orderTypes) {
        this.context = context;
        this.jArry = jArry;
        this.TOTAL_COUNT = TOTAL_COUNT;
        this.orderTypes = orderTypes;
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(context);
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(context);

        prefs = context.getSharedPreferences("restapp", Context.MODE_PRIVATE);
    }

    private class ViewHolder {

        TextView txtOrderStatus, txtFoodPrepared, txtPaymentMode, txtOrderNumber, txtName, txtOrderPrice, txtOrderType;
        TextView deliveryTime;
        TextView txtLocationNameList;

        LinearLayout ll_footer;
    }

    @Override
    public int getCount() {
        return jArry.length();
    }

    /**
     * Returns the raw element at the position, or null when the index is out of range.
     */
    @Override
    public Object getItem(int position) {
        try {
            return jArry.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Stores the full order count, as the constructor does. For example, setTotalCount(50) with
     * 49 rows loaded shows the footer under row 48, because 48 < 49.
     */
    public void setTotalCount(int totalCount) {
        TOTAL_COUNT = totalCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with a null parent means the layout parameters on item_order's root are not
        // applied; the matching lint warning is suppressed on this method.
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_order, null);

            holder = new ViewHolder();

            holder.deliveryTime = (TextView) convertView.findViewById(R.id.deliveryTime);
            holder.ll_footer = (LinearLayout) convertView.findViewById(R.id.lin_footer);
            holder.txtFoodPrepared = (TextView) convertView.findViewById(R.id.txtFoodPrepared);
            holder.txtName = (TextView) convertView.findViewById(R.id.names);
            holder.txtName.setTypeface(tf_Helvetica_Medium);

            holder.txtOrderNumber = (TextView) convertView.findViewById(R.id.number);
            holder.txtOrderNumber.setTypeface(tf_Helvetica_Medium);

            holder.txtOrderPrice = (TextView) convertView.findViewById(R.id.cost);
            holder.txtOrderPrice.setTypeface(tf_Helvetica_Medium);

            holder.txtOrderStatus = (TextView) convertView.findViewById(R.id.neworder);
            holder.txtOrderStatus.setTypeface(tf_Helvetica_Medium);

            holder.txtPaymentMode = (TextView) convertView.findViewById(R.id.txtPaymentMode);
            holder.txtPaymentMode.setTypeface(tf_Helvetica_Medium);

            holder.txtOrderType = (TextView) convertView.findViewById(R.id.txtOrderType);
            holder.txtOrderType.setTypeface(tf_Helvetica_Medium);

            holder.txtLocationNameList = (TextView) convertView.findViewById(R.id.txtLocationNameList);
            holder.txtLocationNameList.setTypeface(tf_Helvetica_Medium);

            holder.deliveryTime.setTypeface(tf_Helvetica_Medium);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each setter below reads a required key with getString, getInt or getDouble. The first
        // missing or wrong-typed key throws, the catch prints it, and the rest of the row keeps
        // values from the recycled view. Because the footer is made visible first, such a failure
        // leaves it visible.
        try {
            JSONObject jObj = jArry.getJSONObject(position);
            holder.ll_footer.setVisibility(View.VISIBLE);
            holder.txtName.setText(jObj.getString("customerName"));
            holder.txtOrderNumber.setText(jObj.getString("orderNo"));
            // netTotal is narrowed to float before it is formatted with the row's own currency
            // code.
            holder.txtOrderPrice.setText(globalfunction.formatCurrency((float) jObj.getDouble("netTotal"), jObj.getString("currencycode")));
            // Only a status equal to "New Order", ignoring case, uses the txtOrderStatus label;
            // any other status text goes to txtFoodPrepared and the status label is hidden.
            if (jObj.getString("orderstatustitle").equalsIgnoreCase("New Order")) {

                holder.txtOrderStatus.setText(jObj.getString("orderstatustitle"));
                holder.txtOrderStatus.setVisibility(View.VISIBLE);
                holder.txtFoodPrepared.setVisibility(View.GONE);
            } else {
                holder.txtFoodPrepared.setText(jObj.getString("orderstatustitle"));
                holder.txtOrderStatus.setVisibility(View.GONE);
                holder.txtFoodPrepared.setVisibility(View.VISIBLE);

            }
            // Card payments show the status in brackets: paymentMode "By Card" with paymentStatus
            // S gives "By Card (S)". Other modes show the mode alone.
            if (jObj.getString("paymentMode").equalsIgnoreCase("By Card")) {
                holder.txtPaymentMode.setText(jObj.getString("paymentMode") + " (" + jObj.getString("paymentStatus") + ")");
            } else {
                holder.txtPaymentMode.setText(jObj.getString("paymentMode"));
            }
            holder.txtOrderType.setText(jObj.getString("orderType"));
            holder.txtLocationNameList.setText(jObj.getString("locationName"));

            // The status label's colour follows isNewOrder, not the status text: 1 gives the
            // newOrder style on #CA2B31, and anything else gives the order_status style on white.
            if (jObj.getInt("isNewOrder") == 1) {
                holder.txtOrderStatus.setTextAppearance(context, R.style.newOrder);
                holder.txtOrderStatus.setBackgroundColor(Color.parseColor("#CA2B31"));
            } else {
                holder.txtOrderStatus.setTextAppearance(context, R.style.order_status);
                holder.txtOrderStatus.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            if (jObj.getInt("isCancelOrder") == 1) {
                convertView.findViewById(R.id.imageView1).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
            }

            // The has() check lets rows without contactTime hide the delivery line; INVISIBLE
            // keeps the line's space in the layout.
            if (jObj.has("contactTime") && jObj.getString("contactTime") != null && jObj.getString("contactTime").length() > 0) {
                holder.deliveryTime.setVisibility(View.VISIBLE);
                holder.deliveryTime.setText("Delivery Time-" + jObj.getString("contactTime"));
            } else {
                holder.deliveryTime.setVisibility(View.INVISIBLE);
            }

            if (orderTypes != 1) {
                // The footer appears only on the last loaded row while more orders exist. With 20
                // rows and TOTAL_COUNT 45, row 19 shows it because 19 < 44; with TOTAL_COUNT 20,
                // 19 < 19 fails and it is hidden.
                if (position == (getCount() - 1) && position < (TOTAL_COUNT - 1)) {
                    holder.ll_footer.setVisibility(View.VISIBLE);
                } else {
                    holder.ll_footer.setVisibility(View.GONE);
                }
            } else
                holder.ll_footer.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Replaces the whole array and calls notifyDataSetChanged; TOTAL_COUNT is not touched, so
     * callers update it separately through setTotalCount.
     */
    public void setList(JSONArray jArry) {
        this.jArry = jArry;
        notifyDataSetChanged();
    }
}
