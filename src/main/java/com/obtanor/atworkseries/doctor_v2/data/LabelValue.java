package com.obtanor.atworkseries.doctor_v2.data;

// Convenience class useful for various purposes where you need a Label and a Value
public class LabelValue {
    /**
     * Both fields are public, may be reassigned, and are never checked for null.
     */
    public String label;
    public String value;

    public LabelValue(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
