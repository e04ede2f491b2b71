/*
 * A Gson type adapter that writes Boolean values as the JSON numbers 1 and 0 and reads numeric
 * JSON back as Boolean.
 */
package com.torterex.wsdk.domain.camera.operation.setup.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonBooleanSerializer implements JsonDeserializer, JsonSerializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Any value that getAsInt() reports above zero reads as true. Zero or negative reads as false.
        return json.getAsInt() > 0;
    }

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        // true is written as 1 and false as 0. deserialize turns these back into the same values.
        return new JsonPrimitive(src ? 1 : 0);
    }
}
