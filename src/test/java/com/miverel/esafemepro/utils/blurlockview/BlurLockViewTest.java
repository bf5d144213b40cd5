/*
 * Types on a BlurLockView number pad by finding its buttons by label and clicking them. It checks
 * which complete codes the listener reports as correct or incorrect, including a digit erased
 * before the code was complete.
 */
package com.miverel.esafemepro.utils.blurlockview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlurLockViewTest {

    /**
     * Searches the view tree depth first and returns the first Button whose text equals the label.
     * It returns null when there is none, so type() would fail with a NullPointerException on a
     * missing key.
     */
    private static Button key(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void type(BlurLockView pad, String keys) {
        for (char c : keys.toCharArray()) {
            key(pad, String.valueOf(c)).performClick();
        }
    }

    @Test
    public void reportsTheRightCodeCorrectAndAnotherIncorrect() {
        List<String> reports = new ArrayList<>();
        BlurLockView pad = new BlurLockView(RuntimeEnvironment.getApplication());
        pad.setType(Password.NUMBER, true);
        // The code has 4 digits, and a report comes when the fourth digit is typed.
        pad.setCorrectPassword("2580");
        pad.setRightButton("Erase");
        pad.setOnPasswordInputListener(new BlurLockView.OnPasswordInputListener() {
            @Override
            public void correct(String inputPassword) {
                reports.add("correct " + inputPassword);
            }

            @Override
            public void incorrect(String inputPassword) {
                reports.add("incorrect " + inputPassword);
            }

            // Digit-by-digit input is ignored, so reports holds only complete codes.
            @Override
            public void input(String inputPassword) {
            }
        });

        // Four digits complete 1234, which differs from 2580 and gives "incorrect 1234".
        type(pad, "1234");
        // A mistyped digit erased before the code is complete does not count.
        type(pad, "259");
        // Erase removes the 9, leaving 25. Typing 80 then completes 2580, which gives "correct
        // 2580".
        key(pad, "Erase").performClick();
        type(pad, "80");
        assertEquals(List.of("incorrect 1234", "correct 2580"), reports);
    }
}
