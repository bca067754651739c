/*
 * Shows a list of Steps, each row holding an instruction rendered from HTML and a distance string,
 * both in the condensed Helvetica font. There is no holder, so each getView call looks up both
 * text views again.
 */
package com.zalrora.adpter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrora.R;
import com.zalrora.utils.Steps;
import com.zalrora.utils.Utils;

import java.util.ArrayList;

public class StepsAdapter extends BaseAdapter{

	ArrayList<Steps> StepList;
	Context context;
	Typeface font=null;
	
	public StepsAdapter(Context context,ArrayList<Steps> StepList)
	{
		this.context=context;
		this.StepList=StepList;
		// The typeface is fetched once here and reused for every row.
		font=Utils.HELVETICA_CONDENSED(this.context);
	}
	
	@Override
	public int getCount() {
		return StepList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read StepList directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null)
		{
			// Inflated without a parent, so the inflater does not apply layout params from the
			// row's root.
			view = inflater.inflate(R.layout.step_list_layout,null);
		}
		TextView instruction_txt=(TextView)view.findViewById(R.id.instruction_txt);
		TextView distance_txt=(TextView)view.findViewById(R.id.distance_txt);
		instruction_txt.setTypeface(font);
		distance_txt.setTypeface(font);
		String instruction=StepList.get(position).instruction;
		// The instruction may contain HTML tags, which Html.fromHtml turns into styled text.
		instruction_txt.setText(Html.fromHtml(instruction));
		distance_txt.setText(StepList.get(position).distance);
		return view;
	}

}
