/*
 * Builds a TextWatcher that rewrites its EditText's whole content after each edit: it keeps only
 * the digits and lays them into the pattern. The watcher writes back into the EditText passed to
 * insert, so it belongs on that same field.
 */
package com.priroza.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks such as "###.###.###-##": each '#' takes the next typed digit, other mask
 * characters are put in between while more digits follow. Non-digits typed are dropped.
 */
public class Mask {

    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The setText below re-enters afterTextChanged; this flag makes that nested call
                // return at once.
                if (isUpdating) return;
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder masked = new StringBuilder();
                int i = 0;
                // The loop stops when the digits run out, so no separator follows the last digit,
                // and digits beyond the pattern are dropped: with "##-##", "123" gives "12-3",
                // "12" gives "12" and "12345" gives "12-34".
                for (int m = 0; m < mask.length() && i < digits.length(); m++) {
                    masked.append(mask.charAt(m) == '#' ? digits.charAt(i++) : mask.charAt(m));
                }
                // Leaving text that already fits untouched keeps the caret where the user put it.
                if (masked.toString().equals(s.toString())) return;
                isUpdating = true;
                editText.setText(masked);
                // The caret goes to the end, because inserted separators shift every position
                // after them.
                editText.setSelection(editText.getText().length());
                isUpdating = false;
            }
        };
    }
}
