/*
 * Inflates CustomCheckboxPreference's own layout, binds it through a test view holder, and checks
 * that binding leaves the title free to wrap over several lines.
 */
package com.lanvelin.helensparingga;

import static org.junit.Assert.assertFalse;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void longTitleIsNotCutToOneLine() {
        // The preference theme overlay supplies the theme attributes that the support preference
        // classes and layouts read.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Keep the downloaded tracks when the cache is full and space is needed");
        // The FrameLayout parent only lets the inflater build layout params, and attachToRoot
        // false leaves the view unattached.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
