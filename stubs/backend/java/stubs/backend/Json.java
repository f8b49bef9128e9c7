/*
 * Turns JSON text into trees of LinkedHashMap, ArrayList, String, Long, Double and Boolean through
 * Moshi, and writes such trees back. It also deep-copies them, and copy(value, now) replaces
 * strings of the "$t:" and "$d:" forms with epoch seconds or yyyy-MM-dd days. The plain getters
 * take a null map or a value of the wrong type and give null, 0 or false; listOf and mapOf create
 * and insert a missing entry.
 */
package stubs.backend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;

/**
 * Part of the stub backend (a stand-in for the company's server): plain JSON trees (maps, lists,
 * strings, Long, Double, Boolean) read and written with Moshi, deep copies, typed accessors, and
 * the seed's relative dates.
 */
final class Json {

    private static final JsonAdapter<Object> ADAPTER = new Moshi.Builder().build().adapter(Object.class);

    /**
     * "$t:-3d@09:00" is epoch seconds (3 days ago at 09:00 local time), "$d:+1d" is a yyyy-MM-dd
     * date. Offsets are d, h or m; "$t:now" is now.
     */
    private static final Pattern RELATIVE = Pattern.compile("^\\$([td]):(now|(?:[+-]\\d+[dhm])+)(?:@(\\d{2}):(\\d{2}))?$");
    private static final Pattern OFFSET = Pattern.compile("([+-]\\d+)([dhm])");

    private Json() {
    }

    static Object parse(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return normalize(ADAPTER.fromJson(text));
    }

    /**
     * Writes the tree. Keys starting with "_" are the store's own and are left out, and so are null
     * values, so a missing value never reaches a primitive field of the app's entities.
     */
    static String write(Object value) {
        Buffer buffer = new Buffer();
        try (JsonWriter writer = JsonWriter.of(buffer)) {
            writeValue(writer, value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer.readUtf8();
    }

    private static void writeValue(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(e.getKey());
                if (key.startsWith("_") || e.getValue() == null) {
                    continue;
                }
                writer.name(key);
                writeValue(writer, e.getValue());
            }
            writer.endObject();
        } else if (value instanceof List) {
            writer.beginArray();
            for (Object item : (List<?>) value) {
                writeValue(writer, item);
            }
            writer.endArray();
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            writer.value(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            writer.value(((Number) value).longValue());
        } else {
            writer.value(String.valueOf(value));
        }
    }

    /**
     * Moshi reads every number as Double; whole numbers become Long so they print without ".0".
     */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), normalize(e.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(normalize(item));
            }
            return out;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && Math.abs(d) < 9.0E15) {
                return (long) d;
            }
        }
        return value;
    }

    /**
     * A deep copy; with now > 0 the seed's relative dates are resolved against it.
     */
    @SuppressWarnings("unchecked")
    static Object copy(Object value, long now) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), copy(e.getValue(), now));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(copy(item, now));
            }
            return out;
        }
        if (now > 0 && value instanceof String && ((String) value).startsWith("$")) {
            return resolveDate((String) value, now);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        return (T) copy(value, 0);
    }

    private static Object resolveDate(String text, long now) {
        Matcher m = RELATIVE.matcher(text);
        if (!m.matches()) {
            return text;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        if (!"now".equals(m.group(2))) {
            Matcher o = OFFSET.matcher(m.group(2));
            while (o.find()) {
                int amount = Integer.parseInt(o.group(1).replace("+", ""));
                int field = o.group(2).equals("d") ? Calendar.DAY_OF_YEAR
                        : o.group(2).equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE;
                c.add(field, amount);
            }
        }
        if (m.group(3) != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(3)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(4)));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        if (m.group(1).equals("d")) {
            return day(c);
        }
        return c.getTimeInMillis() / 1000L;
    }

    static String day(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    // ---- typed access

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    static Map<String, Object> map(Map<String, Object> m, String key) {
        return m == null ? null : map(m.get(key));
    }

    static List<Object> list(Map<String, Object> m, String key) {
        return m == null ? null : list(m.get(key));
    }

    /**
     * The list under key, created when missing.
     */
    static List<Object> listOf(Map<String, Object> m, String key) {
        List<Object> l = list(m.get(key));
        if (l == null) {
            l = new ArrayList<>();
            m.put(key, l);
        }
        return l;
    }

    /**
     * The map under key, created when missing.
     */
    static Map<String, Object> mapOf(Map<String, Object> m, String key) {
        Map<String, Object> v = map(m.get(key));
        if (v == null) {
            v = new LinkedHashMap<>();
            m.put(key, v);
        }
        return v;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue()) {
            return String.valueOf(((Number) v).longValue());
        }
        return String.valueOf(v);
    }

    static Long lng(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static int num(Map<String, Object> m, String key) {
        Long v = lng(m, key);
        return v == null ? 0 : v.intValue();
    }

    static Double dbl(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    static boolean bool(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return Boolean.TRUE.equals(v) || "true".equals(v);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * A map from alternating keys and values.
     */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return m;
    }

    /**
     * The first map in the list whose key has this (numeric or string) value.
     */
    static Map<String, Object> find(List<Object> items, String key, Object value) {
        if (items == null || value == null) {
            return null;
        }
        for (Object item : items) {
            Map<String, Object> m = map(item);
            if (m != null && m.get(key) != null && String.valueOf(str(m, key)).equals(String.valueOf(value))) {
                return m;
            }
        }
        return null;
    }
}
