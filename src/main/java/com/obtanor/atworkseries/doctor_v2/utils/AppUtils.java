package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Shared helpers: text and HTML, dialogs and toasts, dates, money formats per company, the app's
 * folders and files, and ids.
 *
 * Folders: the app folder (external app files, or internal files when there is no external
 * storage) holds the backups and the root directory "docatwork". Stored file names
 * (attachments, en_pic) are paths relative to the root directory, which holds one folder per
 * company, one per customer inside it and one per visit inside that. Temporary files live in
 * the "temp" folder of the app folder.
 */
public class AppUtils {

    /** Name of the root directory inside the app folder; the same name as the old folder. */
    private static final String ROOT_DIR_NAME = "docatwork";

    /** The SQL date-time format; the queries apply datetime(), DATE() and strftime to it. */
    private static final String SQL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private AppUtils() {
    }

    /**
     * Formatters are created on each call, so there is nothing to set up; kept for the callers
     * that call it before formatting.
     */
    public static void init() {
    }

    // --- text ---

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    /**
     * True for null or length 0 only; whitespace is not empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * The trimmed text, or "" for null.
     */
    public static String trimOrEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * The text unchanged, or "" for null.
     */
    public static String toSafeString(String text) {
        return text == null ? "" : text;
    }

    /**
     * The trimmed value, or the default when the value is blank.
     */
    public static String nonBlankOr(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value.trim();
    }

    /**
     * True when the view's text is blank.
     */
    public static boolean isTextViewEmpty(TextView view) {
        return view == null || isBlank(view.getText());
    }

    // --- HTML ---

    /**
     * Styled text from HTML; null gives an empty text.
     */
    public static Spanned fromHtmlText(String html) {
        if (html == null) {
            return new SpannedString("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * The editor's styled text as HTML.
     */
    public static String toHtmlText(EditText editor) {
        Editable text = editor.getText();
        if (text == null) {
            return "";
        }
        return Html.toHtml(text);
    }

    /**
     * Inserts the text at the cursor, replacing any selection. With isHtml the text is HTML and
     * is inserted styled; otherwise it is inserted as plain text.
     */
    public static void insertHtmlAtCursor(EditText editor, String text, boolean isHtml) {
        if (editor == null || text == null) {
            return;
        }
        CharSequence insert = isHtml ? trimTrailingNewLines(fromHtmlText(text)) : text;
        Editable editable = editor.getText();
        int start = Math.max(editor.getSelectionStart(), 0);
        int end = Math.max(editor.getSelectionEnd(), 0);
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        editable.replace(from, to, insert);
        editor.setSelection(Math.min(from + insert.length(), editable.length()));
    }

    // Html.fromHtml ends paragraphs with new lines; the inserted text should not.
    private static CharSequence trimTrailingNewLines(CharSequence text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        return text.subSequence(0, end);
    }

    /**
     * Puts the text on the clipboard. False when there is no clipboard or it fails.
     */
    public static boolean copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return false;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // --- dialogs and toasts ---

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showShortToast(Context context, String message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A message with an OK button.
     */
    public static void showAlert(Context context, String message) {
        if (context == null) return;
        createAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.title_ok, null)
                .show();
    }

    /**
     * Tells that the feature is not available yet.
     */
    public static void showComingSoonDialog(Activity activity, String featureTitle) {
        if (activity == null) return;
        createAlertDialogBuilder(activity)
                .setTitle(featureTitle)
                .setMessage(R.string.msg_coming_soon)
                .setPositiveButton(R.string.title_ok, null)
                .show();
    }

    /**
     * Runs the action at once when the full version was bought (subscription or one-time
     * purchase, as BillingManager stored it). Otherwise the action is not run: a dialog tells
     * that the feature needs the full version and offers the upgrade screen. The action may be
     * null where there is nothing to run.
     */
    public static void showFeatureGate(final Activity activity, String featureTitle, AppPrefs.KeyedAction action) {
        if (activity == null) return;
        if (AppPrefs.checkLicenseKey(activity) || AppPrefs.checkAccountKey(activity)) {
            if (action != null) {
                action.execute();
            }
            return;
        }
        createAlertDialogBuilder(activity)
                .setTitle(featureTitle)
                .setMessage(R.string.msg_feature_requires_upgrade)
                .setPositiveButton(R.string.title_upgrade, (dialog, which) -> ActivityNavigator.openUp(activity))
                .setNegativeButton(R.string.title_cancel, null)
                .show();
    }

    // --- dates ---

    /**
     * The SQL form yyyy-MM-dd HH:mm:ss in local time; null gives null.
     */
    public static String formatDateTimeSql(Date date) {
        if (date == null) return null;
        return new SimpleDateFormat(SQL_DATE_TIME, Locale.US).format(date);
    }

    /**
     * Reads a date column: SQL text (yyyy-MM-dd HH:mm:ss, yyyy-MM-dd HH:mm or yyyy-MM-dd, an ISO
     * "T" is accepted) or milliseconds. Null, blank or unreadable values give null.
     */
    public static Calendar getCalendar(Cursor cursor, String field) {
        if (cursor == null) return null;
        int index = cursor.getColumnIndex(field);
        if (index < 0 || cursor.isNull(index)) return null;
        String value = cursor.getString(index);
        if (isBlank(value)) return null;
        value = value.trim();
        Date date = null;
        if (value.matches("-?\\d+")) {
            try {
                date = new Date(Long.parseLong(value));
            } catch (NumberFormatException e) {
                date = null;
            }
        } else {
            String text = value.replace('T', ' ');
            String[] patterns = {SQL_DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
            for (String pattern : patterns) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                    format.setLenient(false);
                    date = format.parse(text);
                    break;
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Locale localeOf(Company company) {
        return company != null ? company.getLocale() : Locale.getDefault();
    }

    /**
     * The company locale's short date.
     */
    public static String formatDateShort(Company company, Date date) {
        return formatDateWithStyle(company, date, DateFormat.SHORT);
    }

    /**
     * The date in a java.text.DateFormat style (SHORT 3, MEDIUM 2, LONG 1, FULL 0) of the
     * company's locale. Null gives "".
     */
    public static String formatDateWithStyle(Company company, Date date, int style) {
        if (date == null) return "";
        return DateFormat.getDateInstance(style, localeOf(company)).format(date);
    }

    /**
     * With withoutYear the date shows day and month only (for dates of the current year),
     * otherwise the short date.
     */
    public static String formatDateMaybeWithoutYear(Company company, Date date, boolean withoutYear) {
        if (date == null) return "";
        if (!withoutYear) {
            return formatDateShort(company, date);
        }
        Locale locale = localeOf(company);
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd");
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * The time in the company's time format (setting "tf": 24 or 12 hours).
     */
    public static String formatTime(Company company, Date date) {
        if (date == null) return "";
        String pattern = company != null ? company.getTimeFormat() : "HH:mm";
        return new SimpleDateFormat(pattern, localeOf(company)).format(date);
    }

    /**
     * Short date and time of the milliseconds.
     */
    public static String formatDateTime(Company company, long millis) {
        Date date = new Date(millis);
        return formatDateShort(company, date) + " " + formatTime(company, date);
    }

    /**
     * MM/dd/yyyy, used as a day key.
     */
    public static SimpleDateFormat getDateFormatMMddyyyy() {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    }

    /**
     * Moves the date by the default time zone's offset, so that its milliseconds read in UTC
     * show the wall time it had in local time (10:00 local gives 10:00 UTC).
     */
    public static Date removeTimezoneOffset(Date date) {
        if (date == null) return null;
        long millis = date.getTime();
        return new Date(millis + TimeZone.getDefault().getOffset(millis));
    }

    /**
     * Midnight of the day of the milliseconds, local time.
     */
    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return DateRange.startOfDay(calendar).getTimeInMillis();
    }

    /**
     * The last millisecond of the day of the milliseconds, local time.
     */
    public static long endOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar = DateRange.startOfDay(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    /**
     * A locale from a code such as "en-US", "en_US", "fr" or "en,US" (the form Locales.getId2 stores).
     */
    public static Locale parseLocale(String code) {
        if (isBlank(code)) return Locale.getDefault();
        String[] parts = code.trim().split("[-_,]");
        if (parts.length == 1) return new Locale(parts[0]);
        if (parts.length == 2) return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    // --- numbers and money ---

    /**
     * The company's fraction digits (from its locale), 2 when the locale has no currency.
     */
    private static int fractionDigits(Company company) {
        if (company == null) return 2;
        try {
            return company.getFractionDigits();
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * The company's money format: its locale's currency format with the company's currency
     * (co_currency, an ISO code, when it is one) and fraction digits.
     */
    public static DecimalFormat buildCurrencyFormat(Company company) {
        Locale locale = localeOf(company);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        DecimalFormat decimalFormat = format instanceof DecimalFormat
                ? (DecimalFormat) format : new DecimalFormat("#,##0.00", new DecimalFormatSymbols(locale));
        if (company != null && isNotBlank(company.getCurrency())) {
            try {
                decimalFormat.setCurrency(Currency.getInstance(company.getCurrency().trim()));
            } catch (IllegalArgumentException e) {
                // not an ISO code: keep the locale's currency
            }
        }
        int digits = fractionDigits(company);
        decimalFormat.setMinimumFractionDigits(digits);
        decimalFormat.setMaximumFractionDigits(digits);
        return decimalFormat;
    }

    /**
     * The company's money format without the currency symbol: grouped, with its fraction digits.
     */
    public static DecimalFormat buildCurrencyFormatNoSymbol(Company company) {
        Locale locale = localeOf(company);
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        DecimalFormat decimalFormat = format instanceof DecimalFormat
                ? (DecimalFormat) format : new DecimalFormat("#,##0.00", new DecimalFormatSymbols(locale));
        decimalFormat.setGroupingUsed(true);
        int digits = fractionDigits(company);
        decimalFormat.setMinimumFractionDigits(digits);
        decimalFormat.setMaximumFractionDigits(digits);
        return decimalFormat;
    }

    public static String formatCurrency(Company company, double amount) {
        return buildCurrencyFormat(company).format(amount);
    }

    /**
     * The amount as stored in the database: plain text with 8 decimals ("12.50000000").
     */
    public static String formatAmount8(double amount) {
        return toBigDecimal(amount).setScale(8, RoundingMode.HALF_EVEN).toPlainString();
    }

    /**
     * Two decimals, no grouping, "." separator ("1234.50"), as typed in an amount field.
     */
    public static String formatRounded2(double amount) {
        return toBigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).toPlainString();
    }

    /**
     * All digits up to 8 decimals, without trailing zeros or grouping: 2.0 gives "2", 1.25 gives
     * "1.25".
     */
    public static String formatFullPrecision(double value) {
        BigDecimal bd = toBigDecimal(value).setScale(8, RoundingMode.HALF_EVEN).stripTrailingZeros();
        if (bd.signum() == 0) return "0";
        return bd.toPlainString();
    }

    private static BigDecimal toBigDecimal(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return BigDecimal.ZERO;
        return BigDecimal.valueOf(value);
    }

    /**
     * Rounds half-up to 2 decimals; 1.005 gives 1.01 (from its decimal text, not its binary
     * value).
     */
    public static double roundTo2Decimals(double value) {
        return toBigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Parses a number typed with "." or "," as the decimal separator; blank or unreadable text
     * gives 0.
     */
    public static double parseDoubleOrZero(CharSequence text) {
        if (isBlank(text)) return 0d;
        String value = text.toString().trim().replace(" ", "");
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            // "1,5" typed with a comma as the decimal separator
            try {
                if (value.indexOf('.') < 0 && value.indexOf(',') == value.lastIndexOf(',')) {
                    return Double.parseDouble(value.replace(',', '.'));
                }
            } catch (NumberFormatException e2) {
                // fall through
            }
            return 0d;
        }
    }

    /**
     * Parses a whole number; blank or unreadable text gives 0.
     */
    public static long parseLongSafe(String text) {
        if (isBlank(text)) return 0L;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    // --- folders and files ---

    /**
     * The app folder: external app files, or internal files when external storage is not
     * there. Backups are kept directly in it. Created when missing.
     */
    public static File getAppFolder(Context context) {
        File dir = null;
        try {
            dir = context.getExternalFilesDir(null);
        } catch (Exception e) {
            dir = null;
        }
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * The root directory of stored files, inside the app folder. Created when missing.
     */
    public static File getAppRootDir(Context context) {
        File dir = new File(getAppFolder(context), ROOT_DIR_NAME);
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder of temporary files (exports, print pages, import logs, staging). Created when
     * missing.
     */
    public static File getTempDir(Context context) {
        File dir = new File(getAppFolder(context), "temp");
        dir.mkdirs();
        return dir;
    }

    /**
     * The old app's folder on the shared storage; it may not exist.
     */
    public static File getDocAtWorkFolder() {
        return new File(Environment.getExternalStorageDirectory(), ROOT_DIR_NAME);
    }

    /**
     * A company's folder in the root directory. Created when missing.
     */
    public static File getCompanyDir(Context context, long companyId) {
        File dir = new File(getAppRootDir(context), String.valueOf(companyId));
        dir.mkdirs();
        return dir;
    }

    /**
     * A customer's folder in the company's folder. Created when missing.
     */
    public static File getCustomerDir(Context context, long companyId, long customerId) {
        File dir = new File(getCompanyDir(context, companyId), String.valueOf(customerId));
        dir.mkdirs();
        return dir;
    }

    /**
     * A visit's folder in the customer's folder. Created when missing.
     */
    public static File getProjectFilesDir(Context context, long companyId, long customerId, long projectId) {
        File dir = new File(getCustomerDir(context, companyId, customerId), String.valueOf(projectId));
        dir.mkdirs();
        return dir;
    }

    /**
     * The path relative to the root directory, as file names are stored; a path outside the root
     * directory is returned unchanged.
     */
    public static String stripAppDirPath(Context context, String path) {
        if (path == null) return null;
        String root = getAppRootDir(context).getAbsolutePath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        if (path.startsWith(prefix)) {
            return path.substring(prefix.length());
        }
        try {
            String canonicalRoot = getAppRootDir(context).getCanonicalPath() + File.separator;
            String canonicalPath = new File(path).getCanonicalPath();
            if (canonicalPath.startsWith(canonicalRoot)) {
                return canonicalPath.substring(canonicalRoot.length());
            }
        } catch (IOException e) {
            // keep the path
        }
        return path;
    }

    /**
     * Copies the file, creating the target's folders. False when it fails.
     */
    public static boolean copyFile(File source, File target) {
        if (source == null || target == null || !source.isFile()) return false;
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The UTF-8 text of the file; null when it cannot be read.
     */
    public static String readTextFile(File file) {
        if (file == null) return null;
        try {
            return readStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the text (UTF-8) to the named file in the folder, replacing it. Returns the file, or
     * null when writing fails.
     */
    public static File writeTextFile(File dir, String name, String text) {
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(toSafeString(text).getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the stream as UTF-8 text and closes it. Returns "" when it cannot be read.
     */
    public static String readStreamToString(InputStream in) {
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Opens the file in an app that views its type.
     */
    public static void openFileWithViewer(Context context, File file) {
        if (context == null || file == null) return;
        try {
            Uri uri = getFileUri(context, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String type = getMimeTypeFromName(file.getName());
            intent.setDataAndType(uri, type != null ? type : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, file.getName());
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
            showShortToast(context, context.getString(R.string.msg_file_not_found));
        }
    }

    /**
     * A content uri for the file from the app's FileProvider (authority
     * "&lt;package&gt;.fileprovider").
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The file path of a file uri, or of a content uri whose provider gives one; null otherwise.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * The type the content resolver gives, else the one of the file name's extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) return null;
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                type = context.getContentResolver().getType(uri);
            } catch (Exception e) {
                type = null;
            }
        }
        if (type == null) {
            type = getMimeTypeFromName(uri.getPath());
        }
        return type;
    }

    /**
     * The type of the name's extension; null when unknown.
     */
    public static String getMimeTypeFromName(String name) {
        String extension = getFileExtension(name);
        if (isBlank(extension)) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * The name the provider shows for the uri, else its last path segment.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && !cursor.isNull(index)) return cursor.getString(index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The size in bytes of the uri's content; 0 when unknown.
     */
    public static long getFileSize(Context context, Uri uri) {
        if (uri == null) return 0;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath() != null ? new File(uri.getPath()).length() : 0;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) return cursor.getLong(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * Bytes as "512 B", "1.5 KB", "2.3 MB" or "1.1 GB".
     */
    public static String formatFileSize(double bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        double size = Math.max(bytes, 0);
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        if (unit == 0) {
            return ((long) size) + " " + units[0];
        }
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(size) + " " + units[unit];
    }

    /**
     * The extension without the dot ("pdf"); "" when there is none.
     */
    public static String getFileExtension(String name) {
        if (name == null) return "";
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot <= slash || dot == name.length() - 1) return "";
        return name.substring(dot + 1);
    }

    /**
     * True for image extensions (jpg, jpeg, png, gif, bmp, webp, heic).
     */
    public static boolean isImageFileName(String name) {
        String extension = getFileExtension(name).toLowerCase(Locale.US);
        switch (extension) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
            case "heic":
                return true;
            default:
                return false;
        }
    }

    /**
     * True when the shared storage is mounted for writing.
     */
    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The image's bytes as Base64 (no line breaks); null when it cannot be read.
     */
    public static String imageUriToBase64(Context context, Uri uri) {
        if (uri == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image of Base64 bytes; null when they are not an image.
     */
    public static Drawable base64ToDrawable(Context context, String base64) {
        if (isBlank(base64)) return null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The image file at the path (absolute, or relative to the root directory); null when there
     * is none.
     */
    public static Drawable loadDrawable(Context context, String path) {
        if (isBlank(path)) return null;
        File file = new File(path);
        if (!file.isAbsolute() || !file.exists()) {
            File stored = new File(getAppRootDir(context), path);
            if (stored.exists()) file = stored;
        }
        if (!file.exists()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * A mutable copy of the bitmap, so it can be drawn on.
     */
    public static Bitmap recreateBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        if (bitmap.isMutable()) return bitmap;
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        return bitmap.copy(config, true);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // --- ids and misc ---

    /**
     * A new unique external id (idext) for a row of the table: the table name, "-" and a random
     * UUID's 32 hex digits.
     */
    public static String generateCode(String table) {
        return toSafeString(table) + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The prefix of a document number: "INV-" for invoices, "PMT" for payments (joined with a
     * space), otherwise the type's first three letters upper case and "-".
     */
    public static String getDocumentPrefix(Context context, String type) {
        if ("invoice".equals(type)) return "INV-";
        if ("payment".equals(type)) return "PMT";
        if (isBlank(type)) return "";
        String t = type.trim().toUpperCase(Locale.US);
        return (t.length() > 3 ? t.substring(0, 3) : t) + "-";
    }

    /**
     * The title of an attachment type: 1 file, 2 photo, 3 audio, 5 scribble, 7 text note.
     */
    public static String getNoteTypeTitle(Context context, int type) {
        switch (type) {
            case 1:
                return context.getString(R.string.title_file_attachment);
            case 2:
                return context.getString(R.string.title_photo_attachment);
            case 3:
                return context.getString(R.string.title_audio_note);
            case 5:
                return context.getString(R.string.title_scribble_note);
            case 7:
                return context.getString(R.string.title_text_note);
            default:
                return "";
        }
    }

    /**
     * The device's name as set by the user, else manufacturer and model.
     */
    public static String getDeviceName(Context context) {
        String name = null;
        try {
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        } catch (Exception e) {
            name = null;
        }
        if (isBlank(name)) {
            String manufacturer = toSafeString(Build.MANUFACTURER);
            String model = toSafeString(Build.MODEL);
            name = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))
                    ? model : (manufacturer + " " + model).trim();
        }
        return name;
    }

    /**
     * Device and system lines for a support email.
     */
    public static String getDeviceInfo() {
        return "\n\n-----\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
    }

    /**
     * Who made a change: the sync account when one is connected, else the device's name.
     */
    public static String getCurrentUser(Context context) {
        String account = AppPrefs.getSessionToken(context);
        return isNotBlank(account) ? account : getDeviceName(context);
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
