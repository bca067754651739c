/*
 * Shows cart entries from a JSONArray, each row naming the item, its size, its toppings and
 * options, the unit price and the line total. The unit price starts from the "price" object's
 * "price" and adds the "price" of every entry in "ToppingsList" and "OptionList"; the total is
 * that sum times "qty". For example a base of 5.00 with toppings at 0.50 and 1.00 and one option
 * at 0.75 gives 7.25 each, and 14.50 for a quantity of 2. The TextView fields are shared by every
 * call, so getView first points them at the current row's views and then writes through them.
 */
package com.zalrora.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class adpCartItems extends BaseAdapter{

	Context context;
	JSONArray jsonArray;
	/**
	 * These fields hold the views of the row getView is binding; it writes through them.
	 */
	TextView txt_item,txt_price,txt_qty,txt_Total,txt_itemTopping,txt_priceTopping,txt_qtyTopping, 
			         txt_TotalTopping,txt_itemExtraTopping,txt_priceExtraTopping,txt_qtyExtraTopping, 
			         txt_TotalExtraTopping,txtSize;
	
	Typeface font=null; 
	int type;
	float minOrd;
	/**
	 * Holds the size label of the row bound most recently; every getView call overwrites it.
	 */
	String Type="";
	
	public adpCartItems(Context context,JSONArray jsonArray) {
		this.context = context;
		this.jsonArray = jsonArray;
		font=Utils.HELVETICA_CONDENSED(context);
	}
	
	@Override
	public int getCount() {
		// Rows map one-to-one to array entries, so the array must be non-null once the adapter is
		// attached.
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;

		if (convertView == null) {
			 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Inflated with no parent, which the lint suppression on this method allows.
		    row = inflater.inflate(R.layout.list_cart_item, null);
		
	        txtSize=(TextView)row.findViewById(R.id.txtSize);
			// Fonts are applied only when a row is first inflated; recycled rows keep the fonts
			// they already have.
			txtSize.setTypeface(Utils.HELVETICA_CONDENSED(context));
			
	        txt_item=(TextView)row.findViewById(R.id.txt_item);
			txt_item.setTypeface(Utils.HELVETICA_CONDENSED(context));
			txt_price=(TextView)row.findViewById(R.id.txt_price);
			txt_price.setTypeface(Utils.HELVETICA_CONDENSED(context));
			txt_qty=(TextView)row.findViewById(R.id.txt_qty);
			txt_qty.setTypeface(Utils.HELVETICA_CONDENSED(context));
			txt_Total=(TextView)row.findViewById(R.id.txt_Total);
			txt_Total.setTypeface(Utils.HELVETICA_CONDENSED(context));
			
			
			
			txt_itemTopping=(TextView)row.findViewById(R.id.txt_itemTopping);
			txt_itemTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
			txt_priceTopping=(TextView)row.findViewById(R.id.txt_priceTopping);
		    txt_priceTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
		    txt_qtyTopping=(TextView)row.findViewById(R.id.txt_qtyTopping);
			txt_qtyTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
			txt_TotalTopping=(TextView)row.findViewById(R.id.txt_TotalTopping);
			txt_TotalTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
			
			txt_itemExtraTopping=(TextView)row.findViewById(R.id.txt_itemExtraTopping);
			txt_itemExtraTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
			txt_priceExtraTopping=(TextView)row.findViewById(R.id.txt_priceExtraTopping);
		    txt_priceExtraTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
		    txt_qtyExtraTopping=(TextView)row.findViewById(R.id.txt_qtyExtraTopping);
			txt_qtyExtraTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
			txt_TotalExtraTopping=(TextView)row.findViewById(R.id.txt_TotalExtraTopping);
			txt_TotalExtraTopping.setTypeface(Utils.HELVETICA_CONDENSED(context));
		} else {
			row = convertView;
			// a recycled row: bind its own views, not those of the row inflated last
			txtSize=(TextView)row.findViewById(R.id.txtSize);
			txt_item=(TextView)row.findViewById(R.id.txt_item);
			txt_price=(TextView)row.findViewById(R.id.txt_price);
			txt_qty=(TextView)row.findViewById(R.id.txt_qty);
			txt_Total=(TextView)row.findViewById(R.id.txt_Total);
			txt_itemTopping=(TextView)row.findViewById(R.id.txt_itemTopping);
			txt_priceTopping=(TextView)row.findViewById(R.id.txt_priceTopping);
			txt_itemExtraTopping=(TextView)row.findViewById(R.id.txt_itemExtraTopping);
		}
		
		try {
			JSONObject jsonObject = jsonArray.getJSONObject(position);
			txt_item.setText(jsonObject.getString("itemname"));
			// Quantity is read as an int here and read again below to compute the line total.
			txt_qty.setText(""+jsonObject.getInt("qty"));
			
			// The unit price accumulates as a float from here, starting at the base price of the
			// chosen size.
			float price = (float) jsonObject.getJSONObject("price").getDouble("price");
			Type=jsonObject.getJSONObject("price").getString("type");
			// The "type" of the price object is shown as the size label, for example "Size:
			// Large".
			txtSize.setText("Size: "+Type);
			
			// getJSONArray throws if "ToppingsList" is absent, which skips the rest of the binding
			// through the catch below.
			JSONArray arrToppingList = jsonObject.getJSONArray("ToppingsList");
			if (arrToppingList!=null && arrToppingList.length()>0) {
				String toppings = "";
				for (int j = 0; j < arrToppingList.length(); j++) {
					JSONObject objTopping = arrToppingList.getJSONObject(j);
						double val = objTopping.getDouble("price");
						row.findViewById(R.id.llTopping).setVisibility(View.VISIBLE);
						// Topping "type" names are joined with ", ", so two toppings give "Cheese,
						// Olives".
						toppings = (toppings!="") ? toppings + ", " + objTopping.getString("type") : objTopping.getString("type");
						// Each topping's price is added to the unit price.
						price += (float) objTopping.getDouble("price");
					if (toppings.trim().length()>0) {
						txt_itemTopping.setVisibility(View.VISIBLE);
						// The label is rewritten on each pass, so after the loop it holds the full
						// joined list.
						txt_itemTopping.setText(""+toppings);
						val = objTopping.getDouble("price");
					}
					else{
						txt_itemTopping.setVisibility(View.GONE);
					}
				}
			}else{
				//hide toppings
				txt_priceTopping.setVisibility(View.GONE);
				row.findViewById(R.id.llTopping).setVisibility(View.GONE);
			}
			
			JSONArray arrOptionList = jsonObject.getJSONArray("OptionList");
			if (arrOptionList!=null && arrOptionList.length()>0) {
				// The options block is shown only when "OptionList" has entries; otherwise both
				// the block and its label are hidden.
				row.findViewById(R.id.llExtraTopping).setVisibility(View.VISIBLE);
				
				String OptionExtra = "";
				for (int j = 0; j < arrOptionList.length(); j++) {
					JSONObject objOptionList = arrOptionList.getJSONObject(j);
					if (!OptionExtra.equalsIgnoreCase("")) {
						OptionExtra = OptionExtra + ", "+ objOptionList.getString("type");
					}else{
						OptionExtra = objOptionList.getString("type");
					}
					// Each option's price is added to the unit price, as with toppings, before the
					// total is computed.
					price += (float) objOptionList.getDouble("price");
					if (OptionExtra.trim().length()>0) {
						txt_itemExtraTopping.setVisibility(View.VISIBLE);
						txt_itemExtraTopping.setText(""+OptionExtra);
						
						double val = objOptionList.getDouble("price");
					}
					else{
						txt_itemExtraTopping.setVisibility(View.GONE);

					}
				}
				
			}else{
				 //hide extra topping
				 txt_itemExtraTopping.setVisibility(View.GONE);
				 row.findViewById(R.id.llExtraTopping).setVisibility(View.GONE);

			}
			
			
		   
		   // The unit price, base plus all toppings and options, and the line total are both
		   // formatted with the GBP currency code.
		   txt_price.setText(globalfunction.formatCurrency(price, "GBP"));
		   // The line total is the unit price times the quantity, computed in float.
		   txt_Total.setText(globalfunction.formatCurrency(price*jsonObject.getInt("qty"), "GBP"));
		   
		   // The divider is hidden only below the last entry and shown again elsewhere, since a
		   // recycled row may have had it hidden.
		   if (position == jsonArray.length()-1) {
			   row.findViewById(R.id.viewdivider).setVisibility(View.GONE);
		   } else {
			   row.findViewById(R.id.viewdivider).setVisibility(View.VISIBLE);
		}
		}
		catch(Exception e)
		{
			// On any JSON error the row is returned with whatever its views already show.
			e.printStackTrace();
	    }
		return row;
	}
	

}
