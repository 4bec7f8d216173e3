package network;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Turns a response into an object. A ConverterFactory makes the converter for a type and parses
 * JSON text into that type.
 */
public interface Converter {
    Object convert(Object value) throws IOException;

    abstract class ConverterFactory {
        public abstract Object fromJson(String json, Type type);

        public abstract Converter responseBodyConverter(Type type);
    }
}
