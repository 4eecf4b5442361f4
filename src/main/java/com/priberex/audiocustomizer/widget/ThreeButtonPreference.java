/*
 * A preference row with up to three buttons. A button is shown only if it had a click listener
 * when the row's view was created. setButton1..3 store the texts and listeners, and onCreateView
 * applies them. onBindView then reapplies the active-button label swap and the enabled bits. The
 * active button shows the stop string in place of its own text.
 */
package com.priberex.audiocustomizer.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priberex.audiocustomizer.R;

public class ThreeButtonPreference extends Preference {

	private Button button1;
	private Button button2;
	private Button button3;
	
	private String text1;
	private String text2;
	private String text3;
	
	private View.OnClickListener listener1;
	private View.OnClickListener listener2;
	private View.OnClickListener listener3;

	/**
	 * The value -1 matches no case in setActiveButton, so every button shows its own text. Active
	 * values are the bits 1, 2 and 4, not the indexes 1 to 3.
	 */
	private int activeButton = -1;
	/**
	 * All bits are set, so every button starts enabled. Bits 1, 2 and 4 control buttons 1, 2 and
	 * 3.
	 */
	private int enabledMask = 0xffffffff;
	
	public ThreeButtonPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.three_button_preference);
	}
	
	public ThreeButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.three_button_preference);
	}
	
	public ThreeButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.three_button_preference);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		
		button1 = (Button) view.findViewById(R.id.buttonPrefButton1);
		// A button with no listener is GONE. A listener set after this method has run takes effect
		// only when onCreateView runs again.
		if (listener1 != null) {
			button1.setText(text1);
			button1.setOnClickListener(listener1);
			button1.setVisibility(View.VISIBLE);
		} else {
			button1.setVisibility(View.GONE);
		}
		
		button2 = (Button) view.findViewById(R.id.buttonPrefButton2);
		if (listener2 != null) {
			button2.setText(text2);
			button2.setOnClickListener(listener2);
			button2.setVisibility(View.VISIBLE);
		} else {
			button2.setVisibility(View.GONE);
		}
		
		button3 = (Button) view.findViewById(R.id.buttonPrefButton3);
		if (listener3 != null) {
			button3.setText(text3);
			button3.setOnClickListener(listener3);
			button3.setVisibility(View.VISIBLE);
		} else {
			button3.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The stored active button is reapplied here because the views are bound after creation.
		// Without this, a rebound row would show the plain texts.
		setActiveButton(activeButton);
		// For example, mask 5 enables buttons 1 and 3 and disables button 2.
		button1.setEnabled((enabledMask & 1) > 0);
		button2.setEnabled((enabledMask & 2) > 0);
		button3.setEnabled((enabledMask & 4) > 0);
	}
	
	/**
	 * This only stores the text and listener; the button uses them the next time onCreateView
	 * runs.
	 */
	public void setButton1(String text, View.OnClickListener listener) {
		listener1 = listener;
		text1 = text;
	}

	public void setButton2(String text, View.OnClickListener listener) {
		listener2 = listener;
		text2 = text;
	}

	public void setButton3(String text, View.OnClickListener listener) {
		listener3 = listener;
		text3 = text;
	}
	
	public void setEnabledMask(int mask) {
		enabledMask = mask;
	}
	
	/**
	 * The button fields are assigned in onCreateView, so this method depends on that having run.
	 * The value is also kept, so onBindView applies it again.
	 */
	public void setActiveButton(int button) {
		activeButton = button;
		switch (activeButton) {
		case 1:
			button1.setText(R.string.stop);
			button2.setText(text2);
			button3.setText(text3);
			break;
		case 2:
			button1.setText(text1);
			button2.setText(R.string.stop);
			button3.setText(text3);
			break;
		case 4:
			button1.setText(text1);
			button2.setText(text2);
			button3.setText(R.string.stop);
			break;
		default:
			button1.setText(text1);
			button2.setText(text2);
			button3.setText(text3);
			break;
		}
	}
}
