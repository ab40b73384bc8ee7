package com.priroza.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Formats an amount given in the currency's lowest denomination (e.g. "2500" cents) as a number
 * in the locale's style with the currency's decimals ("25,00" for pt). No currency symbol is
 * added: CheckoutFragment turns the text straight into a decimal number. The default locale is
 * used when the locale is null.
 */
public class CurrencyTextFormatter {

    public static String formatText(String val, Currency currency, Locale locale, Locale defaultLocale) {
        int decimals = Math.max(currency.getDefaultFractionDigits(), 0);
        NumberFormat format = NumberFormat.getNumberInstance(locale != null ? locale : defaultLocale);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(new BigDecimal(val).movePointLeft(decimals));
    }
}
