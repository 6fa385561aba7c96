/*
 * Builds once, lazily, a sorted list of the device's locales that have a display country and a
 * currency symbol, and offers derived views of it: currencies without duplicates, display names
 * and ids. LocaleData wraps one Locale with its codes and display names. The display names come
 * from the default locale at the time of construction, and sorting uses them. appContext is a
 * shared field that SetAppContextTask writes.
 */
package com.obtanor.atworkseries.doctor_v2.data;

import android.content.Context;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Singleton to hold the available locales that have a country and a currency symbol.
 */
public class Locales {

    public static class LocaleData implements Comparable<LocaleData>, Serializable {

        public Locale locale;
        public String languageCode;
        public String languageName;
        public String countryCode;
        public String countryName;


        /**
         * A null locale becomes the default locale. If reading its names throws, the entry falls
         * back to Locale.ENGLISH.
         */
        private LocaleData(Locale locale) {
            if (locale==null){
                locale = Locale.getDefault();
            }

            this.locale = locale;

            try{
                setLocale(locale);
            }catch(Exception ex){
                this.locale = Locale.ENGLISH;
                setLocale(this.locale);
            }
        }

        private void setLocale(Locale locale){
            languageCode = locale.getLanguage();
            languageName = locale.getDisplayLanguage();

            countryCode = locale.getCountry();
            countryName = locale.getDisplayCountry();
        }

        @Override
        public int compareTo(LocaleData another) {
            // Orders by the "country, language" display string, so the list sorts by country name
            // first.
            return getDisplayName().compareTo(another.getDisplayName());
        }

        public String getDisplayName(){
            // For example "United States, English". Locale.ENGLISH has no country, which gives ",
            // English".
            return countryName + ", " + languageName;
        }

        public String getId(){
            // The id joins the raw codes with a comma and no space, for example "en,US".
            return languageCode + "," + countryCode;
        }

        @Override
        public String toString(){
            return getDisplayName();
        }

    }


    private static Locales instance;

    private ArrayList<LocaleData> localeData;

    public Context appContext;

    private Locales(){

        ArrayList<LocaleData> tmp = new ArrayList<>();
        for(Locale locale : Locale.getAvailableLocales()) {
            try{
                String locale2 = locale.getDisplayCountry();
                // Currency.getInstance throws for locales with no country or no currency. The
                // catch below skips those, as well as any locale with a blank country name or
                // symbol.
                Currency currency = Currency.getInstance(locale);
                String sym = currency != null ? currency.getSymbol() : null;
                if (!AppUtils.isBlank(locale2) && !AppUtils.isBlank(sym)){
                    tmp.add(new LocaleData(locale));
                }
            }catch(Exception ee){
                // ignore
                // might not return a currency on some locales
            }
        }

        localeData = tmp;
        Collections.sort(localeData);
    }

    public static Locales getInstance(){
        // The list is built on first call and reused afterwards. Later changes to the default
        // locale do not refresh its names.
        if (instance == null){
            instance = new Locales();
        }
        return instance;
    }

    public static String getDisplayName2(Locale locale){
        return (new LocaleData(locale)).getDisplayName();
    }

    public static String getId2(Locale locale){
        return (new LocaleData(locale)).getId();
    }

    public ArrayList<Currency> getCurrencies(){
        // Keyed by ISO currency code, so locales sharing a currency add it only once. The returned
        // order follows the HashMap, not the sorted locale list.
        HashMap<String, Currency> data = new HashMap<>();
        for(LocaleData d : localeData){
            try{
                Currency currency = Currency.getInstance(d.locale);
                data.put(currency.getCurrencyCode(), currency);
            }catch(Exception e){
            }
        }
        return new ArrayList<>(data.values());
    }

    public ArrayList<LocaleData> getLocaleDataList(){
        // Returns the singleton's own list, so changes made by a caller affect every later user.
        return localeData;
    }
}
