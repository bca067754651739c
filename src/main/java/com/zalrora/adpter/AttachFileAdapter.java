/*
 * Shows attachment choices as rows that pair a label from listAttachTypes with a drawable resource
 * id from listPopupFollowersIcon at the same index. Rows are inflated from item_attach_files and
 * recycled through a ViewHolder.
 */
package com.zalrora.adpter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrora.R;

import java.util.ArrayList;

public class AttachFileAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> listAttachTypes;
    private final ArrayList<Integer> listPopupFollowersIcon;

    /**
     * The two lists are parallel. The row count comes from the labels, so the icon list must be at
     * least as long, and the context must be an Activity for the inflater cast.
     */
    public AttachFileAdapter(Context context, ArrayList<String> listAttachTypes, ArrayList<Integer> listPopupFollowersIcon) {
        this.context = context;
        this.listAttachTypes = listAttachTypes;
        this.listPopupFollowersIcon = listPopupFollowersIcon;
    }

    @Override
    public int getCount() {
        return listAttachTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return listAttachTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_attach_files, parent, false);
            holder = new ViewHolder();
            holder.txtItem = (TextView) convertView.findViewById(R.id.txtItem);
            holder.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The image's tag holds the drawable resource id, so code that receives the view can tell
        // which icon the row shows.
        holder.imgItem.setTag(listPopupFollowersIcon.get(position));
        holder.txtItem.setText(listAttachTypes.get(position));
        holder.imgItem.setImageResource(listPopupFollowersIcon.get(position));

        return convertView;
    }

    static class ViewHolder {
        TextView txtItem;
        ImageView imgItem;
    }


}
