// Stand-in for com.mynameismidori.currencypicker.CurrencyPickerListener (currency-picker, not
// served here): told which currency was picked.
package com.mynameismidori.currencypicker;

public interface CurrencyPickerListener {

    void onSelectCurrency(String name, String code, String symbol, int flagDrawableResID);
}
