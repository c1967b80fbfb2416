package it.zenleza.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Button;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers shared by the app: connection state, XML and JSON readers, dates, dialogs,
 * distances, files and other apps.
 */
public class utilities {

    /**
     * No connected network; any other value of GetConnectionType is the ConnectivityManager type
     * (TYPE_MOBILE, TYPE_WIFI, ...) of the active network.
     */
    public static final int CONN_NONE = -1;

    public static int GetConnectionType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is present but not connected counts as none, as does a missing
        // ConnectivityManager.
        if (ni == null || !ni.isConnected())
            return CONN_NONE;
        return ni.getType();
    }

    // XML

    /**
     * Text of the current element, "" when it is empty; leaves the parser on its end tag.
     */
    public static String readSimpleTextNode(XmlPullParser p) throws IOException, XmlPullParserException {
        String name = p.getName();
        // The parser must be on a start tag, or require throws. The tag's own name is used, so any
        // element fits.
        p.require(XmlPullParser.START_TAG, null, name);
        String result = "";
        // An empty element goes straight to END_TAG and leaves result as "". An element holding
        // child elements makes the require below throw.
        if (p.next() == XmlPullParser.TEXT) {
            result = p.getText();
            p.nextTag();
        }
        p.require(XmlPullParser.END_TAG, null, name);
        return result;
    }

    /**
     * Skips the element the parser is on, with its subtree; does nothing when the parser is not on
     * a start tag. Reading errors stop the skip instead of being thrown.
     */
    public static void skip(XmlPullParser p) {
        try {
            if (p.getEventType() != XmlPullParser.START_TAG)
                return;
            // depth counts the open elements, starting with the one being skipped. The loop stops
            // right after its matching end tag and leaves the parser on that END_TAG.
            int depth = 1;
            while (depth != 0) {
                switch (p.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    // A document that ends early stops the skip instead of looping forever.
                    case XmlPullParser.END_DOCUMENT:
                        return;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Attribute of the current start tag, null when missing.
     */
    public static String readAttribute(String name, XmlPullParser p) {
        return p.getAttributeValue(null, name);
    }

    /**
     * Element text as a number with "." as decimal point; defVal when it does not parse.
     */
    public static double readNodeDouble(XmlPullParser p, double defVal) throws IOException, XmlPullParserException {
        String txt = readSimpleTextNode(p);
        try {
            // parseDouble takes only "." as the decimal point, so "3,5" gives defVal, as does an
            // empty element. The element is consumed either way.
            return Double.parseDouble(txt.trim());
        } catch (NumberFormatException ex) {
            return defVal;
        }
    }

    /**
     * Either pattern is accepted, so "05/03/2015" and "2015-03-05" give the same date. With no
     * printer, this formatter can only parse.
     */
    private static final DateTimeFormatter FMT_DATA = new DateTimeFormatterBuilder()
            .append(null, new DateTimeParser[] {
                    DateTimeFormat.forPattern("dd/MM/yyyy").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd").getParser() })
            .toFormatter();
    /**
     * H takes one or two digits, so "8:30" and "08:30" both parse.
     */
    private static final DateTimeFormatter FMT_ORA = DateTimeFormat.forPattern("H:mm");

    /**
     * A date as "dd/MM/yyyy" (or "yyyy-MM-dd") at midnight; null when it does not parse.
     */
    public static LocalDateTime readDate(String s) {
        try {
            // A null string throws on trim and ends in the catch, so it gives null too.
            return FMT_DATA.parseLocalDateTime(s.trim());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A time of day as "H:mm" (e.g. "8:30", "20:00", "00:00"), on 1 January 1970; null when it
     * does not parse.
     */
    public static LocalDateTime leggiOra(String s) {
        try {
            return FMT_ORA.parseLocalDateTime(s.trim());
        } catch (Exception ex) {
            return null;
        }
    }

    // JSON

    /**
     * Throws when the key is missing or its value is not a string or number.
     */
    public static String getStringVal(JsonObject obj, String key) {
        return obj.get(key).getAsString();
    }

    /**
     * defVal when the key is missing or null.
     */
    public static String getStringVal(JsonObject obj, String key, String defVal) {
        JsonElement e = obj.get(key);
        if (e == null || e.isJsonNull())
            return defVal;
        return e.getAsString();
    }

    /**
     * ISO local date and time, e.g. "2015-05-01T10:30:00" (seconds, milliseconds and the time
     * are optional; no offset). A JSON null gives null; a missing key or other text throws.
     */
    public static LocalDateTime getDateVal(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e.isJsonNull())
            return null;
        return LocalDateTime.parse(e.getAsString());
    }

    /**
     * ISO date and time in UTC, e.g. "2015-05-01T10:30:00Z"; an offset is honoured, none means
     * UTC. A JSON null gives null; a missing key or other text throws.
     */
    public static DateTime getUTCDateVal(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        if (e.isJsonNull())
            return null;
        // withZoneUTC converts any offset to UTC, so "2015-05-01T10:30:00+02:00" gives 08:30 UTC.
        return ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(e.getAsString());
    }

    // Dates

    public static LocalDateTime getCurrentDateTime() {
        return LocalDateTime.now();
    }

    public static LocalDateTime getDateWithoutTime(LocalDateTime dt) {
        // This gives midnight of the same day, e.g. 2015-05-01T10:30 gives 2015-05-01T00:00.
        return dt.withMillisOfDay(0);
    }

    // Views

    public static int convertDpToPixel(float dp, Context context) {
        // The result is truncated: 10 dp at density 1.5 gives 15 px, and 1 dp at 1.5 gives 1 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static void ShowSimpleOKDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Puts the icon on the left of the button's text.
     */
    public static void SetButtonIcon(Button btn, Drawable icon) {
        btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    // Distances

    /**
     * Great-circle (haversine) distance in metres, on a sphere of radius 6371 km.
     */
    public static double CalculationByDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // With the mean Earth radius in metres the result is in metres; one degree of latitude is
        // about 111195 m.
        return 6371000.0 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * Metres as the lists show them: under 1 km cut down to tens of metres ("480 m"), from 1 km
     * cut down to hectometres with a comma ("2,3 km").
     */
    public static String formatDistance(double metres) {
        if (metres < 1000)
            return Integer.toString(((int) (metres / 10)) * 10) + " m";
        // m100 is whole hectometres: 2345 m gives 23, shown as "2,3 km", and 10500 m gives "10,5
        // km".
        int m100 = (int) (metres / 100);
        return Integer.toString(m100 / 10) + "," + Integer.toString(m100 % 10) + " km";
    }

    /**
     * Keeps only what can be dialled: digits and a leading "+" ("800 103103" gives "800103103").
     */
    public static String fixPhoneNumber(String number) {
        StringBuilder sb = new StringBuilder();
        String n = number.trim();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // A "+" is kept only while nothing has been kept yet, so "+39 02" gives "+3902" and
            // "0+1" gives "01".
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0))
                sb.append(c);
        }
        return sb.toString();
    }

    // Files

    /**
     * Empties the folder; with recursive, sub-folders are emptied and removed too, otherwise they
     * are left. The folder itself stays. True when every delete succeeded (or there was nothing).
     */
    public static boolean deleteFromDir(String path, boolean recursive) {
        boolean ok = true;
        File[] files = new File(path).listFiles();
        // listFiles gives null when path is not a folder or cannot be listed, and that counts as
        // success.
        if (files == null)
            return true;
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    // A sub-folder is emptied first because File.delete removes only an empty
                    // folder. With &= the loop goes on after a failure but still reports it.
                    ok &= deleteFromDir(f.getPath(), true);
                    ok &= f.delete();
                }
            } else
                ok &= f.delete();
        }
        return ok;
    }

    /**
     * SHA-1 of the file's bytes as 40 lower-case hex digits; "" when it cannot be read.
     */
    public static String getFileSha(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            FileInputStream is = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0)
                md.update(buffer, 0, len);
            is.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Copies an asset to destPath, creating its folder; false when the asset is missing or the
     * copy fails.
     */
    public static boolean copyFromAssets(AssetManager am, String assetName, String destPath) {
        try {
            InputStream is = am.open(assetName);
            File dest = new File(destPath);
            // destPath needs a parent folder. A bare file name has none, ends in the catch, and
            // gives false.
            dest.getParentFile().mkdirs();
            FileOutputStream os = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0)
                os.write(buffer, 0, len);
            os.close();
            is.close();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static byte[] encodeUTF8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decodeUTF8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    // Other apps

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public static void startApplication(Context ctx, String packageName) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        // The launch intent is null when the package is missing or has no launcher activity; then
        // nothing starts.
        if (i != null)
            ctx.startActivity(i);
    }

    /**
     * Opens the app's page in the store, or in the browser when no store app is there.
     */
    public static void promptInstallApp(Context ctx, String packageName) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
