/*
 * Edit text for currency amounts: it limits input to signed decimal numbers, attaches a
 * CurrencyTextWatcher and stores a raw amount set through setValueInLowestDenom. The constructor
 * sets the currency first and then reads the XML attributes, because the default hint is the
 * currency's symbol. Changing the currency or locale rebuilds the watcher and refreshes the hint,
 * while setDefaultLocale only rebuilds the watcher. A hint given in the layout is cached and takes
 * precedence over the symbol.
 */
package com.priroza.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.priroza.R;

import java.util.Currency;
import java.util.Locale;

public class CurrencyEditText extends EditText {
    private CurrencyTextWatcher textWatcher;
    private Currency currency;
    private Locale locale = new Locale("pt", "BRL"); //default locale
    private Locale defaultLocale = Locale.US; // locale used at inicialization
    private boolean defaultHintEnabled = true;
    private boolean allowNegativeValues = false;
    /**
     * Returned by getRawValue; changed only through setValueInLowestDenom.
     */
    private long valueInLowestDenom = 0;
    /**
     * Set only when the layout supplied a hint; updateHint then restores that text instead of the
     * symbol.
     */
    private String hintCache = null;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        init();

        // Must follow init, because configureHint may read currency.getSymbol() and needs currency
        // set.
        processAttributes(context, attrs);
    }

    private void init(){
        initCurrency();

        initCurrencyTextWatcher();
    }

    private void initCurrencyTextWatcher(){

        // Removing the previous watcher keeps a single formatter on the text; with two attached,
        // both would react to every edit.
        if(textWatcher != null){
            removeTextChangedListener(textWatcher);
        }

        // The watcher is given only this view and defaultLocale.
        textWatcher = new CurrencyTextWatcher(this, defaultLocale);
        addTextChangedListener(textWatcher);
    }

    private void initCurrency(){
        try {
            currency = Currency.getInstance("BRL");
        }catch (IllegalArgumentException e){
            currency = Currency.getInstance("BRL");
        }
    }

    public void setDefaultHintEnabled(boolean useDefaultHint){
        this.defaultHintEnabled = useDefaultHint;
    }

    public boolean getDefaultHintEnabled(){
        return this.defaultHintEnabled;
    }

    public void setAllowNegativeValues(boolean allowNegativeValues){
        this.allowNegativeValues = allowNegativeValues;
    }

    public boolean areNegativeValuesAllowed(){
        return this.allowNegativeValues;
    }

    public long getRawValue(){
        return valueInLowestDenom;
    }

    public Locale getLocale(){
        return this.locale;
    }

    public void setLocale(Locale locale){
        this.locale = locale;

        initCurrencyTextWatcher();

        updateHint();
    }

    /**
     * Permite alterar a moeda utilizada no componente, atualizando configurações de acordo
     * com os parametros informados.
     * @param currency Moeda utilizada
     * @param locale Locale usado como referência para formato(ISO3166) para formato da moeda
     */
    public void setCurrency(Currency currency, Locale locale){
        this.currency = currency;
        this.locale = locale;

        // Recria o TextWatcher mantendo a moeda informada
        initCurrencyTextWatcher();

        updateHint();
    }

    /**
     * Permite alterar a moeda utilizada no componente, atualizando configurações de acordo
     * com os parametros informados.
     * @param currency Moeda utilizada
     */
    public void setCurrency(Currency currency){
        this.currency = currency;

        // Recria o TextWatcher mantendo a moeda informada
        initCurrencyTextWatcher();

        updateHint();
    }

    public Currency getCurrency(){
        return currency;
    }

    private void updateHint(){
        // A cached layout hint wins; otherwise the symbol is shown only if default hints are
        // enabled, and with neither the current hint is left as it is.
        if(hintCache != null){
            setHint(hintCache);
        }else if(defaultHintEnabled){
            setHint(getDefaultHintValue());
        }
    }

    /**
     * Rebuilds the watcher but does not refresh the hint or change the locale formatCurrency uses
     * first.
     */
    public void setDefaultLocale(Locale defaultLocale){
        this.defaultLocale = defaultLocale;

        initCurrencyTextWatcher();
    }

    public Locale getDefaultLocale(){
        return this.defaultLocale;
    }

    public String formatCurrency(String val){
        return CurrencyTextFormatter.formatText(val, currency, locale, defaultLocale);
    }

    public String formatCurrency(long rawVal){
        // The raw value becomes its decimal string first, so 1234 is formatted exactly as
        // formatCurrency("1234").
        return CurrencyTextFormatter.formatText(String.valueOf(rawVal), currency, locale, defaultLocale);
    }

    protected void setValueInLowestDenom(Long mValueInLowestDenom) {
        this.valueInLowestDenom = mValueInLowestDenom;
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CurrencyEditText);

        boolean defaultHintAttrVal = ta.getBoolean(R.styleable.CurrencyEditText_enableDefaultHint, true);
        configureHint(defaultHintAttrVal);

        boolean allowNegativeValuesVal = ta.getBoolean(R.styleable.CurrencyEditText_negativeValuesAllowed, false);
        setAllowNegativeValues(allowNegativeValuesVal);

        ta.recycle();
    }

    private void configureHint(boolean defaultHintAttrVal){
        // A layout hint turns the default hint off whatever the attribute says, and is cached for
        // later updateHint calls.
        if(hintAlreadySet()){
            setDefaultHintEnabled(false);

            hintCache = getHint().toString();
        }else{
            setDefaultHintEnabled(defaultHintAttrVal);

            if(getDefaultHintEnabled()){
                setHint(getDefaultHintValue());
            }else{
                // With the attribute false and no layout hint, the field is left without a hint.
                Log.i(getClass().getSimpleName(), "configureHint: Default Hint disabled; ignoring request.");
            }
        }
    }

    private boolean hintAlreadySet(){
        // A null hint and an empty one both count as no hint.
        return (getHint() != null) && !getHint().equals("");
    }

    private String getDefaultHintValue(){
        return currency.getSymbol();
    }
}
