/*
 * Builds a two-button on/off switch from an inflated layout. The constructor reads the caption,
 * the button texts and an optional text size from XML attributes, and the buttons' selected states
 * mirror the on flag. A click on the unselected button flips the flag and notifies the listener,
 * while setOn changes the state without a callback.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calbeto.maximaclient.org2947.disp2.R;

public class CustomSwitch extends LinearLayout implements View.OnClickListener {

	public interface SwitchListener
	{
		public void onChanged(boolean on);
	}
	
	TextView onButton;
	TextView offButton;
	boolean on;
		
	SwitchListener listener;
	
	public CustomSwitch(Context context,  AttributeSet attrs) {
		super(context,  attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the custom_switch layout to this LinearLayout, so the ids looked up below must
		// exist in it.
		inflater.inflate(R.layout.custom_switch, this, true);

		// The text size defaults to 0.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitch, 0, 0);
	    float textSize = a.getDimension(R.styleable.CustomSwitch_switchTextSize, 0); 
		CharSequence caption = a.getText(R.styleable.CustomSwitch_switchCaption);
	    CharSequence onText = a.getText(R.styleable.CustomSwitch_switchOnText);
	    CharSequence offText = a.getText(R.styleable.CustomSwitch_switchOffText);
	    a.recycle();	    

	    TextView captionBox = (TextView) findViewById(R.id.tvCaption);
	    captionBox.setText(caption);
	    // A zero or negative size keeps the layout's own caption size; otherwise the dimension is
	    // applied in raw pixels.
	    if (textSize > 0)
	    	captionBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

	    onButton = (TextView) findViewById(R.id.btnOn);
	    onButton.setText(onText);
	    onButton.setOnClickListener(this);

	    // обработчик редактора ничего не делает
	    onButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

	    offButton = (TextView) findViewById(R.id.btnOff);
	    offButton.setText(offText);
	    offButton.setOnClickListener(this);
	    
	    // Starts in the on state until setOn or a click changes it.
	    onButton.setSelected(true);
	    offButton.setSelected(false);
	    on = true;
	}

	public void setOn(boolean value)
	{
		on = value;
		onButton.setSelected(value);
		offButton.setSelected(!value);
	}
	
	public void setCustomSwitchListener(SwitchListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		if (v == onButton)
		{
			// A click on the side already in effect returns early and sends no callback.
			if (onButton.isSelected() && on)
				return;
			on = true;
			onButton.setSelected(true);
			offButton.setSelected(false);
		} else
		if (v == offButton)
		{
			if (offButton.isSelected() && !on)
				return;

			on = false;
			onButton.setSelected(false);
			offButton.setSelected(true);
		}
		
		// Reached when the state changed, or when the click came from a view other than the two
		// buttons, in which case the unchanged state is reported.
		if (listener != null)
			listener.onChanged(on);
	}
	
}
