package com.calmetra.wmc.components.ticker;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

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
        ticker.setText("125");

        // Half way each digit is half way through the list
        assertEquals("113", ticker.frame("000", "125", 0.5f));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("125", ticker.getText().toString());

        // Signs not in the list switch over without rolling
        ticker.setAnimationDuration(0);
        ticker.setText(":-(");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(":-(", ticker.getText().toString());
    }
}
