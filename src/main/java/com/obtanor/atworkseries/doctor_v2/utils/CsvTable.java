/*
 * Collects a header and rows of string values and renders them as comma-separated text, with one
 * newline-terminated line for the header and one per row. Values are joined as they are, with no
 * quoting, so a value containing a comma or newline spans extra columns or lines.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class CsvTable implements Serializable {

    private static final long serialVersionUID = 52L;

    private String[] header;

    private ArrayList<String[]> rows = new ArrayList<>();

    public void setHeader(String[] header) {
        this.header = header;
    }

    /**
     * Stores only the map's values, in its iteration order, and ignores the keys. Whether a row
     * lines up with the header therefore depends on the map type, such as a LinkedHashMap's
     * insertion order.
     */
    public void addRow(Map<String, String> row) {
        ArrayList<String> values = new ArrayList<>();
        for (Map.Entry<String, String> rowColumn : row.entrySet()) {
            rowColumn.getKey();
            values.add(rowColumn.getValue());
        }
        rows.add(values.toArray(new String[]{}));
    }

    @Override
    public String toString() {
        StringBuffer csv = new StringBuffer(10);
        // A null header still yields an empty first line. Null rows become empty lines.
        csv.append(TextUtils.join(",", header == null ? new String[]{} : header)).append('\n');
        for (String[] row : rows) {
            if (row == null) {
                row = new String[]{};
            }
            csv.append(TextUtils.join(",", row)).append('\n');
        }
        return csv.toString();
    }

}
