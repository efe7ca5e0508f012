/*
 * Checks that a DecimalLengthWatcher on an amount field stops input after two decimal places.
 */
package com.norvezo.tasknotes;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecimalLengthWatcherTest {
    // As the shopping-list row editor attaches it: an amount takes at most two decimals.
    @Test
    public void amountStopsAtTwoDecimals() {
        EditText amount = new EditText(RuntimeEnvironment.getApplication());
        amount.addTextChangedListener(new DecimalLengthWatcher(amount, amount.getContext()));
        // Characters go in one at a time, as typing would, so the watcher sees each edit; only the
        // third decimal, 5, must be dropped.
        for (char c : "12.345".toCharArray()) {
            amount.append(String.valueOf(c));
        }
        assertEquals("12.34", amount.getText().toString());
    }
}
