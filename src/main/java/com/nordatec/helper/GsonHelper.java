/*
 * Wraps one shared Gson instance that turns objects into JSON and parses JSON from strings,
 * JsonElements or readers into either a Class or a generic Type. Every method first calls
 * checkGson so the shared instance exists before use.
 */
package com.nordatec.helper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class GsonHelper {

    private static Gson gson = new Gson();


    public static String getString(Object object){
        checkGson();
        return gson.toJson(object);
    }



    /**
     * Creates the Gson only when the field is null.
     */
    private static void checkGson() {
        if (gson == null)
            gson = new Gson();
    }

    public static <T> T parse(String json, Class<T> classOfT) {
        checkGson();
        return gson.fromJson(json, classOfT);
    }



    public static <T> T parse(JsonElement json, Class<T> classOfT) {
        checkGson();
        return gson.fromJson(json, classOfT);
    }

    /**
     * Parses into a generic type, e.g. a list.
     */
    public static <T> T parse(JsonElement json, Type typeOfT) {
        checkGson();
        return gson.fromJson(json, typeOfT);
    }

    /**
     * Only reads from the reader; closing it stays with the caller, as nothing here closes it.
     */
    public static <T> T parse(InputStreamReader json, Class<T> classOfT) {
        checkGson();
        return gson.fromJson(json, classOfT);
    }

    /**
     * Parses into a generic type, e.g. a list.
     */
    public static <T> T parse(String json, Type typeOfT) {
        checkGson();
        return gson.fromJson(json, typeOfT);
    }

    public static <T> T parse(InputStreamReader json, Type typeOfT) {
        checkGson();
        return gson.fromJson(json, typeOfT);
    }
}
