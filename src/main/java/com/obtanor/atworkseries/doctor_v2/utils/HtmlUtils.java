/*
 * String helpers that turn plain-text line breaks into <br/> tags, and flatten HTML to text whose
 * line breaks are written back as <br/>.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class HtmlUtils {

    public static String convertNewlinesToBr(String instring) {
        if (instring == null) {
            return "";
        } else {
            // "\r\n" becomes "<br/><br/>", because the newline is replaced first and the carriage
            // return second.
            String outstring = instring.replaceAll("\n", "<br/>");
            outstring = outstring.replaceAll("\r", "<br/>");
            return outstring;
        }
    }


    public static String htmlToText(String html) {
        String text = "";

        if (html != null) {
            Element document = Jsoup.parse(html);
            // Jsoup's text() collapses real whitespace, so line breaks are marked with a literal
            // backslash-n that survives and is turned back into "\n" below. Each <br> gets one
            // marker and each <p> gets two. A literal backslash-n already in the input text is
            // converted the same way.
            document.select("br").append("\\n");
            document.select("p").prepend("\\n\\n");
            String s = document.text().replaceAll("\\\\n", "\n");
            s = removeLeadingNewlines(s);

            text = s.replaceAll("\n", "<br/>");
        }

        return text;
    }

    /**
     * Strips newlines only from the start of the string, one per loop pass.
     */
    private static String removeLeadingNewlines(String text) {
        if (text != null) {
            while (text.startsWith("\n")) {
                text = text.replaceFirst("\n", "");
            }
        }
        return text;
    }
}
