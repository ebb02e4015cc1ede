/*
 * Turns a payload that is a JSON array into a list of WGSearch, and returns null for anything
 * else.
 */
package com.nordatec.model.factory;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.nordatec.helper.GsonHelper;
import com.nordatec.model.BaseModel;
import com.nordatec.model.WGSearch;

import java.lang.reflect.Type;
import java.util.List;

public class SearchFactory {

    public static List<WGSearch> parse(BaseModel baseModel) {
        List<WGSearch> searches = null;

        JsonElement data = baseModel.getData();
        if (data != null && data.isJsonArray()) {
            // The anonymous TypeToken subclass keeps the List<WGSearch> element type that erasure
            // would otherwise drop.
            Type searchListType = new TypeToken<List<WGSearch>>() {}.getType();
            searches = GsonHelper.parse(data, searchListType);
        }
        return searches;
    }
}
