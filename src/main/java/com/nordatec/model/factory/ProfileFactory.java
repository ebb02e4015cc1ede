/*
 * Turns a response payload, a JSON object keyed by account id text, into Profile models, either
 * for one id or for a group of ids given as longs or as strings. Each method reads
 * baseModel.getData() and parses only when that is a JSON object. Otherwise the single lookup
 * returns a new empty Profile and the list lookups return an empty list.
 */
package com.nordatec.model.factory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nordatec.helper.GsonHelper;
import com.nordatec.model.BaseModel;
import com.nordatec.model.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ProfileFactory {

    public static Profile parse(BaseModel baseModel, long account_id){
        JsonElement data = baseModel.getData();
        Profile profile;
        if(data != null && data.isJsonObject()){
            JsonObject profiles = data.getAsJsonObject();
            // The id is looked up as its decimal text, so account 42 reads the member "42".
            profile = GsonHelper.parse(profiles.get(String.valueOf(account_id)), Profile.class);
        } else {
            profile = new Profile();
        }
        return profile;
    }

    public static List<Profile> parse(BaseModel baseModel, Set<Long> account_ids){
        // Sized to the id count, since when data is an object exactly one entry is added per
        // requested id.
        List<Profile> profiles = new ArrayList<>(account_ids.size());
        JsonElement data = baseModel.getData();
        if(data != null && data.isJsonObject()){
            JsonObject jsonProfiles = data.getAsJsonObject();
            if(jsonProfiles != null){
                for(Long account_id : account_ids){
                    JsonElement element = jsonProfiles.get(String.valueOf(account_id));
                    // An id absent from the payload passes a null element, and whatever
                    // GsonHelper.parse gives for it is still added, so list positions follow the
                    // set's iteration order.
                    Profile profile = GsonHelper.parse(element, Profile.class);
                    profiles.add(profile);
                }
            }
        }
        return profiles;
    }


    public static List<Profile> parse(BaseModel baseModel, Collection<String> account_ids){
        List<Profile> profiles = new ArrayList<>(account_ids.size());
        JsonElement data = baseModel.getData();
        if(data != null && data.isJsonObject()){
            JsonObject jsonProfiles = data.getAsJsonObject();
            if(jsonProfiles != null){
                for(String account_id : account_ids){
                    // The strings are used as keys exactly as given, so "042" does not match a
                    // member named "42".
                    JsonElement element = jsonProfiles.get(account_id);
                    Profile profile = GsonHelper.parse(element, Profile.class);
                    profiles.add(profile);
                }
            }
        }
        return profiles;
    }
}
