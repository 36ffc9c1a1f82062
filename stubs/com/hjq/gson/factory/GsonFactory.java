/* Stub: replacement for the GsonFactory library (com.hjq.gson.factory), written from this plug-in's calls. */
package com.hjq.gson.factory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A shared Gson that does not fail a whole parse over one value of the wrong JSON type: such a value
 * (an object field, a list item or a map entry) is left out and reported to the callback.
 */
public final class GsonFactory {

    private static volatile Gson sGson;
    private static volatile ParseExceptionCallback sCallback;
    private static final ThreadLocal<String> FIELD = new ThreadLocal<>();

    private GsonFactory() {
    }

    public static Gson getSingletonGson() {
        if (sGson == null) {
            synchronized (GsonFactory.class) {
                if (sGson == null) {
                    sGson = new GsonBuilder().registerTypeAdapterFactory(new Lenient()).create();
                }
            }
        }
        return sGson;
    }

    public static void setParseExceptionCallback(ParseExceptionCallback callback) {
        sCallback = callback;
    }

    static JsonToken tokenOf(JsonElement element) {
        if (element.isJsonObject()) return JsonToken.BEGIN_OBJECT;
        if (element.isJsonArray()) return JsonToken.BEGIN_ARRAY;
        if (element.isJsonNull()) return JsonToken.NULL;
        if (element.getAsJsonPrimitive().isBoolean()) return JsonToken.BOOLEAN;
        if (element.getAsJsonPrimitive().isNumber()) return JsonToken.NUMBER;
        return JsonToken.STRING;
    }

    private static final class Lenient implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (JsonElement.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = JsonParser.parseReader(in);
                    if (tree.isJsonArray() && Collection.class.isAssignableFrom(type.getRawType())) {
                        dropBadItems(gson, type, tree.getAsJsonArray());
                    } else if (tree.isJsonObject() && Map.class.isAssignableFrom(type.getRawType())) {
                        dropBadEntries(gson, type, tree.getAsJsonObject());
                    } else if (tree.isJsonObject()) {
                        // A field that the default Gson adapters reject, such as a JSON number in
                        // a boolean field, is left out here and reported, unlike the GsonFactory
                        // library, whose boolean adapter reads a nonzero number as true and zero
                        // as false.
                        dropBadFields(delegate, type, tree.getAsJsonObject());
                    }
                    return delegate.fromJsonTree(tree);
                }
            };
        }

        private static Type typeArgument(TypeToken<?> type, int index) {
            Type t = type.getType();
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getActualTypeArguments().length > index) {
                return ((ParameterizedType) t).getActualTypeArguments()[index];
            }
            return Object.class;
        }

        private static void dropBadItems(Gson gson, TypeToken<?> type, JsonArray array) {
            TypeAdapter<?> itemAdapter = gson.getAdapter(TypeToken.get(typeArgument(type, 0)));
            for (int i = array.size() - 1; i >= 0; i--) {
                try {
                    itemAdapter.fromJsonTree(array.get(i));
                } catch (RuntimeException e) {
                    JsonElement bad = array.remove(i);
                    ParseExceptionCallback callback = sCallback;
                    if (callback != null) {
                        callback.onParseListItemException(type, FIELD.get(), tokenOf(bad));
                    }
                }
            }
        }

        private static void dropBadEntries(Gson gson, TypeToken<?> type, JsonObject object) {
            TypeAdapter<?> valueAdapter = gson.getAdapter(TypeToken.get(typeArgument(type, 1)));
            for (String key : new ArrayList<>(object.keySet())) {
                try {
                    valueAdapter.fromJsonTree(object.get(key));
                } catch (RuntimeException e) {
                    JsonElement bad = object.remove(key);
                    ParseExceptionCallback callback = sCallback;
                    if (callback != null) {
                        callback.onParseMapItemException(type, FIELD.get(), key, tokenOf(bad));
                    }
                }
            }
        }

        /** Parses each field on its own, so that the one that does not fit can be named and left out. */
        private static <T> void dropBadFields(TypeAdapter<T> delegate, TypeToken<T> type, JsonObject object) {
            String outer = FIELD.get();
            try {
                for (String key : new ArrayList<>(object.keySet())) {
                    FIELD.set(key);
                    JsonObject single = new JsonObject();
                    single.add(key, object.get(key));
                    try {
                        delegate.fromJsonTree(single);
                    } catch (RuntimeException e) {
                        JsonElement bad = object.remove(key);
                        ParseExceptionCallback callback = sCallback;
                        if (callback != null) {
                            callback.onParseObjectException(type, key, tokenOf(bad));
                        }
                    }
                }
            } finally {
                FIELD.set(outer);
            }
        }
    }
}
