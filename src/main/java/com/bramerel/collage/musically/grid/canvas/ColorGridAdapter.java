/*
 * Feeds a GridView with square color swatches whose colors are all built once in the constructor.
 * Position 0 holds the caller's initial color, followed by a six-segment hue ring and then a gray
 * ramp. getView reuses recycled cells and draws position 0 as a "none" icon on a transparent
 * background, while every other cell is filled with its stored color.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import angle.wings.photo.effects.R;

import java.util.ArrayList;
import java.util.List;

public class ColorGridAdapter extends BaseAdapter {

    private Context context;
	private List<Integer> colors = new ArrayList<Integer>();
	int columnWidth;
	
	public ColorGridAdapter(Context context, int initialColor) {
		this.context = context;
		colors.add(initialColor);	 
		columnWidth = (int)context.getResources().getDimension(R.dimen.colorGridColumnWidth);
		
    	// With step 16, each of the six hue loops adds 16 colors: rising runs go 0..240 and
    	// falling runs go 255..15. The ring therefore holds 96 entries.
    	int s = 16;
    	int r, g, b;
    	
    	
    	for(g=0; g<=255; g+=s) {	//R255 G up B0
        	colors.add(Color.rgb(255,g,0));
        }
    	for(r=255; r>=0; r-=s) {	//R down G255 B0
        	colors.add(Color.rgb(r,255,0));
        } 
    	for(b=0; b<=255; b+=s) {	//R0, G255, B up
        	colors.add(Color.rgb(0,255,b));
        } 
    	for(g=255; g>=0; g-=s) {	//R0, G down, B255
        	colors.add(Color.rgb(0,g,255));
        } 
    	for(r=0; r<=255; r+=s) {	//R up, G0, B255
        	colors.add(Color.rgb(r,0,255));
        }
    	for(b=255; b>=0; b-=s) {	//R255, G0, B down
        	colors.add(Color.rgb(255,0,b));
        }
    	
    	// A step of 11 from 255 gives 24 grays, ending at 2, so getCount returns 1 + 96 + 24 =
    	// 121.
    	for(r=255; r>=0; r-=11) {	//grays, from white down
        	colors.add(Color.rgb(r,r,r));
        }
    	
	}
	
	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Integer getItem(int position) {
		return colors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            // Layout params are set only on newly created cells; recycled cells keep the square
            // columnWidth size they were given when first built.
            imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
        }
        else {
            imageView = (ImageView) convertView;
        }

        int color;
        // The stored initial color is not shown for position 0, but getItem(0) still returns it to
        // whoever reads the grid.
        if(position == 0) {
        	imageView.setImageResource(R.drawable.color_none);        	
        	color = ContextCompat.getColor(context, R.color.transparent);
        }
        else {
        	imageView.setImageResource(R.color.transparent);        	
        	color = colors.get(position);
        }
        imageView.setBackgroundColor(color);
        
        // Each cell's id is set to its position, which overwrites any id left on a recycled view.
        imageView.setId(position);
        
        
        return imageView;
	}

}
