package com.nordatec.model.factory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nordatec.helper.GsonHelper;
import com.nordatec.model.BaseModel;
import com.nordatec.model.WGClan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ClanFactory {

    /**
     * Looks up the clan keyed by the decimal text of clan_id. A missing payload or one that is not
     * a JSON object yields an empty WGClan rather than null.
     */
    public static WGClan parse(BaseModel baseModel, long clan_id){
        JsonElement data = baseModel.getData();
        WGClan clan;
        if(data != null && data.isJsonObject()){
            clan = GsonHelper.parse(data.getAsJsonObject().get(String.valueOf(clan_id)), WGClan.class);
        } else {
            clan = new WGClan();
        }
        return clan;
    }

    /**
     * Adds one entry per requested id, in the set's iteration order. The list is empty when data
     * is null or not an object.
     */
    public static List<WGClan> parse(BaseModel baseModel, Set<Long> clan_ids){
        List<WGClan> clans = new ArrayList<>(clan_ids.size());
        JsonElement data = baseModel.getData();
        if(data != null && data.isJsonObject()){
            JsonObject jsonClans = data.getAsJsonObject();
            for(Long clan_id : clan_ids){
                JsonElement jsonElement = jsonClans.get(String.valueOf(clan_id));
                WGClan clan = GsonHelper.parse(jsonElement, WGClan.class);
                clans.add(clan);
            }
        }
        return clans;
    }
}
