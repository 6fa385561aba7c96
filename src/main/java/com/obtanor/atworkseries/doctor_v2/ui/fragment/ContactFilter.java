package com.obtanor.atworkseries.doctor_v2.ui.fragment;

/**
 * A filter on the patient list, such as type "location" with the clinic id as value and the
 * clinic name as label.
 */
public class ContactFilter {

    private final String type;
    private final String value;
    private final String label;

    public ContactFilter(String type, String value, String label) {
        this.type = type;
        this.value = value;
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The form kept in preferences: the value alone, which PatientListFragment reads back as the
     * clinic id.
     */
    public String serialize() {
        return value;
    }
}
