/*
 * Imports template notes from an Excel workbook, read with jxl, into the tpl_notes table. Every
 * sheet is handled the same way: its first row names the columns through columnFor. Each later row
 * fills a ContentValues with the mapped cells plus tn_co_id, and its tn_text is rewritten as
 * simple HTML. The row is then updated by _id or inserted, and rows whose name cell is blank are
 * not written.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;

public class TemplateNotesImporter {
    // Maps a spreadsheet header to the matching column of the given table.
    private static String columnFor(String col, String tableName) {

        // Later checks overwrite earlier ones, so a header matching several words takes the last
        // match: "CATEGORY_ID" maps to _id and "NAME_TYPE" to tn_type. A header matching none, or
        // any other table name, gives an empty result, and the caller then ignores that column.
        String result = "";
        if (tableName.equals("tpl_notes")) {
            if (col.contains("CATEGORY")) {
                result = "tn_cat";
            }
            if (col.contains("NAME")) {
                result = "tn_name";
            }
            if (col.contains("TEXT")) {
                result = "tn_text";
            }
            if (col.contains("TYPE")) {
                result = "tn_type";
            }
            if (col.contains("ID")) {
                result = "_id";
            }

        }
        return result;
    }

    public static void importTemplateNotes(InputStream is, SQLiteDatabase db, long co_id) throws IOException {
        jxl.Workbook wb = null;
        try {
            wb = jxl.Workbook.getWorkbook(is);
            for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                jxl.Sheet sheet = wb.getSheet(s);
                String[] colNames = new String[sheet.getColumns()];

                // Created once per sheet and reused for all its rows. Each row overwrites only its
                // mapped columns, so keys set by earlier rows, _id included, carry over to later
                // ones.
                ContentValues cv = new ContentValues();
                cv.put("tn_co_id", Long.valueOf(co_id));

                for (int r = 0; r < sheet.getRows(); r++) {
                    boolean skipRow = false;
                    for (int c = 0; c < sheet.getColumns(); c++) {
                        jxl.Cell cell = sheet.getCell(c, r);
                        if (r == 0) {
                            // The first row holds the column headers.
                            colNames[c] = columnFor(cell.getContents(), "tpl_notes");
                            // Flags the header row so it is never written to the table.
                            skipRow = true;
                        } else {
                            if (colNames[c].equals("tn_name")) {
                                if (AppUtils.isBlank(cell.getContents())) {
                                    // The row is still read to the end, but it will not be
                                    // written.
                                    skipRow = true;
                                }
                            }
                            if (!colNames[c].isEmpty()) cv.put(colNames[c], cell.getContents());
                        }
                    }
                    if (!skipRow) {
                        String text = cv.getAsString("tn_text");
                        if (text != null) {
                            // Newlines become <br/>, pairs of spaces become &nbsp;&nbsp;, and any
                            // run of two or more underscores becomes <u>___</u>. For example, "a
                            // b\n____" becomes "a&nbsp;&nbsp;b<br/><u>___</u>".
                            text = text.replaceAll("\n", "<br/>");
                        }
                        if (text != null) {
                            text = text.replaceAll("  ", "&nbsp;&nbsp;");
                        }
                        if (text != null) {
                            text = text.replaceAll("___*", "<u>___</u>");
                        }
                        cv.put("tn_text", text);
                        // Each written row gets a fresh code from AppUtils.generateCode.
                        cv.put("idext", AppUtils.generateCode("tpl_notes"));
                        if (cv.containsKey("_id")) {
                            // An _id taken from the sheet updates the matching row, and when no
                            // row has that _id nothing changes.
                            db.update("tpl_notes", cv, "_id" + "=?", new String[]{cv.getAsString("_id")});
                        } else {
                            db.insert("tpl_notes", null, cv);
                        }
                    }
                }
            }
        } catch (jxl.read.biff.BiffException e) {
            // Wrapped so callers handle only IOException when a workbook cannot be read.
            throw new IOException(e);
        }
    }
}
