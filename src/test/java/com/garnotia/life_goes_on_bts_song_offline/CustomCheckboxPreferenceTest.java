/*
 * Checks that binding CustomCheckboxPreference turns the view with the android:id/title id back
 * into a multi-line view, even though the preference asks for a single-line title. A second bind
 * with a layout that has no such view shows that the layout is left single-line.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.method.SingleLineTransformationMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void bindingWrapsTheTitleOverSeveralLinesAndLeavesALayoutWithoutOneAsItIs() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that needs more than one line on a narrow screen");
        // The title is set to single line on the preference, so any wrapping seen after binding
        // cannot come from that setting.
        preference.setSingleLineTitle(true);

        TextView title = singleLineText(context);
        title.setId(android.R.id.title);
        preference.onBindViewHolder(holderOf(context, title));
        assertEquals(preference.getTitle(), title.getText());
        // Integer.MAX_VALUE maxLines and a null transformation are what
        // TextView.setSingleLine(false) leaves, so both single-line effects from singleLineText
        // were undone.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertNull(title.getTransformationMethod());

        // This view has no id, so the holder finds no title view; the bind must not fail, and the
        // view keeps maxLines 1 and its transformation.
        TextView other = singleLineText(context);
        preference.onBindViewHolder(holderOf(context, other));
        assertEquals(1, other.getMaxLines());
        assertTrue(other.getTransformationMethod() instanceof SingleLineTransformationMethod);
    }

    /**
     * setSingleLine(true) gives maxLines 1 and a SingleLineTransformationMethod, the state both
     * binds start from.
     */
    private static TextView singleLineText(Context context) {
        TextView text = new TextView(context);
        text.setSingleLine(true);
        return text;
    }

    /**
     * Each call builds its own layout and holder, so the two binds never share a view and one
     * result cannot leak into the other.
     */
    private static PreferenceViewHolder holderOf(Context context, TextView text) {
        LinearLayout layout = new LinearLayout(context);
        layout.addView(text);
        return PreferenceViewHolder.createInstanceForTests(layout);
    }
}
