/*
 * Decides whether two JSON object strings are equal once empty content is ignored. jsonEquals
 * settles the null and empty-string cases itself. Otherwise it parses both sides and, through the
 * prune methods, strips every null, empty string, empty object and empty array at any depth. It
 * then compares the Gson serializations of the results. A parse failure, or a top level that is
 * not an object, yields false.
 */
package app.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public abstract class JsonComparator {

    /**
     * A shared, stateless serializer used only to render pruned trees for comparison.
     */
    private static final Gson gson = new GsonBuilder().create();

    // ================= PUBLIC API =================

    public static boolean jsonEquals(String a, String b) {

        // Null and the empty string count as the same absent value, so null against "" is true.
        // "{}" against null is false, because only an exact empty string matches null.
        if (a == null && b == null) return true;
        if (a != null && b == null) return a.equals("");
        if (a == null)              return b.equals("");
        if (a.equals("") && b.equals(""))
            return true;

        return sameJsonIgnoringEmpty(a, b);
    }

    // ================= CORE COMPARISON =================

    private static boolean sameJsonIgnoringEmpty(String a, String b) {
        // The comparison is on serialized text, so key order matters: Gson's JsonObject keeps
        // insertion order, and {"a":1,"b":2} against {"b":2,"a":1} gives false. Any exception,
        // such as malformed JSON or a top-level array, also gives false.
        try {
            JsonObject oa = JsonParser.parseString(a).getAsJsonObject();
            JsonObject ob = JsonParser.parseString(b).getAsJsonObject();

            JsonObject pa = pruneObject(oa);
            JsonObject pb = pruneObject(ob);

            // Convert pruned tree back to JSON and compare structurally
            Gson g = gson;
            String sa = g.toJson(pa);
            String sb = g.toJson(pb);

            return sa.equals(sb);
        } catch (Exception e) {
            return false;
        }
    }

    // ================= RECURSIVE PRUNING =================

    private static boolean isEmptyValue(JsonElement el) {

        // Only strings that are exactly empty count as empty primitives. Values such as 0, false
        // and " " render as non-empty text and are kept.
        if (el.isJsonObject()) {
            return el.getAsJsonObject().entrySet().isEmpty();
        }

        if (el.isJsonArray()) {
            return el.getAsJsonArray().size() == 0;
        }

        if (el.isJsonNull()) return true;

        if (el.isJsonPrimitive()) {
            JsonPrimitive p = el.getAsJsonPrimitive();
            return p.getAsString().isEmpty();
        }

        return false;
    }

    /**
     * Rebuilds an array by pruning each child first and dropping it if empty, so [[], null, "x"]
     * becomes ["x"]. The result can itself be empty, in which case the caller drops it.
     */
    private static JsonElement pruneElement(JsonElement el) {

        if (el.isJsonArray()) {
            JsonArray arr = new JsonArray();
            for (JsonElement child : el.getAsJsonArray()) {
                JsonElement pruned = pruneElement(child);
                if (!isEmptyValue(pruned)) {
                    arr.add(pruned);
                }
            }
            return arr;
        }

        if (el.isJsonObject()) {
            return pruneObject(el.getAsJsonObject());
        }

        // primitive or null
        return el;
    }

    /**
     * Copies obj, keeping only keys whose pruned value is non-empty. For example,
     * {"a":"","b":{"c":null},"d":[[],"x"]} becomes {"d":["x"]}, because b is empty once c is
     * removed.
     */
    private static JsonObject pruneObject(JsonObject obj) {

        JsonObject out = new JsonObject();

        for (String key : obj.keySet()) {

            JsonElement val = obj.get(key);

            JsonElement cleanVal;

            if (val.isJsonObject()) {
                cleanVal = pruneObject(val.getAsJsonObject());
            } else if (val.isJsonArray()) {
                cleanVal = pruneElement(val);
            } else {
                cleanVal = val;
            }

            // Skip empty
            if (cleanVal.isJsonNull() || isEmptyValue(cleanVal))
                continue;

            out.add(key, cleanVal);
        }

        return out;
    }
}
