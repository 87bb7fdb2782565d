/*
 * Holds the custom parameters of one event and rebuilds them from their stored JSON text. Slot
 * numbers 1 to 5 map onto two parallel five-element arrays at index slot minus 1, while extras
 * keep insertion order in a LinkedHashMap. buildStringtoParam fills an instance from the JSON
 * object's name, value and extra arrays. copy, clear and isEmpty always act on the slots and the
 * extras together.
 */
package com.lenovo.lps.reaper.sdk.api;

import com.lenovo.lps.reaper.sdk.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of one event: five numbered slots (1 to 5) of a name and a value, and an ordered map
 * of extras. EventDao stores it as JSON text in the PARAMMAP column.
 */
public class ParamMap {

    private static final String TAG = "ParamMap";

    /**
     * names[i] and values[i] form one slot pair, and put always writes both, so a slot set to a
     * null name and a null value counts as empty for isEmpty.
     */
    private final String[] names = new String[5];
    private final String[] values = new String[5];
    private final Map<String, String> extras = new LinkedHashMap<String, String>();

    /** Sets slot 1 to 5. */
    public void put(int slot, String name, String value) {
        // A slot outside 1 to 5 throws ArrayIndexOutOfBoundsException; slot 0, for example, would
        // index -1.
        names[slot - 1] = name;
        values[slot - 1] = value;
    }

    /** The name in slot 1 to 5, null when the slot is empty. */
    public String getName(int slot) {
        return names[slot - 1];
    }

    /** The value in slot 1 to 5, null when the slot is empty. */
    public String getValue(int slot) {
        return values[slot - 1];
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /** Adds every entry of the map as an extra, keys and values as strings. */
    public void putExtras(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // String.valueOf turns a null key or value into the text null. A key that already
            // exists replaces that extra's value and keeps its original position, as LinkedHashMap
            // does on re-insertion.
            extras.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }

    public Map<String, String> getExtraParams() {
        // Returns the live map held in the field, so a caller that modifies it changes this
        // instance.
        return extras;
    }

    /** An independent copy: later changes to either map leave the other unchanged. */
    public ParamMap copy() {
        ParamMap copy = new ParamMap();
        System.arraycopy(names, 0, copy.names, 0, names.length);
        System.arraycopy(values, 0, copy.values, 0, values.length);
        // putAll copies the entries into the copy's own map, so the two maps stay separate while
        // the immutable String objects are shared.
        copy.extras.putAll(extras);
        return copy;
    }

    public void clear() {
        for (int i = 0; i < names.length; i++) {
            names[i] = null;
            values[i] = null;
        }
        extras.clear();
    }

    /** True when no slot and no extra is set. */
    public boolean isEmpty() {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null || values[i] != null) {
                return false;
            }
        }
        return extras.isEmpty();
    }

    /**
     * build Param from a string
     * @param jsonString
     * @return
     */
    public static ParamMap buildStringtoParam(String jsonString){
    	ParamMap param = new ParamMap();
    	
    	// Any JSONException, such as a missing name, value or extra array, stops parsing at that
    	// point and the slots and extras stored before it are returned. A missing extra array
    	// therefore still keeps the slots already filled, but a missing name array leaves the
    	// result empty.
    	try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray keys = jsonObject.getJSONArray("name");
			JSONArray values = jsonObject.getJSONArray("value");
			if(keys != null && values != null){
				// At most 5 pairs: num = min(keys.length(), 5). A JSON null, or a value missing
				// because values is shorter than keys, reads back as null.
				int num = 5>=keys.length() ? keys.length() : 5;
				for(int i = 1;i<=num;i++){
					param.put(i, keys.isNull(i-1) ? null : keys.getString(i-1),
							values.isNull(i-1) ? null : values.getString(i-1));
				}
			}
			// Each extra entry is an object whose "key" holds the extra's key and whose "name"
			// holds its value, matching EventDao.buildJSONArray.
			JSONArray extras =jsonObject.getJSONArray("extra");
			if(extras != null){
				int length = extras.length();
				JSONObject temp;
				for(int i =0;i<length;i++){
					temp = (JSONObject)extras.get(i);
					param.putExtra(temp.getString("key"), temp.getString("name"));
				}
			}
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage(),e);
		}
    	return param;
    }
}
