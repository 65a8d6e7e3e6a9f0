// Stand-in for the app's REST API server (in-memory), used by tests and the start command:
// the OData-like `$filter` / `$orderby` subset that the app sends, evaluated on stored JSON.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.*;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;

/**
 * Grammar: expr := and ('or' and)* ; and := unary ('and' unary)* ;
 * unary := 'not' unary | '(' expr ')' | path op literal ; op := eq ne gt ge lt le ;
 * literal := datetime'yyyy-MM-ddTHH:mm:ss' (UTC) | 'text' | number | true | false | null.
 * Paths like `project/client/id` are read through the resolver, which may follow references.
 */
final class Filter {
    private static final Pattern MS_DATE = Pattern.compile("/Date\\((-?\\d+)");
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\()|(\\))|datetime'([^']*)'|'((?:[^']|'')*)'|([A-Za-z0-9_.:@$/-]+))");

    private final List<String[]> tokens = new ArrayList<>(); // {kind, text}: ( ) d s w
    private final BiFunction<JsonObject, String, JsonElement> resolver;
    private int pos;

    private Filter(String text, BiFunction<JsonObject, String, JsonElement> resolver) {
        this.resolver = resolver;
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length()) {
            if (text.substring(at).isBlank()) break;
            if (!m.find(at) || m.start() != at) throw new IllegalArgumentException("Bad $filter near: " + text.substring(at));
            if (m.group(1) != null) tokens.add(new String[]{"(", "("});
            else if (m.group(2) != null) tokens.add(new String[]{")", ")"});
            else if (m.group(3) != null) tokens.add(new String[]{"d", m.group(3)});
            else if (m.group(4) != null) tokens.add(new String[]{"s", m.group(4).replace("''", "'")});
            else tokens.add(new String[]{"w", m.group(5)});
            at = m.end();
        }
    }

    /** Parses a filter (null or blank = everything). Throws IllegalArgumentException on bad syntax. */
    static Predicate<JsonObject> parse(String text, BiFunction<JsonObject, String, JsonElement> resolver) {
        if (text == null || text.isBlank()) return o -> true;
        Filter f = new Filter(text, resolver);
        Predicate<JsonObject> p = f.or();
        if (f.pos != f.tokens.size()) throw new IllegalArgumentException("Unexpected '" + f.tokens.get(f.pos)[1] + "' in $filter");
        return p;
    }

    private boolean word(String w) {
        if (pos < tokens.size() && tokens.get(pos)[0].equals("w") && tokens.get(pos)[1].equalsIgnoreCase(w)) { pos++; return true; }
        return false;
    }

    private String[] next() {
        if (pos >= tokens.size()) throw new IllegalArgumentException("$filter ends too early");
        return tokens.get(pos++);
    }

    private Predicate<JsonObject> or() {
        Predicate<JsonObject> p = and();
        while (word("or")) p = p.or(and());
        return p;
    }

    private Predicate<JsonObject> and() {
        Predicate<JsonObject> p = unary();
        while (word("and")) p = p.and(unary());
        return p;
    }

    private Predicate<JsonObject> unary() {
        if (word("not")) return unary().negate();
        String[] t = next();
        if (t[0].equals("(")) {
            Predicate<JsonObject> p = or();
            if (!next()[0].equals(")")) throw new IllegalArgumentException("Missing ')' in $filter");
            return p;
        }
        if (!t[0].equals("w")) throw new IllegalArgumentException("Expected a field name in $filter, got " + t[1]);
        String path = t[1], op = next()[1].toLowerCase();
        // Only these six comparison operators are accepted here, while OData also defines
        // functions such as startswith and substringof. A filter like startswith(Name,'a') eq true
        // is rejected here with IllegalArgumentException, because the parser reads "(" as the
        // operator.
        if (!List.of("eq", "ne", "gt", "ge", "lt", "le").contains(op)) throw new IllegalArgumentException("Unknown operator " + op);
        String[] lit = next();
        return o -> test(resolver.apply(o, path), op, lit);
    }

    private static boolean test(JsonElement v, String op, String[] lit) {
        boolean isNull = v == null || v.isJsonNull();
        if (lit[0].equals("w") && lit[1].equalsIgnoreCase("null")) return op.equals("eq") == isNull;
        if (isNull || !v.isJsonPrimitive()) return op.equals("ne");
        int c;
        switch (lit[0]) {
            case "d": {
                Long ms = millis(v);
                if (ms == null) return op.equals("ne");
                c = Long.compare(ms, parseUtc(lit[1]));
                break;
            }
            // Text values are compared here ignoring case, whereas standard OData compares strings
            // case-sensitively for eq, ne, gt, ge, lt and le.
            case "s": c = v.getAsString().compareToIgnoreCase(lit[1]); break;
            case "w":
                if (lit[1].equalsIgnoreCase("true") || lit[1].equalsIgnoreCase("false")) {
                    c = Boolean.compare(v.getAsString().equalsIgnoreCase("true"), Boolean.parseBoolean(lit[1].toLowerCase()));
                } else {
                    try { c = Double.compare(v.getAsDouble(), Double.parseDouble(lit[1])); }
                    catch (NumberFormatException e) { throw new IllegalArgumentException("Bad literal " + lit[1]); }
                }
                break;
            default: throw new IllegalArgumentException("Bad literal " + lit[1]);
        }
        switch (op) {
            case "eq": return c == 0;
            case "ne": return c != 0;
            case "gt": return c > 0;
            case "ge": return c >= 0;
            case "lt": return c < 0;
            default: return c <= 0;
        }
    }

    /** `yyyy-MM-dd'T'HH:mm:ss` taken as UTC; also accepts fractions, an offset/Z, or bare epoch ms. */
    static long parseUtc(String s) {
        s = s.trim();
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            try { return OffsetDateTime.parse(s).toInstant().toEpochMilli(); }
            catch (RuntimeException e2) {
                try { return Instant.parse(s).toEpochMilli(); }
                catch (RuntimeException e3) { throw new IllegalArgumentException("Bad datetime '" + s + "'"); }
            }
        }
    }

    /** Epoch ms of a `/Date(ms)/` string or a number; null otherwise. */
    static Long millis(JsonElement v) {
        if (v == null || !v.isJsonPrimitive()) return null;
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsLong();
        Matcher m = MS_DATE.matcher(p.getAsString());
        return m.find() ? Long.valueOf(m.group(1)) : null;
    }

    /** `$orderby=field [asc|desc][, ...]`: dates by time, numbers by value, text ignoring case; missing values last. */
    static Comparator<JsonObject> order(String orderby, BiFunction<JsonObject, String, JsonElement> resolver) {
        Comparator<JsonObject> all = (a, b) -> 0;
        if (orderby == null || orderby.isBlank()) return all;
        for (String part : orderby.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            boolean desc = w.length > 1 && w[1].equalsIgnoreCase("desc");
            Comparator<JsonObject> one = (a, b) -> compare(resolver.apply(a, w[0]), resolver.apply(b, w[0]), desc);
            all = all.thenComparing(one);
        }
        return all;
    }

    private static int compare(JsonElement a, JsonElement b, boolean desc) {
        boolean na = a == null || !a.isJsonPrimitive(), nb = b == null || !b.isJsonPrimitive();
        if (na || nb) return na == nb ? 0 : (na ? 1 : -1);
        int c;
        Long ma = millis(a), mb = millis(b);
        if (ma != null && mb != null) c = Long.compare(ma, mb);
        else c = a.getAsString().compareToIgnoreCase(b.getAsString());
        return desc ? -c : c;
    }
}
