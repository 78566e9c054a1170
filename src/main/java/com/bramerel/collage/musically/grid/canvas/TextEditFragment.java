/*
 * Edits a text decoration by working on a fresh TextData filled from the "text_data" argument, or
 * on a centred placeholder preview when that entry is null. The toolbar, grid, seekbar and text
 * listeners write straight into that TextData and mirror each change on the edit field. Four
 * toolbar tabs switch between the keyboard, the font grid, the text color grid and the background
 * color grid through showPanel. The OK button passes the TextData to the registered listener
 * unless the text is still the placeholder. onCreateView must run, with arguments present, before
 * any listener fires, because all of them read the views and the textData that it sets.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import angle.wings.photo.effects.R;

public class TextEditFragment extends Fragment
{
	/**
	 * Receives the edited TextData once OK is pressed with non-placeholder text.
	 */
	public interface OnTextConfirmedListener {
		public void onTextConfirmed(TextData textData);
	}
	
	/**
	 * A single instance serves all six toolbar buttons and decides what to do from the clicked
	 * view's id.
	 */
	class ToolbarClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			int buttonId = view.getId();
			if(buttonId == R.id.text_lib_font) {
				
				// The font, color and background tabs hide the soft keyboard first and then show
				// their panel, while the keyboard tab shows its panel first and then brings up the
				// keyboard.
				InputMethodManager imm = (InputMethodManager)(TextEditFragment.this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				showPanel(fontTab);
			}
			else if(buttonId == R.id.text_lib_keyboard) {
				showPanel(keyboardTab);
				
				InputMethodManager imm = (InputMethodManager)(TextEditFragment.this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
				// toggleSoftInput switches the keyboard's current state rather than only opening
				// it.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
			else if(buttonId == R.id.text_lib_color) {
				
				InputMethodManager imm = (InputMethodManager)(TextEditFragment.this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				showPanel(colorTab);
			}
			else if(buttonId == R.id.text_lib_bg_color) {
				
				InputMethodManager imm = (InputMethodManager)(TextEditFragment.this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				showPanel(bgColorTab);
			}
			else if(buttonId == R.id.text_lib_align) {
				// The alignment cycles through 0, 1 and 2 (left, centre, right). For example, from
				// 2 it becomes 3, and 3 % 3 = 0 goes back to left; setAlignment stores the reduced
				// value, so the counter stays small.
				TextEditFragment.this.alignment++;
				setAlignment(alignment % 3);
			}
			else if(buttonId == R.id.text_lib_ok) {
				// After any edit, the watcher stores "Preview Text" instead of an empty string, so
				// the placeholder comparison is what rejects blank input here.
				String s = textData.text;
				if( s.compareToIgnoreCase("Preview Text") == 0 || s.length() == 0) {
					// activity is fetched again if it is null, because it is the toast's context;
					// the early return means the listener is not called.
					if (TextEditFragment.this.activity == null) TextEditFragment.this.activity = getActivity();
					Toast toast = Toast.makeText(TextEditFragment.this.activity, getString(R.string.canvas_text_enter_text), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
					return;
				}
									
				if(s.length() == 0)
					textData.text = "Preview Text";
				else
					textData.text = s;
				
				// The listener is optional, and without one OK only hides the keyboard.
				if(listener != null)
					listener.onTextConfirmed(textData);
				
				InputMethodManager imm = (InputMethodManager)(TextEditFragment.this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
		
	}
	
	/**
	 * The picked color goes through textData.toTextColor, and the field shows whatever that method
	 * returns.
	 */
	class TextColorClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        // getItemAtPosition returns the adapter's Integer, so position 0 yields the grid's
	        // initial color (white for the text grid).
	        int color = (Integer) colorGrid.getItemAtPosition(position);
	        editText.setTextColor(textData.toTextColor(color));
		}	
	}
	
	/**
	 * The pick is stored in textData first, and the field is then painted with
	 * textData.getBackgroundColor(), so it shows the value textData returns rather than the raw
	 * pick.
	 */
	class BackgroundColorClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        int color = (Integer) bgColorGrid.getItemAtPosition(position);
	        textData.setBackgroundColor(color);
	        
	        editText.setBackgroundColor(textData.getBackgroundColor());
		}	
	}
	
	class OpacityChangeListener implements SeekBar.OnSeekBarChangeListener
	{
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	// Both opacity seekbars share this listener, which tells them apart by view id.
        	int id = seekBar.getId();
    		if( id == R.id.seekbar_text_color_opacity ) {
    			// Progress outside 0..255, the Paint alpha range, is ignored.
    			if( progress < 0 || progress > 255 ) return;
	    		textData.paint.setAlpha(progress);
	    		// The color is read back from the paint so that the field shows the new alpha.
	    		editText.setTextColor(textData.paint.getColor());
    		}
    		else if( id == R.id.seekbar_text_background_color_opacity ) {
    			if( progress < 0 || progress > 255 ) return;
	    		textData.setBackgroundOpacity(progress);
	    		editText.setBackgroundColor(textData.getBackgroundColor());
    		}
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
	
	class FontClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid position indexes FontNames.fonts directly. A typeface that fails to load
			// leaves the field's font unchanged, but the name is still stored in textData.
			Typeface tf = TypefaceLoader.load(TextEditFragment.this.activity, FontNames.fonts[position]);
			if(tf != null)
				editText.setTypeface(tf);

	        textData.setFontName(FontNames.fonts[position], TextEditFragment.this.activity);
		}	
	}
	
	class EditTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Lifting a finger on the field switches to the keyboard panel, and returning false
			// lets the field still handle the touch itself.
			if(MotionEvent.ACTION_UP == event.getAction())
				showPanel(keyboardTab);
			
			return false;
		}
		
	}
	
	class TextInputWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable textEdit) {
			
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// Empty input is stored as the placeholder "Preview Text", which the OK check then
        	// treats as no text.
        	textData.text = s.toString().compareToIgnoreCase("") != 0 ? s.toString() : "Preview Text";
        }
    }
	
	TextData textData;
	CustomEditText editText;
	Activity activity;
	ImageView keyboardButton, fontButton, colorButton, bgColorButton, alignButton, okButton;
    /**
     * Holds only the four panel tabs, in keyboard, font, color and background order; the align and
     * OK buttons are never highlighted.
     */
    View[] toolButtons = new View[4];
    View colorContainer, bgColorContainer;
    GridView fontGrid, colorGrid, bgColorGrid;
    /**
     * These indexes are also positions in toolButtons, which onCreateView fills in the same order.
     */
    int bgColorTab = 3, colorTab = 2, fontTab = 1, keyboardTab = 0;
    /**
     * 0 means left, 1 centre and 2 right, as mapped by setAlignment.
     */
    int alignment = 0;
    OnTextConfirmedListener listener;
    TypefaceAdapter fontAdapter;
    View.OnClickListener toolbarClickListener = new ToolbarClickListener();
    /**
     * One instance is shared by both opacity seekbars.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new OpacityChangeListener();
    
    @Override
    public void onDestroyView() {
    	// Clears and drops the loaded typefaces before super.onDestroyView(); the font adapter's list is null
    	// afterwards, so it must not be drawn again.
    	if(this.fontAdapter != null) {
    		if(this.fontAdapter.typefaces != null) {
    			int count = this.fontAdapter.typefaces.size();
    			for(int i=0; i<count; i++) {
    				this.fontAdapter.typefaces.set(i, null);
    			}
    		}
    		this.fontAdapter.typefaces = null;
    	}
    	
    	
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Focus is requested again on each start, in addition to the request at the end of
    	// onCreateView.
    	this.editText.requestFocus();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_canvas_textiew, parent, false);
        
        // The activity cached here is what the listeners, loaders and InputMethodManager calls use
        // later.
        activity = getActivity();
        
        //this seekbar changes the text opacity
        SeekBar seekBarColorOpacity = rootView.findViewById(R.id.seekbar_text_color_opacity);
        seekBarColorOpacity.setOnSeekBarChangeListener(seekBarListener);
        
        SeekBar seekBarBackgroundColorOpacity = rootView.findViewById(R.id.seekbar_text_background_color_opacity);
        seekBarBackgroundColorOpacity.setOnSeekBarChangeListener(seekBarListener);
        
        this.keyboardButton = rootView.findViewById(R.id.text_lib_keyboard);
        this.fontButton = rootView.findViewById(R.id.text_lib_font);
        this.colorButton = rootView.findViewById(R.id.text_lib_color);
        this.bgColorButton = rootView.findViewById(R.id.text_lib_bg_color);        
        this.alignButton = rootView.findViewById(R.id.text_lib_align);
     	this.okButton = rootView.findViewById(R.id.text_lib_ok);

        this.toolButtons[0] = this.keyboardButton;
        this.toolButtons[1] = this.fontButton;
        this.toolButtons[2] = this.colorButton;
        this.toolButtons[3] = this.bgColorButton;
        
        this.keyboardButton.setOnClickListener(this.toolbarClickListener);
        this.fontButton.setOnClickListener(this.toolbarClickListener);
        this.colorButton.setOnClickListener(this.toolbarClickListener);
        this.bgColorButton.setOnClickListener(this.toolbarClickListener);
        this.alignButton.setOnClickListener(this.toolbarClickListener);
        this.okButton.setOnClickListener(this.toolbarClickListener);
        
        this.editText = rootView.findViewById(R.id.text_lib_edittext);
		// The flags are ORed onto the layout's input type, so flags already set there are kept.
		this.editText.setInputType(this.editText.getInputType() 
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_FILTER);
        
        Bundle bundle = this.getArguments();
        if(bundle != null){
            // A null entry means a new text; otherwise the stored data is copied into a fresh
            // TextData through copyFrom.
            TextData old = (TextData)bundle.getSerializable("text_data");
            
            if(old == null) {	//new text
            	TextData preview = new TextData(activity.getResources().getDimension(R.dimen.myFontSize));

                // The placeholder is centred horizontally and placed one third down the screen.
                // For example, on 1080x1920 with text bounds 300 px wide, x = 540 - 150 = 390 and
                // y = 640.
                float w = getResources().getDisplayMetrics().widthPixels;
                float h = getResources().getDisplayMetrics().heightPixels;
                
                Rect rect = new Rect();
    			preview.paint.getTextBounds("Preview Text", 0, "Preview Text".length(), rect);			
    			
    			preview.x = w/2f - rect.width()/2;
    			preview.y = h/3f;
    			
    			// A new text starts with an empty field, while textData carries the placeholder
    			// preview.
    			this.editText.setText("");
                this.textData = new TextData();
                this.textData.copyFrom(preview);
                
                
            }
            else {
            	this.textData = new TextData();
            	this.textData.copyFrom(old);
            	
            	if( !this.textData.text.equals("Preview Text") )
            		this.editText.setText(this.textData.text, TextView.BufferType.EDITABLE);
            	
            	// The alignment is recovered from the paint and applied to the field's gravity,
            	// the paint and the align button icon.
            	int align = AlignmentHelper.getAlignment(this.textData.paint);
                this.setAlignment(align);
                
                this.editText.setTextColor(this.textData.paint.getColor());
            	this.editText.setText(this.textData.text);
            	
            	// setFontName is called again with the stored name and the activity, and a
            	// typeface that fails to load leaves the field's default font.
            	if(this.textData.getFontName() != null) {
                	this.textData.setFontName(this.textData.getFontName(), this.activity);
            		Typeface tp = TypefaceLoader.load(this.activity, this.textData.getFontName());
                	if(tp != null)
                		this.editText.setTypeface(tp);
                }

                // Retrieve values from text data back to UI controls
				seekBarBackgroundColorOpacity.setProgress(textData.getBackgroundOpacity());
				seekBarColorOpacity.setProgress(this.textData.paint.getAlpha());
				editText.setBackgroundColor(textData.getBackgroundColor());
            }
            
        }
        
        this.colorContainer = rootView.findViewById(R.id.gridViewColorContainer);
        bgColorContainer = rootView.findViewById(R.id.gridViewBackgroundColorContainer);
        fontGrid = rootView.findViewById(R.id.gridview_font);
        // Every name in FontNames.fonts is loaded here, and onDestroyView later drops the loaded
        // typefaces.
        fontAdapter = new TypefaceAdapter(this.activity, R.layout.item_row_grid, FontNames.fonts);
        fontGrid.setAdapter(this.fontAdapter);
        fontGrid.setOnItemClickListener(new FontClickListener());
        
        final RelativeLayout container = rootView.findViewById(R.id.text_lib_container);
        final RelativeLayout mainLayout = rootView.findViewById(R.id.text_lib_main_layout);
        
        // On each layout pass the visible window height is subtracted from the main layout's
        // height. A difference above 150 px is taken as the keyboard height and given to the panel
        // container; for example, a 1800 px layout with 1100 px visible gives 700.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int rootHeight = mainLayout.getHeight();
				
				Rect r = new Rect();
		        mainLayout.getWindowVisibleDisplayFrame(r);
		        
		        int screenHeight = r.bottom - r.top;
		        int keyboardHeight = rootHeight - screenHeight;
		        
		        // Comparing heights first avoids calling requestLayout when nothing changed, which
		        // would trigger this listener again.
		        if(keyboardHeight > 150 && container.getLayoutParams().height != keyboardHeight) {
		        	container.getLayoutParams().height = keyboardHeight;
		        	container.requestLayout();
		        }
		        
			}
        });
        
        this.editText.requestFocus();
        TextWatcher textWatcher = new TextInputWatcher();
        // The watcher is attached after the argument text was put into the field, so those setText
        // calls do not rewrite textData.text.
        this.editText.addTextChangedListener(textWatcher);
        this.editText.setFocusableInTouchMode(true);
        this.editText.setOnTouchListener(new EditTouchListener());
        
        
        InputMethodManager inputMgr = (InputMethodManager)(this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
        inputMgr.showSoftInput(this.editText, 0);
        
        this.bgColorGrid = rootView.findViewById(R.id.gridViewBackgroundColor);
        // The background grid starts with TextData.defaultBackgroundColor and the text grid with
        // white, and both draw that first cell as a "none" swatch.
        bgColorGrid.setAdapter(new ColorGridAdapter(this.activity, TextData.defaultBackgroundColor));
        bgColorGrid.setOnItemClickListener(new BackgroundColorClickListener());
                
        this.colorGrid = rootView.findViewById(R.id.gridViewColor);
        colorGrid.setAdapter(new ColorGridAdapter(this.activity, Color.WHITE));
        colorGrid.setOnItemClickListener(new TextColorClickListener());        
        
        return rootView;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    public void setListener(OnTextConfirmedListener listener) {
    	this.listener = listener;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Only when the fragment is already visible at this point is the keyboard toggled and then
        // asked to show for the edit field.
        if(this.isVisible()) {
        	InputMethodManager inputMgr = (InputMethodManager)(this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
        	inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        	
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
        }

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    
    /**
     * Values other than 1 and 2 fall back to left. The result sets the field's gravity, the
     * paint's text alignment and the align button's icon, and stores the value in the alignment
     * field.
     */
    void setAlignment(int alignment) {
    	this.alignment = alignment;
    	Paint.Align align = Paint.Align.LEFT;
    	int gravity = Gravity.LEFT;
    	int resId = R.drawable.ic_text_lib_align_left;
    	if(alignment == 1) {
			align = Paint.Align.CENTER;
			gravity = Gravity.CENTER;
			resId = R.drawable.ic_text_lib_align_center;
    	}
    	if(alignment == 2) {
    		align = Paint.Align.RIGHT;
			gravity = Gravity.RIGHT;
			resId = R.drawable.ic_text_lib_align_right;
		}
    	
    	this.editText.setGravity(gravity);
    	this.textData.paint.setTextAlign(align);

    	this.alignButton.setImageResource(resId);
    }
    
    /**
     * Resets all four tab buttons to the selector background and marks the one at index as
     * pressed, so index must be 0..3.
     */
    void highlightToolButton(int index) {
    	if(toolButtons != null) {
    		for(View v : toolButtons) {
    			v.setBackgroundResource(R.drawable.text_lib_toolbar_button_selector);    			
    		}
    		toolButtons[index].setBackgroundResource(R.color.text_lib_toolbar_button_bg_pressed);
    	}
    }
    
    /**
     * The font, color and background tabs each show exactly their own panel, the keyboard tab
     * hides all three, and an unknown index changes nothing and highlights no button.
     */
    void showPanel(int tabIndex) {
    	
    	int i = -1;

    	if(tabIndex == keyboardTab) {
    		fontGrid.setVisibility(View.GONE);
    		colorContainer.setVisibility(View.GONE);
    		bgColorContainer.setVisibility(View.GONE);
    		i = keyboardTab;
    	}
    	else if(tabIndex == fontTab) {
    		fontGrid.setVisibility(View.VISIBLE);
    		colorContainer.setVisibility(View.GONE);
    		bgColorContainer.setVisibility(View.GONE);
    		i = fontTab;
    	}
    	else if(tabIndex == colorTab) {
    		fontGrid.setVisibility(View.GONE);
    		colorContainer.setVisibility(View.VISIBLE);
    		bgColorContainer.setVisibility(View.GONE);
    		i = colorTab;
    	}
    	else if(tabIndex == bgColorTab) {
    		fontGrid.setVisibility(View.GONE);
    		colorContainer.setVisibility(View.GONE);
    		bgColorContainer.setVisibility(View.VISIBLE);
    		i = bgColorTab;
    	}
    	
    	if(i >= 0)
    		highlightToolButton(i);
    }
}
