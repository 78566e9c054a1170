/*
 * Loads a Typeface for each font name up front, keeps only the ones that load, and shows each in a
 * grid cell's text view. The ArrayAdapter's own item storage stays empty, so getCount and getView
 * read the typefaces list directly, and their positions follow that filtered list.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import angle.wings.photo.effects.R;

import java.util.ArrayList;

public class TypefaceAdapter extends ArrayAdapter<Typeface>{

	ArrayList<Typeface> typefaces = new ArrayList<Typeface>();
	
	public TypefaceAdapter(Context context, int resource, String[] fonts) {
		super(context, resource);
		
		for(String font : fonts) {
			Typeface tp = TypefaceLoader.load(context, font);
			if(tp != null)
				typefaces.add(tp);
		}
	}
	
	@Override
	public int getCount() {
		return typefaces.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView tv;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_row_grid, parent, false);            
           
        }
        // The text view is looked up on every call, whether the cell is new or recycled, and only
        // its typeface is changed here.
        tv= v.findViewById(R.id.item_text);
        tv.setTypeface(typefaces.get(position));
        
        return v;
	}

}
