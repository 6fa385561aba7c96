package com.obtanor.atworkseries.doctor_v2.model;

import androidx.annotation.NonNull;

import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

/**
 * Orders by key. A blank or null key sorts first, and two such keys compare as equal.
 * Priority plays no part.
 */
public class SortItem implements Comparable {

    private final String key;
    private final int priority;
    private boolean keyEmpty = false;

    public SortItem(String key, int priority){
        this.key = key;
        this.priority = priority;
        if (AppUtils.isBlank(key)){
            keyEmpty = true;
        }
    }

    public String getKey() {
        return key;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        SortItem oCompare = (SortItem)o;
        if (keyEmpty){
            return oCompare != null && oCompare.keyEmpty ? 0 : -1;
        }
        if (oCompare != null && oCompare.keyEmpty){
            return 1;
        }
        return key != null && oCompare != null && oCompare.key != null ? key.compareTo(oCompare.key) : 0;
    }

}
