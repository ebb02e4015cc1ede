package com.nordatec.model.factory;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.nordatec.helper.GsonHelper;
import com.nordatec.model.BaseModel;
import com.nordatec.model.Wargag;

import java.lang.reflect.Type;
import java.util.List;

public class WargagFactory {

    /**
     * Returns null when data is missing or not a JSON array. The TypeToken keeps the Wargag element type for
     * Gson.
     */
    public static List<Wargag> parse(BaseModel baseModel){
        List<Wargag> wargags = null;
        JsonElement data = baseModel.getData();
        if(data != null && data.isJsonArray()){
            Type wargagListType = new TypeToken<List<Wargag>>(){}.getType();
            wargags = GsonHelper.parse(data, wargagListType);
        }
        return wargags;
    }

}
