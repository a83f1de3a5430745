/*
 * Keeps the user's filters in memory and mirrors them to a JSON array. Each element has a name, a
 * list of conditions with an int type code and a string value, and a list of actions with an int
 * type code and an int value. Type enums are stored by their code and turned back with fromCode on
 * reading. save and delete change the list first, then rewrite the file and report whether that
 * write worked.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import base.Logger;
import model.Filter;

/**
 * The stored filters: read from filters.json in the app's files dir when made, and written there
 * whole on every change.
 */
public final class Repository {
    private final Logger logger = new Logger("Filters.Store");
    private final File file;
    private final List<Filter> filters = new ArrayList<>();

    public Repository(Context context) {
        file = new File(context.getFilesDir(), "filters.json");
        // When there is no file yet, as on a first run, the list starts empty.
        if (file.isFile()) read();
    }

    /** The live list: saving and deleting change it in place. */
    public List<Filter> getFilters() {
        return filters;
    }

    /** The filter at this position, or null past the list. */
    public Filter findByIndex(int index) {
        return index >= 0 && index < filters.size() ? filters.get(index) : null;
    }

    /** The filter whose hashCode() written in decimal is this hash, or null. */
    public Filter findByHash(String hash) {
        for (Filter filter : filters) {
            // The first match in list order wins; e.g. a filter whose hashCode() is -42 matches
            // the string "-42".
            if (String.valueOf(filter.hashCode()).equals(hash)) return filter;
        }
        return null;
    }

    /** Appends the filter; false when the file could not be written. */
    public boolean save(Filter filter) {
        // The filter is added before writing, so when write fails it stays in the list but not in
        // the file.
        filters.add(filter);
        return write();
    }

    /** Removes the filter equal to this one; false when none is stored or the file was not written. */
    public boolean delete(Filter filter) {
        // When remove finds nothing equal, the && stops there and the file is not rewritten.
        return filters.remove(filter) && write();
    }

    private void read() {
        try {
            // A malformed file or a missing key throws into the catch; filters read before that
            // point stay in the list and the rest are skipped.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                List<Filter.Condition> conditions = new ArrayList<>();
                JSONArray list = item.getJSONArray("conditions");
                for (int j = 0; j < list.length(); j++) {
                    JSONObject it = list.getJSONObject(j);
                    conditions.add(new Filter.Condition(Filter.Condition.Type.Companion.fromCode(it.getInt("type")), it.getString("value")));
                }
                List<Filter.Action> actions = new ArrayList<>();
                list = item.getJSONArray("actions");
                for (int j = 0; j < list.length(); j++) {
                    JSONObject it = list.getJSONObject(j);
                    actions.add(new Filter.Action(Filter.Action.Type.Companion.fromCode(it.getInt("type")), it.getInt("value")));
                }
                filters.add(new Filter(item.getString("name"), conditions, actions));
            }
        } catch (IOException | JSONException e) {
            logger.error("read " + file + ": " + e.getMessage());
        }
    }

    private boolean write() {
        try {
            JSONArray array = new JSONArray();
            for (Filter filter : filters) {
                JSONArray conditions = new JSONArray();
                for (Filter.Condition it : filter.getConditions()) {
                    conditions.put(new JSONObject().put("type", it.getType().getCode()).put("value", it.getValue()));
                }
                JSONArray actions = new JSONArray();
                for (Filter.Action it : filter.getActions()) {
                    actions.put(new JSONObject().put("type", it.getType().getCode()).put("value", it.getValue()));
                }
                array.put(new JSONObject().put("name", filter.getName()).put("conditions", conditions).put("actions", actions));
            }
            // Files.write truncates and replaces the file, so after each write it holds the whole
            // list as it was at that moment.
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            logger.error("write " + file + ": " + e.getMessage());
            return false;
        }
    }
}
