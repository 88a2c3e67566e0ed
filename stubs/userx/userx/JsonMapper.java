// Stands in for the UserX SDK's JSON mapper (pro.userx, not served by the registry): models to and from JSON,
// a field named by its @SerializedField value (or, without one, by its Java name, via FieldNameResolver).
package userx;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import pro.userx.server.model.response.Status;

public class JsonMapper {

    /** Names a field by its @SerializedField value, else by its Java name. */
    public static final FieldNameResolver FIELD_NAMES = new FieldNameResolver() {
        @Override
        public String getFieldName(Field field) {
            SerializedField annotation = field.getAnnotation(SerializedField.class);
            return annotation != null ? annotation.value() : field.getName();
        }
    };

    private final Gson gson;

    public JsonMapper() {
        this(FIELD_NAMES);
    }

    public JsonMapper(final FieldNameResolver resolver) {
        gson = new GsonBuilder()
                .setFieldNamingStrategy(new FieldNamingStrategy() {
                    @Override
                    public String translateName(Field field) {
                        return resolver.getFieldName(field);
                    }
                })
                .registerTypeAdapter(Status.class, new StatusAdapter().nullSafe())
                .create();
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    /** The object read from json, or null when json is null or blank. */
    public <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : gson.fromJson(json, type);
    }

    public <T> T fromJson(Reader reader, Class<T> type) {
        return gson.fromJson(reader, type);
    }

    /** Reads json into a generic type (see TypeToken); null when json is null or blank. */
    public Object parse(String json, Type type) {
        return json == null ? null : gson.fromJson(json, type);
    }

    /** A status is written as its number; read from its number or its name. */
    private static final class StatusAdapter extends TypeAdapter<Status> {
        @Override
        public void write(JsonWriter out, Status value) throws IOException {
            out.value(value.getValue());
        }

        @Override
        public Status read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) {
                return Status.fromValue(in.nextInt());
            }
            String name = in.nextString();
            try {
                return Status.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("Unknown status " + name);
            }
        }
    }
}
