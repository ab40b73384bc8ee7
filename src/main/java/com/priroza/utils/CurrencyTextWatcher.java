package com.priroza.utils;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Keeps a CurrencyEditText formatted: the digits typed are read as an amount in the lowest
 * denomination (with a leading '-' when negative values are allowed), stored through
 * setValueInLowestDenom and shown formatted. With no digits the field is emptied.
 */
public class CurrencyTextWatcher implements TextWatcher {
    private final CurrencyEditText editText;
    private boolean isUpdating;

    public CurrencyTextWatcher(CurrencyEditText editText, Locale defaultLocale) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdating) return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (!digits.isEmpty() && editText.areNegativeValuesAllowed() && s.toString().trim().startsWith("-")) {
            digits = "-" + digits;
        }
        String text = digits.isEmpty() ? "" : editText.formatCurrency(digits);
        editText.setValueInLowestDenom(digits.isEmpty() ? 0L : new BigInteger(digits).longValue());
        if (text.equals(s.toString())) return;
        isUpdating = true;
        editText.setText(text);
        editText.setSelection(editText.getText().length());
        isUpdating = false;
    }
}
