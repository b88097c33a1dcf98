/*
 * Checkbox preference whose title can wrap onto several lines. After the base class binds the row,
 * it finds the standard title view and turns off single-line mode; the four constructors only pass
 * their arguments through.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference that shows its title in multi-line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		// The base binding runs first, so the title change below is applied after it and is not
		// undone by it.
		super.onBindViewHolder(holder);

		// findViewById returns null when the row's layout has no view with this id, so the check
		// below leaves such rows unchanged.
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null) {
			title.setSingleLine(false);
		}
	}
}
