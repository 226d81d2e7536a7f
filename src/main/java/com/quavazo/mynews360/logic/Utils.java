/*
 * Static helpers shared across the app: blank-string checks, path and URL building, JSON array
 * conversion, text decoding, reading numbers from a Bundle, Java serialization to hex, date
 * parsing against several fallback patterns, resource lookup by reflection, a time-limited
 * in-memory cache, logging to Logcat and disk, sign-in launching and Crashlytics custom data. Most
 * methods are independent and hold no state between calls. The shared mutable state is the _cache
 * map. performCache reads it through fromCache and writes it through cache, both synchronizing on
 * the map, and entries expire by wall-clock time.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.PianoSignInActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.SignInActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    private static final String ADDITIONAL_APP_DATA = "AdditionalAppData";
    private static final long TICKS_PER_MILLISECOND = 10000L; // .1 microseconds
    /**
     * Added after scaling, so epoch millisecond 0 maps to exactly this tick count.
     */
    private static final long WINDOWS_TICKS_TO_EPOCH = 621355968000000000L; // Windows ticks to epoch
    private static final String DISC_LOG_STAMP_FORMAT = "MMM dd hh:mm:ss.SSS a";

    /**
     * Supplies the value for performCache when the key has no live entry; its result may be null.
     */
    public interface iCachePerformer<T> {
        public T perform();
    }

    /**
     * Log tag used by the serialization and resource-lookup helpers when they report failures.
     */
    private static final String TAG = ":Utils:";
    /**
     * Regex for validating emails.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,4}$",
        Pattern.CASE_INSENSITIVE
    );

    private static final AtomicInteger NEXT_GENERATED_ID = new AtomicInteger(1);

    /*
        Private data members
     */
    private static final String DATE_FORMATS[] = new String[] { "yyyy-M-d", "yyyy/M/d", "M/d/yyyy", "M-d-yyyy" };
    /**
     * Literal text placed between the date and time patterns, so a date pattern plus "'T'" plus a
     * time pattern matches text such as "2001-2-3T4:5:6".
     */
    private static final String DATE_TIME_SEPARATORS[] = new String[] { "'T'" };
    /**
     * Tried in this order, with fraction and zone variants first; tryParseDate keeps the first
     * pattern that parses without exception.
     */
    private static final String TIME_FORMATS[] = new String[] { "H:m:s.SSSSSSSSSSz", "H:m:ssz", "H:m:sz", "H:m:s.S", "H:m:s" };
    /**
     * Keyed by a caller-chosen long; every read and write synchronizes on this instance.
     */
    private static final LongSparseArray<CacheObj> _cache = new LongSparseArray();

    /**
     * Pairs a cached value with the absolute wall-clock millisecond at which it stops being
     * served.
     */
    private static class CacheObj<T> {
        private long EndStamp;
        public T Value;

        private CacheObj(T value, long endStamp) {
            Value = value;
            EndStamp = endStamp;
        }
    }

    /**
     * True for null, for the empty sequence (the loop never runs) and for text made only of
     * characters Character.isWhitespace accepts, such as " \t".
     */
    public static boolean isNullEmptyOrWhiteSpace(CharSequence s) {
        if (s == null)
            return true;

        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Short alias used throughout the class.
     */
    public static boolean isNEW(CharSequence s) {
        return isNullEmptyOrWhiteSpace(s);
    }

    /**
     * Joins components with single slashes, skipping nulls and stripping one leading slash from
     * each. A last component containing a dot is treated as a file name and gets no trailing
     * slash. Example: (true, "a", "/b", "c.txt") builds "/", then "/a/", then "/a/b/", and returns
     * "/a/b/c.txt"; (false, "a", "b") returns "a/b/". isRelative is unboxed, so a null Boolean
     * throws.
     */
    public static String combinePaths(Boolean isRelative, Object... components) {
        String absolutePath = "";

        if (isRelative)
            absolutePath += '/';

        for (int i = 0; i < components.length; i++) {
            if (components[i] == null)
                continue;

            String toAppend = components[i].toString();

            // Only the final component can end the path as a file; a dotted name earlier in the
            // list is still followed by a slash.
            if (i == components.length - 1 && toAppend.contains(".")) {
                return absolutePath + toAppend.substring(toAppend.startsWith("/") ? 1 : 0);
            }

            if (!toAppend.endsWith("/")) {
                toAppend += '/';
            }

            absolutePath += toAppend.substring(toAppend.startsWith("/") ? 1 : 0);
        }

        return absolutePath;
    }

    /**
     * Reads every element with getLong; one element that cannot be read as a long makes the whole
     * result null rather than a partial list. An empty array gives an empty list.
     */
    public static ArrayList<Long> jsonArrayToLongList(JSONArray jsonArray) {
        ArrayList<Long> retVal = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                retVal.add(jsonArray.getLong(i));
            } catch (Exception e) {
                return null;
            }
        }

        return retVal;
    }

    /**
     * Malformed JSON text returns null, the same result a non-numeric element gives.
     */
    public static ArrayList<Long> jsonArrayToLongList(String jsonArrayStr) {
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(jsonArrayStr);
        } catch (JSONException e) {
            return null;
        }

        return jsonArrayToLongList(jsonArray);
    }

    /**
     * Strict form: a null array or an unreadable element throws.
     */
    public static ArrayList<String> jsonArrayToStringList(JSONArray jsonArray) {
        return jsonArrayToStringList(jsonArray, null, true);
    }

    /**
     * Lenient form: a null array returns defaultReturn and unreadable elements are skipped.
     */
    public static ArrayList<String> jsonArrayToStringList(JSONArray jsonArray, ArrayList<String> defaultReturn) {
        return jsonArrayToStringList(jsonArray, defaultReturn, false);
    }

    /**
     * With throwOnException set, a null array throws NullPointerException and a failing element
     * throws RuntimeException carrying its message. Otherwise a null array returns defaultReturn
     * and failing elements are left out, so the list can be shorter than the array.
     */
    public static ArrayList<String> jsonArrayToStringList(JSONArray jsonArray, ArrayList<String> defaultReturn, boolean throwOnException) {
        ArrayList<String> retVal = new ArrayList<>();

        if (jsonArray == null) {
            if (throwOnException) {
                throw new NullPointerException("jsonArray == null");
            }

            return defaultReturn;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                retVal.add(jsonArray.getString(i));
            } catch (Exception e) {
                if (throwOnException) {
                    throw new RuntimeException("" + e.getMessage());
                }
            }
        }

        return retVal;
    }

    /**
     * Decodes the bytes as UTF-8; any exception, such as one from a null array, is printed and
     * null is returned.
     */
    public static String convertBytesToString(byte[] bytes) {
        String contents = null;
        try {
            contents = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contents;
    }

    /**
     * Any parse or other failure is printed and yields null, so callers must null-check the
     * result.
     */
    public static JsonArray convertStringToJsonArray(String string) {
        JsonArray argsJson = null;
        try {
            argsJson = new JsonArray(string);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return argsJson;
    }

    /**
     * Adds each element's toJson output to a new array; a null list returns null. If a toJson or
     * put call throws, the exception is dropped and the array holding the elements added so far is
     * returned.
     */
    public static JSONArray buildJsonArray(ArrayList<? extends IJsonable> objs) {
        JSONArray retVal = null;

        if (objs == null)
            return retVal;

        try {
            retVal = new JSONArray();

            for (int i = 0; i < objs.size(); i++) {
                retVal.put(objs.get(i).toJson());
            }
        } catch (Exception ignored) {
        }

        return retVal;
    }

    /**
     * Any parse or other failure is printed and yields null, so callers must null-check the
     * result.
     */
    public static JsonObject convertStringToJsonObject(String string) {
        JsonObject argsJson = null;
        try {
            argsJson = new JsonObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return argsJson;
    }

    public static String decodeAndUnescape(CharSequence encodedStr) {
        return decodeAndUnescape(encodedStr, false);
    }

    /**
     * Turns URL-encoded, backslash-escaped text into plain text; null or blank input returns "".
     * Stray percent signs are escaped first, then the text is URL-decoded and escaped quotes are
     * unescaped. Markup is stripped unless leaveHtml is set, and entities are replaced last.
     */
    public static String decodeAndUnescape(CharSequence encodedStr, boolean leaveHtml) {
        if (isNEW(encodedStr))
            return "";

        // Finds a % not followed by a character from 0-9 or A-F. Escaping it to %25 lets "50% off"
        // decode back to a literal percent instead of being read as an escape sequence.
        Matcher matcher = Pattern.compile("%(?=[^0-9ABCDEF])").matcher(encodedStr.toString());

        while (matcher.find()) {
            encodedStr = matcher.replaceAll("%25");
        }

        // Turns %XX sequences into characters, so "a%20b" becomes "a b".
        String newStr = Uri.decode(encodedStr.toString());
        newStr = newStr.replace("\\'", "'");
        newStr = newStr.replace("\\\"", "\"");
        newStr = newStr.replace("\\\"", "\"");
        if (!leaveHtml)
            newStr = HtmlCompat.fromHtml(newStr, 0).toString();
        // Runs in both modes, so entities are replaced even when markup is kept.
        newStr = HtmlEntities.replace(newStr);

        return newStr;
    }

    /**
     * Non-numeric or null text returns "" instead of throwing.
     */
    public static String getCardinal(String cardinalNo) {
        try {
            int intCardNo = Integer.parseInt(cardinalNo);

            return getCardinal(intCardNo);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Gives the English ordinal suffix. The last two digits are checked first because 11 to 13
     * take "th" although they end in 1 to 3: 112 leaves 12 and gives "th", while 122 leaves 2 and
     * gives "nd".
     */
    public static String getCardinal(int cardinalNo) {
        switch (cardinalNo % 100) {
            case 11:
            case 12:
            case 13:
                return "th";
        }

        switch (cardinalNo % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * @param email E-mail Address in String
     * @return Is the given string a valid e-mail address?
     */
    public static boolean isValidEmail(String email) {
        return EMAIL_PATTERN.matcher(email).matches();
    }

    public static String formatUrl(String url) {
        if (url == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            sb.append("http://");
        }

        sb.append(url);

        if (!url.endsWith("/")) {
            sb.append("/");
        }

        return sb.toString();
    }

    /**
     * A null view is ignored, so callers need not check it first.
     */
    public static void removeGlobalListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view == null)
            return;

        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Returns the value under key as text, whatever number or string type it was stored as. Each
     * typed getter returns its -1 default when the stored type differs, so the first getter
     * returning something other than -1 wins, tried as int, long, String, short, then float. Null
     * extras, a null key or an absent key give null. The do/while(false) lets each step leave with
     * break.
     */
    public static String getExtraNumber(Bundle extras, String key) {
        String number = null;

        do {
            if (extras == null || key == null)
                break;

            if (!extras.containsKey(key))
                break;

            int intVal = extras.getInt(key, -1);

            if (intVal != -1) {
                number = Integer.toString(intVal);
                break;
            }

            long longVal = extras.getLong(key, -1);

            if (longVal != -1) {
                number = Long.toString(longVal);
                break;
            }

            String strVal = extras.getString(key);

            if (strVal != null) {
                number = strVal;
                break;
            }

            short shortVal = extras.getShort(key, (short)-1);

            if (shortVal != -1) {
                number = Short.toString(shortVal);
                break;
            }

            float floatVal = extras.getFloat(key, -1);

            if (floatVal != -1) {
                number = Float.toString(floatVal);
                break;
            }

        } while (false);

        return number;
    }

    /**
     * Double form: Null extras, a null key or an absent key give defaultVal. A string is parsed
     * with Double.parseDouble; if that fails, number still holds -1 from the long read and the
     * search goes on to short and float. Example: a stored "2.5" gives 2.5, while a stored "abc"
     * ends in defaultVal.
     */
    public static double getExtraNumber(Bundle extras, String key, double defaultVal) {
        double number = defaultVal;

        do {
            if (extras == null || key == null)
                break;

            if (!extras.containsKey(key))
                break;

            number = extras.getInt(key, -1);

            if (number != -1)
                break;

            number = extras.getLong(key, -1);

            if (number != -1)
                break;

            String strVal = extras.getString(key);

            if (strVal != null) {
                try {
                    number = Double.parseDouble(strVal);
                } catch (Exception ignored) {
                }

                if (number != -1)
                    break;
            }

            number = extras.getShort(key, (short)-1);

            if (number != -1)
                break;

            number = extras.getFloat(key, -1);

            if (number != -1)
                break;

            // Reached only when every typed read produced -1.
            number = defaultVal;

        } while (false);

        return number;
    }

    /**
     * Two nulls are equal and one null is not; otherwise a.equals(b) decides.
     */
    public static <T> boolean safeEquals(T a, T b) {
        if (a == null && b == null)
            return true;

        return a != null && a.equals(b);
    }

    /**
     * Inverse of SerializeToHex. Empty, blank or odd-length text gives null without reaching
     * deserialization.
     */
    public static Object DeserializeFromHex(String in) {
        byte[] fromHex = fromHex(in);

        if (fromHex == null)
            return null;

        return Deserialize(fromHex);
    }

    /**
     * Reads one object with ObjectInputStream. Any failure is logged as non-sensitive through
     * log_e and gives null; callers cast the result themselves.
     */
    public static Object Deserialize(byte[] in) {
        Object retVal = null;
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(in));
            retVal = ois.readObject();
        } catch (Exception e) {
            log_e(TAG, "Deserialize error: " + e.getMessage(), false);
        } finally {
            try {
                ois.close();
            } catch (Exception ignored) {
            }
        }

        return retVal;
    }

    /**
     * Encodes the serialized bytes as uppercase hex, two characters per byte.
     */
    public static String SerializeToHex(Serializable in) {
        byte[] fromHex = Serialize(in);

        if (fromHex == null)
            return null;

        return toHex(fromHex);
    }

    /**
     * Writes the object with Java serialization into an in-memory buffer and logs any error
     * through log_e. Closing the ObjectOutputStream in finally flushes its buffered data before
     * the bytes are copied out.
     */
    public static byte[] Serialize(Serializable in) {
        byte[] retVal;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);

            oos.writeObject(in);
        } catch (Exception e) {
            log_e(TAG, "Serialize error: " + e.getMessage(), false);
        } finally {
            try {
                oos.close();
            } catch (Exception ignored) {
            }
        }

        if (baos == null)
            return null;

        retVal = baos.toByteArray();

        return retVal;
    }

    /**
     * %02X on a negative byte prints its unsigned value, so (byte) -1 becomes "FF" and every byte
     * takes exactly two characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

    /**
     * Decodes pairs of hex digits, in either case, into bytes: "0aFF" gives 0x0A then 0xFF. Null,
     * blank or odd-length text returns null.
     */
    public static byte[] fromHex(String in) {
        if (isNEW(in) || in.length() % 2 != 0)
            return null;

        byte[] retVal = new byte[in.length() / 2];

        for (int i = 0; i < in.length(); i += 2) {
            // The first digit is shifted up 4 bits and the second added: "7F" is 7 << 4 plus 15,
            // which is 127.
            retVal[i / 2] = (byte) ((Character.digit(in.charAt(i), 16) << 4)
                    + Character.digit(in.charAt(i + 1), 16));
        }

        return retVal;
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static int getColor(Context context, int rId) {
        return getColor(context.getResources(), rId);
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
     * IllegalArgumentException for anything else.
     */
    public static int getColor(Resources resources, int rId) {
        // Colors are stored as string resources and parsed here
        return Color.parseColor(resources.getString(rId));
    }

    /**
     * Uses one caller-given pattern with the default locale and time zone; any failure, including
     * an invalid pattern, returns null. parse(String) needs only a leading part of input to match.
     */
    public static Calendar tryParseDate(String input, String parseFormat) {
        Calendar retVal = null;

        do {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(parseFormat);

                Date parsed = sdf.parse(input);

                retVal = Calendar.getInstance();

                retVal.setTime(parsed);
            } catch (Exception e) {
                break;
            }

        } while (false);

        return retVal;
    }

    /**
     * First picks the first DATE_FORMATS pattern that parses the start of input. Then it tries
     * that pattern joined with each separator and time pattern and keeps the first that parses. If
     * none does, it falls back to the date pattern alone, accepted only when it consumes the whole
     * input. Returns null when nothing fits.
     */
    public static Calendar tryParseDate(String input) {
        String successfulDateFormat = null;

        for (String dateFormat : DATE_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

                // A prefix match is enough here, so text with a time after the date still selects
                // its date pattern.
                sdf.parse(input);

                successfulDateFormat = dateFormat;

                break;
            } catch (Exception ignored) {
            }
        }

        if (successfulDateFormat == null)
            return null;

        Calendar retVal = null;

        do {

            for (String sep : DATE_TIME_SEPARATORS) {
                boolean breaking = false;
                // Example: with "yyyy-M-d" and "2001-2-3T4:5:6", the first four time patterns fail
                // because the text ends before a fraction or zone, and "yyyy-M-d'T'H:m:s"
                // succeeds.
                for (String timeFormat : TIME_FORMATS) {
                    String dateTimeFormat = successfulDateFormat + sep + timeFormat;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);

                        Date parsed = sdf.parse(input);

                        retVal = Calendar.getInstance();

                        retVal.setTime(parsed);

                        breaking = true;

                        break;
                    } catch (Exception ignored) {
                    }
                }

                if (breaking)
                    break;
            }

            if (retVal == null) {
                SimpleDateFormat sdf = new SimpleDateFormat(successfulDateFormat);
                ParsePosition pos = new ParsePosition(0);
                Date parsed = sdf.parse(input, pos);

                // Requiring the parse position to reach the end rejects trailing text no time
                // pattern understood, so "2001-2-3 xyz" stops at index 8 and gives null.
                if (parsed != null && pos.getIndex() == input.length()) {
                    retVal = Calendar.getInstance();

                    retVal.setTime(parsed);
                }
            }

        } while (false);

        return retVal;
    }

    /**
     * For callers that want an exception instead of null; the error offset is always 0.
     */
    public static Calendar parseDate(String input) throws ParseException {
        Calendar parsedCal = tryParseDate(input);

        if (parsedCal == null) {
            throw new ParseException("Invalid date or of unknown format", 0);
        }

        return parsedCal;
    }

    /**
     * A null calendar gives null; an invalid pattern falls back to Calendar.toString instead of
     * throwing.
     */
    public static String formatDate(Calendar cal, String format) {
        String formatted = null;

        if (cal == null)
            return null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            formatted = sdf.format(cal.getTime());
        } catch (Exception ex) {
            formatted = cal.toString();
        }

        return formatted;
    }

    /**
     * Multiplies epoch milliseconds by 10000 and adds the epoch offset; epoch millisecond 1 gives
     * the offset plus 10000.
     */
    public static long getWindowsTicks(Calendar cal) {
        return cal.getTimeInMillis() * TICKS_PER_MILLISECOND + WINDOWS_TICKS_TO_EPOCH;
    }

    public static int getDrawableId(String name) {
        return getResourceId(R.drawable.class, name);
    }

    /**
     * Reads the static int field with the given name by reflection; getInt ignores its argument
     * for a static field. A missing field or other failure is logged and gives -1.
     */
    public static int getResourceId(Class resourceClass, String name) {
        int resId = 0;

        try {
            Field field = resourceClass.getDeclaredField(name);

            resId = field.getInt(field);
        } catch (Exception ex) {
            log_e(TAG, "Invalid Resource (" + name + "): " + ex.getMessage(), ex, false);
            resId = -1;
        }

        return  resId;
    }

    /**
     * Expiry is absolute: now plus cacheLength milliseconds. An existing entry under the same id
     * is replaced.
     */
    private static <T> void cache(long id, T data, long cacheLength) {
        synchronized (_cache) {
            _cache.put(id, new CacheObj(data, Calendar.getInstance().getTimeInMillis() + cacheLength));
        }
    }

    /**
     * Expiry is checked only when an entry is read, and an expired entry is removed then. Example:
     * cached at 1000 ms for 500 ms gives EndStamp 1500, so a read at 1500 already misses.
     */
    private static <T> CacheObj<T> fromCache(long id) {
        synchronized (_cache) {
            CacheObj<T> node = _cache.get(id);

            if (node == null)
                return null;

            if (node.EndStamp <= Calendar.getInstance().getTimeInMillis()) {
                _cache.remove(id);
                return null;
            }

            return node;
        }
    }

    /**
     * A live entry with a non-null value is returned without calling performer. Otherwise
     * performer runs without holding the cache lock, so concurrent misses on one key can each run
     * it. The result is cached for expirationMs unless it is null and nullable is false; a cached
     * null still counts as a miss on the next call.
     */
    public static <T> T performCache(long cacheKey, long expirationMs, boolean nullable, iCachePerformer<T> performer) {
        CacheObj<T> cacheNode = fromCache(cacheKey);

        if (cacheNode != null && cacheNode.Value != null)
            return cacheNode.Value;

        T ret = performer.perform();

        if (nullable || ret != null)
            cache(cacheKey, ret, expirationMs);

        return ret;
    }

    /**
     * XORs the high 32 bits into the low ones, the same mixing Long.hashCode uses.
     */
    public static int hashCode(long val) {
        return (int)(val ^ (val>>>32));
    }

    /**
     * Hashes the instant in epoch milliseconds, so calendars at the same moment hash equal in any
     * time zone; null gives 0.
     */
    public static int hashCode(Calendar timestamp) {
        if (timestamp == null)
            return 0;

        return hashCode(timestamp.getTimeInMillis());
    }

    public static int hashCode(String content) {
        if (content == null)
            return 0;

        return content.hashCode();
    }

    /**
     * Content-based, so arrays with equal bytes hash equal; null gives 0.
     */
    public static int hashCode(byte[] content) {
        if (content == null)
            return 0;

        return Arrays.hashCode(content);
    }

    /**
     * compareTo looks only at the millisecond instant, so the same moment in different time zones
     * counts as equal; two nulls are equal, one null is not.
     */
    public static boolean compare(Calendar cal1, Calendar cal2) {
        if (cal1 == null && cal2 == null)
            return true;

        if (cal1 == null || cal2 == null)
            return false;

        return cal1.compareTo(cal2) == 0;
    }

    /**
     * Logcat output is skipped for sensitive payloads unless MyNewsApp.DEBUG is set, but
     * InfoActivity.logToDisk receives the payload on every call. All four log methods are static
     * synchronized, so calls from different threads run one at a time on the class lock.
     */
    public synchronized static void log_e(String TAG, String payload, Exception ex, boolean sensitive) {
        if (MyNewsApp.DEBUG || !sensitive) {
            Log.e(TAG, payload, ex);
        }

        InfoActivity.logToDisk(TAG, payload);
    }

    public synchronized static void log_e(String TAG, String payload, boolean sensitive) {
        if (MyNewsApp.DEBUG || !sensitive) {
            Log.e(TAG, payload);
        }

        InfoActivity.logToDisk(TAG, payload);
    }

    public synchronized static void log_i(String TAG, String payload, boolean sensitive) {
        if (MyNewsApp.DEBUG || !sensitive) {
            Log.i(TAG, payload);
        }

        InfoActivity.logToDisk(TAG, payload);
    }

    public synchronized static void log_d(String TAG, String payload, boolean sensitive) {
        if (MyNewsApp.DEBUG || !sensitive) {
            Log.d(TAG, payload);
        }

        InfoActivity.logToDisk(TAG, payload);
    }

    public static void promptToSignIn(Activity activity) {
        promptToSignIn(activity, null);
    }

    /**
     * Opens PianoSignInActivity when its application id and secret are both non-blank, otherwise
     * SignInActivity, each through ActivityLauncher with a back stack. The listener is then stored
     * on the chosen activity's companion, and only when it is non-null.
     */
    public static void promptToSignIn(Activity activity, SignInActivity.OnComplete onCompleteListener) {
        AppConfig appConfig = AppConfig.Companion.getInstance(MyNewsApp.getReference());

        if (!Utils.isNEW(appConfig.getPianoApplicationId()) && !Utils.isNEW(appConfig.getPianoSecret())) {
            ActivityLauncher.launchWithBackstack(activity, PianoSignInActivity.class);

            if (onCompleteListener != null)
                PianoSignInActivity.Companion.setOnCompleteListener(onCompleteListener);
        } else {
            ActivityLauncher.launchWithBackstack(activity, SignInActivity.class);

            if (onCompleteListener != null)
                SignInActivity.Companion.setOnCompleteListener(onCompleteListener);
        }
    }

    /**
     * Same choice and listener handling as the Activity overload, from any Context, passing extras
     * to the launched activity.
     */
    public static void promptToSignIn(Context context, SignInActivity.OnComplete onCompleteListener, Bundle extras) {
        AppConfig appConfig = AppConfig.Companion.getInstance(MyNewsApp.getReference());

        if (!Utils.isNEW(appConfig.getPianoApplicationId()) && !Utils.isNEW(appConfig.getPianoSecret())) {
            ActivityLauncher.launchWithBackstack(context, PianoSignInActivity.class, extras);

            if (onCompleteListener != null)
                PianoSignInActivity.Companion.setOnCompleteListener(onCompleteListener);
        } else {
            ActivityLauncher.launchWithBackstack(context, SignInActivity.class, extras);

            if (onCompleteListener != null)
                SignInActivity.Companion.setOnCompleteListener(onCompleteListener);
        }
    }

    /**
     * ("pub", "p3") gives "pub_p3.pdf".
     */
    public static String createEEditionPdfFilename(String publicationId, String datePageString) {
        return String.format("%s_%s.pdf", publicationId, datePageString);
    }

    /**
     * Flattens the map into one "key: value, key: value" string in its iteration order and stores
     * it under a single Crashlytics custom key, replacing the previous value; an empty map stores
     * "".
     */
    public static void setCrashlyticsCustomData(Map<String, String> additionalData) {
        StringBuilder dataString = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = additionalData.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();

            dataString.append(String.format("%s: %s", entry.getKey(), entry.getValue()));

            // The separator is added only between entries, so the string has no trailing comma.
            if (iterator.hasNext())
                dataString.append(", ");
        }

        FirebaseCrashlytics.getInstance().setCustomKey(ADDITIONAL_APP_DATA, dataString.toString());
    }

    /**
     * Overwrites the same key with an empty string instead of removing it.
     */
    public static void clearCrashlyticsCustomData() {
        FirebaseCrashlytics.getInstance().setCustomKey(ADDITIONAL_APP_DATA, "");
    }
}
