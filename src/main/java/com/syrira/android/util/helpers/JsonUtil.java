/*
 * Copies a JSONArray's elements, in order, into an ArrayList of Integer.
 */
package com.syrira.android.util.helpers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtil {

    public static ArrayList<Integer> convertJsonArrayToIntArray(JSONArray array) {
        ArrayList<Integer> returnArray = new ArrayList<Integer>();
        Integer value;
        int len = array.length();
        
        for (int i = 0; i < len; i++) {
            try {
                // An element that getInt cannot convert is logged and skipped, so the list can be
                // shorter than the array and later indexes shift.
                value = array.getInt(i);
                returnArray.add(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return returnArray;
    }

}
