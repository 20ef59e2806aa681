package com.evvador.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Spanned;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.text.HtmlCompat;

import com.evvador.R;
import com.evvador.datas.Order;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers: dates, amounts, joining and splitting lists, files, device and account checks.
 */
public final class Tools {

    public static final String TAG = "Tools";

    // Machine formats, the ones the API and the database use
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String HOUR_PATTERN = "HH:mm:ss";
    public static final String HOUR_PATTERN_SHORT = "HH:mm";

    // Display formats, spelled in the device language
    public static final String STRING_DATE_PATTERN = "d MMMM yyyy";
    public static final String STRING_FULL_DATE_PATTERN = "EEEE d MMMM yyyy";
    public static final String STRING_FULL_DATE_HOUR_PATTERN = "EEEE d MMMM yyyy HH:mm";
    public static final String STRING_SHORT_DATE_PATTERN = "EEE d MMM yyyy";
    public static final String STRING_SHORT_DATE_HOUR_PATTERN = "EEE d MMM yyyy HH:mm";

    public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /** Prefix of the client cards the back office issues (webshop orders use Order.PREFIX). */
    private static final String FULLE_CLIENT_PREFIX = "FC-";

    /** How long blockButton keeps a button disabled, in ms. */
    private static final long BLOCK_BUTTON_DELAY = 1000;

    private static final long BYTES_PER_GIGA = 1024L * 1024L * 1024L;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Tools() {
    }

    // ------------------------------ dates ----------------------------- //

    /**
     * The current date and time, in DEFAULT_DATE_PATTERN.
     */
    public static String now() {
        return new SimpleDateFormat(DEFAULT_DATE_PATTERN, Locale.US).format(new Date());
    }

    /**
     * The current date, in DATE_PATTERN.
     */
    public static String today() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date());
    }

    /**
     * The first day of the current month, in DATE_PATTERN.
     */
    public static String beginningMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Formats a time given in milliseconds.
     */
    public static String millisToString(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Rewrites a date from one pattern to another. A date that does not match patternFrom is
     * returned unchanged.
     */
    public static String datePatternToPattern(String date, String patternFrom, String patternTo) {
        if (date == null) {
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(patternFrom, Locale.getDefault()).parse(date);
            if (parsed == null) {
                return date;
            }
            return new SimpleDateFormat(patternTo, Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException " + e.getMessage());
            return date;
        }
    }

    /**
     * A date picker selection (midnight UTC of the chosen day) as midnight of the same day in the
     * device time zone.
     */
    public static Date dateFromUTC(Long selection) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(selection);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTime();
    }

    // ----------------------------- amounts ---------------------------- //

    /**
     * Rounds half up to the given number of decimals, on the decimal value of the float (2.675f
     * gives 2.68).
     */
    public static float round(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    public static float round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return (float) value;
        }
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * An amount written with the decimals of the account currency, in the language of the
     * context: 12.5 gives "12.50" (or "12,50").
     */
    public static String roundDecimals(Context context, float value) {
        int decimals = MyApplication.getDecimals();
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        BigDecimal rounded = Float.isNaN(value) || Float.isInfinite(value)
                ? BigDecimal.ZERO : new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP);
        return String.format(locale, "%." + decimals + "f", rounded);
    }

    /**
     * An amount in the smallest unit of the account currency (cents for 2 decimals), as payment
     * terminals expect it: 12.5 gives 1250.
     */
    public static int getAmountInt(float amount) {
        return new BigDecimal(Float.toString(amount)).movePointRight(MyApplication.getDecimals())
                .setScale(0, RoundingMode.HALF_UP).intValue();
    }

    // --------------------------- lists, text -------------------------- //

    public static String implode(String glue, List<?> values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(glue);
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    public static String implode(String glue, JSONArray values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            if (i > 0) {
                builder.append(glue);
            }
            builder.append(values.optString(i));
        }
        return builder.toString();
    }

    public static String implodeInt(String glue, List<Integer> values) {
        return implode(glue, values);
    }

    public static String implodeLong(String glue, List<Long> values) {
        return implode(glue, values);
    }

    public static String implodeFloat(String glue, List<Float> values) {
        return implode(glue, values);
    }

    /**
     * The numbers of a list written with implodeLong; blank parts are skipped.
     */
    public static ArrayList<Long> explodeLong(String text, String glue) {
        ArrayList<Long> values = new ArrayList<>();
        if (text == null) {
            return values;
        }
        for (String part : text.split(java.util.regex.Pattern.quote(glue))) {
            if (!part.trim().isEmpty()) {
                values.add(Long.parseLong(part.trim()));
            }
        }
        return values;
    }

    /**
     * The amounts of a ";" list, as typed in the payment mean form ("5;10;20"); a comma is read as
     * the decimal point, and parts that are not numbers are skipped.
     */
    public static ArrayList<Float> explodeFloat(String text) {
        ArrayList<Float> values = new ArrayList<>();
        if (text == null) {
            return values;
        }
        for (String part : text.split(";")) {
            try {
                if (!part.trim().isEmpty()) {
                    values.add(Float.parseFloat(part.trim().replace(',', '.')));
                }
            } catch (NumberFormatException e) {
                Debug.e(TAG, "NumberFormatException " + e.getMessage());
            }
        }
        return values;
    }

    public static String[] getStringArray(List<String> values) {
        return values.toArray(new String[0]);
    }

    /**
     * Left-aligns text in a column of the given width (longer text is kept whole).
     */
    public static String padRight(String text, int width) {
        return width <= 0 ? text : String.format("%-" + width + "s", text);
    }

    /**
     * Right-aligns text in a column of the given width (longer text is kept whole).
     */
    public static String padLeft(String text, int width) {
        return width <= 0 ? text : String.format("%" + width + "s", text);
    }

    /**
     * Cuts text into pieces of at most size characters, for printing on narrow paper.
     */
    public static List<String> cutString(String text, int size) {
        List<String> parts = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return parts;
        }
        if (size <= 0) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return parts;
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * A color resource as "#RRGGBB".
     */
    public static String colorIntToHex(Context context, @ColorRes int color) {
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, color));
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] & 0xFF) >>> 4];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    // ------------------------------ views ----------------------------- //

    /**
     * Disables a button for a moment, against double taps.
     */
    public static void blockButton(View button) {
        button.setEnabled(false);
        button.postDelayed(() -> button.setEnabled(true), BLOCK_BUTTON_DELAY);
    }

    /**
     * The bitmap repeated count times side by side (the boxes of a prestation slip).
     */
    public static Bitmap overlay(Bitmap bitmap, int count) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() * count, bitmap.getHeight(),
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < count; i++) {
            canvas.drawBitmap(bitmap, (float) i * bitmap.getWidth(), 0f, null);
        }
        return result;
    }

    // ------------------------------ files ----------------------------- //

    /**
     * Writes json to name.json in the app's external files directory (the one the files manager
     * browses), replacing the previous copy.
     */
    public static void createJSONFile(Context context, JSONObject json, String name) throws IOException {
        File file = new File(context.getExternalFilesDir(null), name + ".json");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            writer.write(json.toString());
        }
    }

    // ------------------------------ device ---------------------------- //

    public static boolean isApplicationInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts an installed application; nothing happens when it has no launcher activity.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Debug.e(TAG, "no launch intent for " + packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Whether the device has at least the given memory, in gigabytes.
     */
    public static boolean hasEnoughRAM(Context context, float gigaBytes) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem >= (long) (gigaBytes * BYTES_PER_GIGA);
    }

    /**
     * Plays the notification sound.
     */
    public static void ring(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Opens the camera barcode scanner. The result comes back to the activity's onActivityResult
     * with IntentIntegrator.REQUEST_CODE (49374).
     */
    public static void takePhoto(Activity activity) {
        new IntentIntegrator(activity)
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .setOrientationLocked(false)
                .setBeepEnabled(true)
                .initiateScan();
    }

    /**
     * The hardware serial number, or Build.UNKNOWN when the system does not give it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNumber() {
        String serial = Build.UNKNOWN;
        try {
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            Debug.e(TAG, "SecurityException " + e.getMessage());
        }
        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equals(serial)) {
            // POS terminals expose it as a system property readable without permission
            for (String property : new String[]{"ro.serialno", "ro.boot.serialno"}) {
                String value = getSystemProperty(property);
                if (!value.isEmpty()) {
                    return value;
                }
            }
            return Build.UNKNOWN;
        }
        return serial;
    }

    private static String getSystemProperty(String name) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, name);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device model, sent with the point of sale as extra_data.
     */
    public static JSONObject getAdditionnalInformations() throws JSONException {
        JSONObject informations = new JSONObject();
        informations.put("manufacturer", Build.MANUFACTURER);
        informations.put("brand", Build.BRAND);
        informations.put("model", Build.MODEL);
        informations.put("device", Build.DEVICE);
        informations.put("product", Build.PRODUCT);
        informations.put("hardware", Build.HARDWARE);
        informations.put("sdk", Build.VERSION.SDK_INT);
        informations.put("release", Build.VERSION.RELEASE);
        return informations;
    }

    // ----------------------------- barcodes --------------------------- //

    /**
     * A webshop order reference, as printed on the order (Order.PREFIX + reference).
     */
    public static boolean isFulleWebshopBarcode(String sequence) {
        return sequence != null && sequence.startsWith(Order.PREFIX) && sequence.length() > Order.PREFIX.length();
    }

    /**
     * A client card issued by the back office.
     */
    public static boolean isFulleClientBarcode(String sequence) {
        return sequence != null && sequence.startsWith(FULLE_CLIENT_PREFIX) && sequence.length() > FULLE_CLIENT_PREFIX.length();
    }

    // ------------------------- account, syncs ------------------------- //

    /**
     * Days since the last full synchronization (lastSynchronization, written with
     * Synchronization.SYNCHRONIZE_PATTERN). A device never synchronized, or whose date cannot be
     * read, gives Long.MAX_VALUE, so that a synchronization is always due.
     */
    public static long diffLastSync(Context context) {
        String lastSync = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.lastSynchronization, "");
        if (lastSync.isEmpty()) {
            return Long.MAX_VALUE;
        }
        try {
            Date date = new SimpleDateFormat(Synchronization.SYNCHRONIZE_PATTERN, Locale.getDefault()).parse(lastSync);
            if (date == null) {
                return Long.MAX_VALUE;
            }
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // rounded, so that a daylight saving change does not lose a day
            return Math.round((today.getTimeInMillis() - date.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException " + e.getMessage());
            return Long.MAX_VALUE;
        }
    }

    /**
     * Whether an order that just arrived is to be printed now: one without an execution date, or
     * one to execute today. Orders for a later day are printed on their day, from the orders
     * screen.
     */
    public static boolean checkAutomaticOrderDate(Context context, Order order) {
        String dateExecution = order.getDateExecution();
        if (dateExecution == null || dateExecution.isEmpty()) {
            return true;
        }
        return datePatternToPattern(dateExecution, DATE_PATTERN, DATE_PATTERN).equals(today());
    }

    /**
     * Whether the account's subscription has ended (MerchantAccount.expiration, a date with or
     * without time; a date alone lasts the whole day). An expired account gets an alert whose
     * button closes the screen. An account without expiration date never expires; a date that
     * cannot be read counts as expired.
     */
    public static boolean checkExpiration(Context context) {
        String expiration = MerchantAccount.Companion.getInstance().getExpiration();
        if (expiration == null || expiration.trim().isEmpty()) {
            return false;
        }
        expiration = expiration.trim();
        Date lastDay = parseStrict(DEFAULT_DATE_PATTERN, expiration);
        Date end = lastDay;
        if (lastDay == null) {
            lastDay = parseStrict(DATE_PATTERN, expiration);
            if (lastDay != null) {
                Calendar nextDay = Calendar.getInstance();
                nextDay.setTime(lastDay);
                nextDay.add(Calendar.DAY_OF_MONTH, 1);
                end = nextDay.getTime();
            }
        }
        if (end != null && new Date().before(end)) {
            return false;
        }
        String shown = lastDay == null ? expiration : new SimpleDateFormat(STRING_DATE_PATTERN, Locale.getDefault()).format(lastDay);
        new MyAlertDialog(context.getString(R.string.account_expired_title),
                context.getString(R.string.account_expired_message, shown), context, () -> {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
            return null;
        }).show();
        return true;
    }

    /**
     * The whole text read with the pattern, or null.
     */
    private static Date parseStrict(String pattern, String text) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }
}
