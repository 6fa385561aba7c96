/*
 * Renders HTML documents (plain attachments, notes and invoices) in an off-screen WebView and
 * sends each one to the Android print service once the page has finished loading. printFile and
 * printOrShare instead open an HTML file in another app through a chooser below Lollipop. Note and
 * invoice pages start from raw HTML templates. Their placeholder words are swapped by replaceTag,
 * sections with no content are pruned with Jsoup, and a TemplateFiller renderer then runs over the
 * whole page before printHtml. Instances come from forProject, which sets the project used for job
 * titles, or forDatabase, which sets the database that printNote and printInvoice read. Each
 * factory leaves the other field null.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.AttachmentData;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.TagMapping;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.InvoiceSettings;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AttachmentViewer {
    private Activity activity;
    private Company company;
    /**
     * Set only by forDatabase. printNote and printInvoice dereference it, so they need an instance
     * built that way.
     */
    private AppDatabase database;
    /**
     * Set only by forProject and read by buildTitle. printNote and printInvoice use local project
     * variables instead.
     */
    private ProjectData project;
    private String title;

    public static AttachmentViewer forProject(Activity activity, Company company, ProjectData project) {
        AttachmentViewer viewer = new AttachmentViewer();
        viewer.activity = activity;
        viewer.company = company;
        viewer.project = project;
        return viewer;
    }

    public static AttachmentViewer forDatabase(Activity activity, Company company, AppDatabase database) {
        AttachmentViewer viewer = new AttachmentViewer();
        viewer.activity = activity;
        viewer.company = company;
        viewer.database = database;
        return viewer;
    }

    @NonNull
    private String buildHeader() {
        // Joins the non-blank name, display name and address with <br/>. A blank name with display
        // name "A" and address "B" gives "<br/>A<br/>B". All three blank gives "", so buildHtml
        // drops the header paragraph.
        StringBuffer buffer = new StringBuffer();
        if(!AppUtils.isBlank(company.getName())) {
            buffer.append(company.getName());
        }
        if(!AppUtils.isBlank(company.getDisplayName())) {
            buffer.append("<br/>" + company.getDisplayName());
        }
        if(!AppUtils.isBlank(company.getAddress())) {
            buffer.append("<br/>" + company.getAddress());
        }
        return buffer.toString();
    }

    @SuppressLint("WrongConstant")
    private static void printWebView(Context context, WebView webView, String printJobName) {
        // Below Lollipop this does nothing. printFile and printOrShare check the same level first
        // and take the file route instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            // The adapter is taken from the loaded page, which is why callers invoke this from
            // onPageFinished and not right after loading.
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(printJobName);
            printManager.print(printJobName, printAdapter,
                    new PrintAttributes.Builder().build());
        }
    }

    public static void printAttachment(final Context context, AttachmentData data) {
        // A blank attachment title falls back to the untitled string resource as the print job
        // name.
        final String printJobName = !AppUtils.isBlank(data.getTitle()) ? data.getTitle() : context.getString(R.string.title_untitled);
        final String html = data.getMimeType();
        // This WebView is never attached to a layout. It only renders the HTML for the print
        // adapter.
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            // Returning false keeps any navigation inside this WebView instead of passing it to
            // another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                printWebView(context, view, printJobName);
            }
        });
        // With a null base URL the page has no base to resolve relative references against. This
        // is why the note and invoice pages embed their images as base64 data URIs.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }

    /**
     * replaceAll swaps every occurrence. When one placeholder is a prefix of another, the longer
     * one must be replaced first, or the shorter one eats its start and leaves the rest of the
     * word behind.
     */
    @NonNull
    private String replaceTag(String body, String label, String value) {
        try {
            // The label is a regex and the value is inserted literally. A null value throws here.
            // The fallback then just removes the placeholder.
            return body.replaceAll(label, Matcher.quoteReplacement(value));
        } catch (Exception e) {
            Log.e("Print", "Failed to substitute tag: " + e.getMessage());
        }
        // Reached only after the first replacement failed. It drops the placeholder so the page
        // still loads without it.
        return body.replaceAll(label, "");
    }

    public void printFile(int type, File file) {
        // A null file is a no-op. Type 0 from printFileAsDocument loads the text unchanged through
        // printHtml.
        if (file == null) return;
        String html = AppUtils.readTextFile(file);
        boolean useSystemDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (useSystemDialog) {
            printHtml(type, html, null);
        } else {
            // Before Lollipop the file itself is opened in a viewer app instead of being printed.
            openHtmlFile(file);
        }
    }

    private void openHtmlFile(File file) {
        Uri uri = AppUtils.getFileUri(activity, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/html");
        // Lets the chosen app read the content URI for this file without its own storage
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public void printOrShare(final int type, String html, final String subject) {
        boolean useSystemDialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (useSystemDialog) {
            printHtml(type, html, subject);
        } else {
            // The name is fixed, so each call writes to the same file name in the temp directory.
            String name = "ACCA701C18F27B152D6DDEBEF23DDD46";
            File file = AppUtils.writeTextFile(AppUtils.getTempDir(activity), name, html);

            openHtmlFile(file);
        }
    }

    private void printHtml(int type, String html, String subject) {
        String jobName = subject;
        // the built title wins over the given subject when it is not blank
        String builtTitle = buildTitle(type);
        if (!AppUtils.isBlank(builtTitle)) {
            jobName = builtTitle;
        }
        // Copied into a final local so the anonymous WebViewClient below can capture it. For type
        // 0 or 3, buildTitle returns "Document", which replaces any subject passed in.
        final String printJobName = jobName;
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            // Printing waits for this callback because the print adapter needs the rendered page.
            public void onPageFinished(WebView view, String url) {
                printWebView(activity, view, printJobName);
            }
        });

        String doc = html;
        // Type 0 loads the HTML as given. Other types go through selectBody, so an unknown type
        // such as 4 loads an empty page.
        if (type != 0) {
            doc = selectBody(type, printJobName, html);
        }
        webView.loadDataWithBaseURL(null, doc, "text/HTML", "UTF-8", null);
    }

    /**
     * Types 2 and 3 pass the HTML through unchanged. Type 1 wraps it with the company header and a
     * bold subject. Any other type yields "".
     */
    private String selectBody(int type, String subject, String html) {
        String body = "";
        switch (type) {
            case 2:
            case 3:
                body = html;
                break;
            case 1:
                body = buildDefault(subject, html);
                break;
            default:
                break;
        }
        return body;
    }

    private String buildDefault(String subject, String body) {
        return buildHtml(subject, body);
    }

    /**
     * Type 1 gives "name - title - date", omitting the title when it is blank, and type 2 gives
     * "name - date". With no project, name and
     * date are empty, so type 2 gives " - ". Other types give "Document".
     */
    private String buildTitle(int type) {
        String date = "";
        String name;
        switch (type) {
            case 1:
                name = project != null ? project.getEntity().getFullName() : "";
                if (project != null) {
                    date = AppUtils.formatDateShort(company, project.getAppointmentDate().getTime());
                }
                return name + " - " + (AppUtils.isBlank(title) ? "" : title + " - ") + date;
            case 2:
                name = project != null ? project.getEntity().getFullName() : "";
                if (project != null) {
                    date = AppUtils.formatDateShort(company, project.getAppointmentDate().getTime());
                }
                return name + " - " + date;
            default:
                return "Document";
        }
    }

    @NonNull
    public String buildHtml(String subject, String body) {
        // A null subject shows as the text "null", since string concatenation converts it.
        String head = "<b>" + subject + "</b>";
        String header = buildHeader();
        // With a header the page is <p>header<hr/></p><p><b>subject</b></p> followed by the body;
        // without one it has only the subject paragraph. The body is appended as raw markup.
        String html = "<html><body>"
                + (!AppUtils.isBlank(header) ? "<p>" + header.toString() + "<hr/></p><p>" + head + "</p>" : "<p>" + head + "</p>")
                + body
                + "</body></html>";
        return html;
    }

    public void printFileAsDocument(File file) {
        printFile(0, file);
    }

    public void printNote(TagMapping tagMapping, String bodyHtml, String entityType, long entityId) {
        // fresh company
        company = database.getCompany(company.getId());
        // These locals shadow the project field. Only the "project" and "customer" entity types
        // fill them; any other type leaves all three null for the renderer.
        ProjectData project = null;
        Customer entity = null;
        LocationData location = null;
        if("project".equals(entityType)) {
            project = database.getProject(entityId);
            entity = project.getEntity();
            location = project.getLocation();
        }
        if("customer".equals(entityType)) {
            entity = database.getEntity(entityId);
        }
        TemplateFiller.PlaceholderRenderer renderer = TemplateFiller.buildTemplate(activity, tagMapping, TemplateFiller.PlaceholderRenderer.FORMAT_HTML, company, project, entity, location);

        AppSettings settings = AppSettings.create(activity, company, database, true);
        settings.setTextTransformer(renderer);

        boolean isShowFooterBox = settings.isShowFooter();

        // The raw template holds the placeholder words, plus the ids and classes that the Jsoup
        // step prunes. Each select(...).get(0) below throws IndexOutOfBoundsException if its id is
        // missing.
        String template = AppUtils.readStreamToString(activity.getResources().openRawResource(R.raw.tpl_print_note));

        // body
        String html = replaceTag(template, "VALUE_BODY_TEXT", bodyHtml);

        // logo
        // The layout editor stores the logo as an image file path; the page embeds the image data.
        String logoPath = settings.getLogoRaw();
        String logoRaw = AppUtils.isBlank(logoPath) ? "" : AppUtils.imageUriToBase64(activity, Uri.fromFile(new File(logoPath)));
        String logoSize = settings.getLogoSize();
        // The logo shows only when the image encoded to non-empty data and its size isn't "0". For
        // example, size "25" gives width='25%'.
        boolean isShowLogo = !AppUtils.isBlank(logoRaw) && !"0".equals(logoSize);
        String logo = isShowLogo ? "<img width='" + logoSize + "%' src='data:;base64," + logoRaw + "' />" : "";
        html = replaceTag(html, "VALUE_LOGO", logo);

        // signature
        boolean isShowSignature = settings.isShowSignature();
        String sign = company.getSign();
        String signature = "";
        // Both the setting and stored sign data are needed for the image. With the setting on but
        // no sign, the row stays without an image.
        if (!AppUtils.isBlank(sign) && isShowSignature) {
            signature = "<img width='" + settings.getSignSize() + "%' src='data:;base64," + sign + "' />";
        }
        // VALUE_SIGNATURE_NAME must be replaced before VALUE_SIGNATURE, which is its prefix.
        html = replaceTag(html, "VALUE_SIGNATURE_NAME", "@doctor");
        html = replaceTag(html, "VALUE_SIGNATURE", signature);
        html = replaceTag(html, "LABEL_SIGNATURE", settings.getLabelSignature());
        html = replaceTag(html, "VALUE_HEADER_TITLE", settings.getHeaderTitle());
        html = replaceTag(html, "VALUE_HEADER_SUBTITLE", settings.getHeaderText());

        // Header
        new ArrayList<>();
        String box1 = settings.getHeadBox1();
        String box2 = settings.getHeadBox2();
        String box3 = settings.getHeadBox3();
        html = replaceTag(html, "VALUE_HEADER_BOX_1", box1);
        html = replaceTag(html, "VALUE_HEADER_BOX_2", box2);
        html = replaceTag(html, "VALUE_HEADER_BOX_3", box3);

        html = replaceTag(html, "VALUE_COLOR", settings.getColor());
        html = replaceTag(html, "VALUE_FONT_SIZE", settings.getFontSize());
        html = replaceTag(html, "VALUE_FOOTER_BOX_1", settings.getFooter());

        // Footer
        String footRow1 = settings.getFootRow1();
        String footRow2 = settings.getFootRow2();
        String footRow3 = settings.getFootRow3();
        html = replaceTag(html, "VALUE_FOOTER_ROW_1", footRow1);
        html = replaceTag(html, "VALUE_FOOTER_ROW_2", footRow2);
        html = replaceTag(html, "VALUE_FOOTER_ROW_3", footRow3);

        String labelFootRow1 = settings.getLabelFootRow1();
        String labelFootRow2 = settings.getLabelFootRow2();
        String labelFootRow3 = settings.getLabelFootRow3();

        html = replaceTag(html, "LABEL_FOOTER_ROW_1", labelFootRow1);
        html = replaceTag(html, "LABEL_FOOTER_ROW_2", labelFootRow2);
        html = replaceTag(html, "LABEL_FOOTER_ROW_3", labelFootRow3);

        html = replaceTag(html, "LABEL_HEAD_TEXT_1", settings.getLabelPatient());
        html = replaceTag(html, "LABEL_HEAD_TEXT_2", settings.getLabelDob());
        html = replaceTag(html, "LABEL_HEAD_TEXT_3", settings.getLabelAddress());
        html = replaceTag(html, "LABEL_HEAD_TEXT_4", settings.getLabelDate());
        // This must run before getHead4 is read for VALUE_HEAD_TEXT_4. The date is the project's
        // appointment for a project note, and today otherwise.
        settings.setHead4(AppUtils.formatDateShort(company, (project != null) ? project.getAppointmentDate().getTime() : new Date()));
        html = replaceTag(html, "VALUE_HEAD_TEXT_1", settings.getHead1());
        html = replaceTag(html, "VALUE_HEAD_TEXT_2", settings.getHead2());
        html = replaceTag(html, "VALUE_HEAD_TEXT_3", settings.getHead3());
        html = replaceTag(html, "VALUE_HEAD_TEXT_4", settings.getHead4());

        // trim body
        Document document = Jsoup.parse(html);

        Elements elements;
        Element element;
        // Only the setting decides whether the signature row is removed.
        if (!isShowSignature) {
            elements = document.select("#signature-row");
            element = elements.get(0);
            element.remove();
        }

        // A footer row is dropped only when both its label and its value are blank; either one
        // keeps it.
        if (AppUtils.isBlank(labelFootRow1) && AppUtils.isBlank(footRow1)) {
            elements = document.select("#footer-row-1");
            element = elements.get(0);
            element.remove();
        }
        if (AppUtils.isBlank(labelFootRow2) && AppUtils.isBlank(footRow2)) {
            elements = document.select("#footer-row-2");
            element = elements.get(0);
            element.remove();
        }
        if (AppUtils.isBlank(labelFootRow3) && AppUtils.isBlank(footRow3)) {
            elements = document.select("#footer-row-3");
            element = elements.get(0);
            element.remove();
        }

        // The header box goes only when all three boxes are blank.
        if(AppUtils.isBlank(box1) && AppUtils.isBlank(box2) && AppUtils.isBlank(box3)) {
            elements = document.select("#header-box");
            element = elements.get(0);
            element.remove();
        }

        if(!isShowLogo) {
            elements = document.select("#logo-row");
            element = elements.get(0);
            element.remove();
        }

        if(!isShowFooterBox) {
            // This is a class selector, so every match is removed, unlike the single id lookups
            // above.
            elements = document.select(".footer-box");
            for(Element el : elements) {
                el.remove();
            }
        }

        // build template
        String outerHtml = document.outerHtml();
        // The renderer runs over the pruned page as a last pass, so sections already removed are
        // never rendered.
        String resolved = renderer.render(outerHtml);

        // Type 0 loads the page unchanged, and the job name comes out as "Document".
        printHtml(0, resolved, null);
    }

    public void printInvoice(TagMapping tagMapping, ReportData data, long projectId) {
        // company
        company = database.getCompany(this.company.getId());
        InvoiceSettings settings = InvoiceSettings.create(activity, this.company, database, true);

        // settings
        boolean showBalanceDue = settings.isShowBalanceDue();
        String name = settings.getCompanyTitle();
        String address = settings.getCompanyDetails();
        String notes = settings.getMemo();
        String itemsTotal = "";
        String color = settings.getColor();
        // Adds a missing hash, so "1E88E5" becomes "#1E88E5". A null color stays null, and
        // replaceTag then just removes VALUE_COLOR.
        if(color != null && !color.startsWith("#")) {
            color = "#" + color;
        }

        String template = AppUtils.readStreamToString(activity.getResources().openRawResource(R.raw.tpl_print_invoice));

        // header
        String html = AppUtils.isBlank(name) ? "" : name;
        html = replaceTag(template,"VALUE_COMPANY_NAME", html);
        html = replaceTag(html,"VALUE_COMPANY_ADDRESS", AppUtils.isBlank(address) ? "" : address);
        html = replaceTag(html,"VALUE_CUSTOMER_NAME", data.getTitle());
        html = replaceTag(html,"VALUE_CUSTOMER_ADDRESS", data.getName());
        html = replaceTag(html,"VALUE_INVOICE_NO", data.getEmail());
        html = replaceTag(html,"VALUE_INVOICE_DATE", data.getPhone());
        // This shows the same value as VALUE_TOTAL_BALANCE when the balance is shown, and the same
        // value as VALUE_TOTAL_TOTAL otherwise.
        html = replaceTag(html, "VALUE_INVOICE_TOTAL", showBalanceDue ? data.getCategory() : data.getAddress());
        html = replaceTag(html, "VALUE_NOTES", AppUtils.trimOrEmpty(notes));
        html = replaceTag(html,"VALUE_COLOR", color);

        // totals
        html = replaceTag(html, "VALUE_TOTAL_SUBTOTAL", data.getCode());
        html = replaceTag(html, "VALUE_TOTAL_DISCOUNT", data.getNotes());
        html = replaceTag(html, "VALUE_TOTAL_TAX", data.getId());
        html = replaceTag(html, "VALUE_TOTAL_TOTAL", data.getAddress());
        html = replaceTag(html, "VALUE_TOTAL_PAID", data.getStatus());
        html = replaceTag(html, "VALUE_TOTAL_BALANCE", data.getCategory());

        // Settings
        html = replaceTag(html,"LABEL_BILL_TO", settings.getBillTo());
        html = replaceTag(html,"LABEL_INVOICE_NO", settings.getInvoiceNo());
        html = replaceTag(html,"LABEL_INVOICE_DATE", settings.getInvoiceDate());
        html = replaceTag(html,"LABEL_INVOICE_TOTAL", settings.getInvoiceAmount());
        html = replaceTag(html,"LABEL_NOTES", settings.getRemarks());
        html = replaceTag(html,"LABEL_LINE_ITEM", settings.getLineDesc());
        html = replaceTag(html,"LABEL_LINE_QTY", settings.getLineQty());
        html = replaceTag(html,"LABEL_LINE_PRICE", settings.getLinePrice());
        html = replaceTag(html,"LABEL_LINE_DISCOUNT", settings.getLineDiscount());
        html = replaceTag(html,"LABEL_LINE_TAX", settings.getLineTax());
        html = replaceTag(html,"LABEL_LINE_TOTAL", settings.getLineTotal());
        html = replaceTag(html,"LABEL_TOTAL_SUBTOTAL", settings.getTotalSubtotal());
        html = replaceTag(html,"LABEL_TOTAL_DISCOUNT", settings.getTotalDiscount());
        html = replaceTag(html,"LABEL_TOTAL_TAX", settings.getTotalTax());
        html = replaceTag(html,"LABEL_TOTAL_TOTAL", settings.getTotalTotal());
        html = replaceTag(html,"LABEL_TOTAL_PAID", settings.getTotalPaid());
        html = replaceTag(html,"LABEL_TOTAL_BALANCE", settings.getTotalBalance());
        // LABEL_INVOICE is a prefix of the three LABEL_INVOICE_ tags above, so it has to come
        // last.
        html = replaceTag(html,"LABEL_INVOICE", settings.getInvoice());

        Document document = Jsoup.parse(html);

        // line items: the table body serves as the row template
        Element tableBody = document.select("table.line_items tbody").get(0);
        String rowTemplate = tableBody.outerHtml();
        if (rowTemplate != null) {
            // Each entry gets its own copy of the template with its values. The copies are joined
            // in order and replace the body's content, so with no entries the body ends up empty.
            for (ReportData.ReportEntry item : data.getEntries()) {
                String row = replaceTag(rowTemplate, "VALUE_LINE_ITEM", item.getKey());
                row = replaceTag(row, "VALUE_LINE_DESCRIPTION", item.getLabel());
                row = replaceTag(row, "VALUE_LINE_QTY", item.getValue());
                row = replaceTag(row, "VALUE_LINE_PRICE", item.getType());
                row = replaceTag(row, "VALUE_LINE_DISCOUNT", item.getPrefix());
                row = replaceTag(row, "VALUE_LINE_TAX", item.getSuffix());
                row = replaceTag(row, "VALUE_LINE_TOTAL", item.getHint());
                itemsTotal = itemsTotal + row;
            }
            tableBody.html(itemsTotal);
        }

        // logo
        String logoRaw = settings.getRawLogo();
        // parseInt throws NumberFormatException on a non-numeric size. The size is scaled by 10,
        // so "8" gives width='80'.
        int logoSize = Integer.parseInt(settings.getLogoSize());
        Element element;

        Elements elements = document.select(".logo_row");
        element = elements.get(0);
        if(!AppUtils.isBlank(logoRaw) && logoSize != 0) {
            element.html("<img width='" + (10*logoSize) + "' src='data:;base64," + logoRaw + "' />");
        } else {
            element.remove();
        }

        // clean amount due
        Element paidElement = document.select("#block_total_paid").get(0);
        Element dueElement = document.select("#block_total_balance").get(0);
        // Without a balance due, both the paid and the balance blocks are removed together.
        if(!showBalanceDue) {
            dueElement.remove();
            paidElement.remove();
        }

        html = document.outerHtml();
        ProjectData project = null;
        Customer entity = null;
        LocationData location = null;
        // A projectId of 0 or less leaves the project, customer and location null for the
        // renderer.
        if(projectId > 0) {
            project = database.getProject(projectId);
            entity = project.getEntity();
            location = project.getLocation();
        }
        TemplateFiller.PlaceholderRenderer renderer = TemplateFiller.buildTemplate(activity, tagMapping, TemplateFiller.PlaceholderRenderer.FORMAT_HTML, company, project, entity, location);
        String form = renderer.render(html);
        // Type 3 keeps the page as it is. On Lollipop and later it is printed under the job name
        // "Document"; below that it is written to the temp file and opened in another app.
        printOrShare(3, form, data.getEmail());
    }
}
