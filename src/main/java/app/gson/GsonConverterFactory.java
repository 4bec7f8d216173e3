package app.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import network.Converter;

import java.lang.reflect.Type;

/**
 * A {@linkplain Converter.ConverterFactory converter factory} which uses Gson.
 * <p>
 * Because Gson is so flexible in the types it supports, this converter assumes that it can handle
 * all types.
 */
public final class GsonConverterFactory extends Converter.ConverterFactory {
    /** Parses {@code json} into {@code type}; returns null when parsing fails. */
    @Override
    public  Object fromJson(String json, Type type ) {
        // Any exception from Gson, including malformed JSON, is printed and turned into null, so
        // callers must treat a null result as "could not parse".
        try {
            return gson.fromJson(json, type);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    private final Gson gson;

    public GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter responseBodyConverter(Type type) {
        // The adapter is looked up once here and reused for every body this converter reads.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter(gson, adapter);
    }


}
