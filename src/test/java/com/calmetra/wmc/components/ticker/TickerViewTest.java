package com.calmetra.wmc.components.ticker;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contact card's message counter: it rolls from zeros to the count, digit by digit through the
 * number list, and ends on the count itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TickerViewTest {

    @Test
    public void counterRollsThroughTheDigitsToTheCount() {
        TickerView ticker = new TickerView(Robolectric.buildActivity(Activity.class).setup().get());
        ticker.setAnimationDuration(1000);
        ticker.setCharacterList(TickerUtils.getDefaultNumberList());
        // As the contact card sets it: padded with zeros at once, then rolled to the count
        ticker.setText("000", false);
        assertEquals("000", ticker.getText().toString());
        final List<String> shown = new ArrayList<>();
        ticker.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        ticker.setText("125");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Half way, each digit is half way through the list
        assertTrue(shown.toString(), shown.contains("113"));
        assertEquals("125", ticker.getText().toString());

        // Signs not in the list switch over without rolling
        ticker.setAnimationDuration(0);
        ticker.setText(":-(");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(":-(", ticker.getText().toString());
    }
}
