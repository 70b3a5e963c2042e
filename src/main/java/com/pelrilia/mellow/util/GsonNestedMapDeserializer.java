package com.pelrilia.mellow.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.Type;
import java.util.Map;

/** Reads a JSON object into nested maps and lists, whole numbers as Long and the others as Double. */
public class GsonNestedMapDeserializer implements JsonDeserializer<Map<String, Object>> {
    /**
     * A separate Gson without this adapter, so deserializing never calls back into itself.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Nested objects follow the same rule, e.g. {"n": 2, "x": 2.5} gives Long 2 and Double
        // 2.5.
        return GSON.fromJson(json, typeOfT);
    }
}
