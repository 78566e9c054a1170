/*
 * Serves as the base view for canvas decorations, and its query methods return neutral defaults:
 * null data, no contained point, a hit distance of -2 and not editable. It stores one touch-up
 * listener for callers that want the decoration's data when a touch ends. confirmDelete shows a
 * confirmation dialog, removes the view from its parent only on a positive answer, and then calls
 * the onRemoved hook.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import angle.wings.photo.effects.R;

public class DecorateView extends View {	
	
	class CancelClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * Cancel runs no code of its own, and the dialog closes through the standard button
		 * handling.
		 */
		public void onClick(DialogInterface dialog, int which) {
			//nothing
		}
	}
	
	protected DecorateView.TouchUpListener touchUpListener;
	
	public DecorateView(Context context) {
		super(context);
	}
	
	public void setOnDecorateViewTouchUp(DecorateView.TouchUpListener listener) {
		touchUpListener = listener;
	}

	public DecorateData getData() {
		return null;
	}
	
	public void setMatrix(TransformMatrix m) {
	}
	
	public void setDecorateViewSelected(boolean isSelected) {
	}
	
	public boolean containsPoint(float x, float y) {
		return false;
	}
	
	public float getHitDistance(float x, float y) {
		return -2.0f;
	}
	
	public boolean isEditable() {
		return false;
	}
	
	/**
	 * This method shows a confirmation dialog, and it removes the given view from its parent if the user clicks Ok.
	 * 
	 * @param context the current activity context
	 * @param v the view to be removed
	 */
	public void confirmDelete(Context context, final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.collage_lib_delete_message)
			.setCancelable(true)
			.setPositiveButton(context.getString(R.string.positive_dialog_button),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ViewGroup parent = (ViewGroup)v.getParent();
					// If v is already detached, nothing is removed and onRemoved is not called.
					if( parent != null ) {
						parent.removeView(v);
						onRemoved();
					}
				}
			})
			.setNegativeButton(context.getString(R.string.negative_dialog_button), new CancelClickListener());
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public interface TouchUpListener
	{
		public void onTouchUp(DecorateData data);
	}

	/**
	 * This hook runs only after a confirmed removal actually took a view out of its parent, and it
	 * is empty here.
	 */
	public void onRemoved() {}
}
