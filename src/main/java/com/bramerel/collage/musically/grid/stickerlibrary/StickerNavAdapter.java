/*
 * Supplies the drawer rows, one per StickerNavItem in the given array, showing its title, its icon
 * and, for flagged items, a "new" badge. Rows are recycled through a NavViewHolder kept in each
 * view's tag.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import angle.wings.photo.effects.R;

public class StickerNavAdapter extends BaseAdapter {
    StickerNavItem[] navItems;
    Context context;

    public StickerNavAdapter(Context context, StickerNavItem[] navItems) {
        this.context = context;
        this.navItems = navItems;
    }

    @Override
    public int getCount() {
        // Counts only the array passed in; the fragment's header row belongs to the ListView and
        // is not counted here.
        return navItems.length;
    }

    @Override
    public Object getItem(int position) {
        return navItems[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers go by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavViewHolder holder = null;
        if (convertView == null) {
            // The context must be an Activity for this cast; the fragment passes getActivity().
            // Inflating against parent with false gives the row the list's layout params without
            // attaching it.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_sticker_nav_list, parent, false);
            holder = new NavViewHolder();
            holder.textView = convertView.findViewById(R.id.nav_list_text);
            holder.iconView = convertView.findViewById(R.id.nav_list_image);
            holder.newBadge = convertView.findViewById(R.id.nav_list_new_badge);
            convertView.setTag(holder);
        } else {
            holder = (NavViewHolder) convertView.getTag();
        }
        // A recycled row still holds the old text, icon and badge, so all three are set again on
        // every call.
        holder.textView.setText(navItems[position].title);
        holder.iconView.setImageResource(navItems[position].iconResId);

        // show the "new" badge only for flagged categories
        if (navItems[position].hasBadge) holder.newBadge.setVisibility(View.VISIBLE);
        else holder.newBadge.setVisibility(View.INVISIBLE);

        return convertView;
    }

    static class NavViewHolder {
        TextView textView;
        ImageView iconView;
        ImageView newBadge;
    }

}
