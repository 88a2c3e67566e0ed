// Stands in for the UserX SDK's TypeToken (pro.userx, not served by the registry): subclass it anonymously
// to capture a generic type, e.g. new TypeToken<Map<ThirdPartyId, String>>() {}.getType().
package userx;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeToken<T> {
    private final Type type;

    protected TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("TypeToken needs a type argument");
        }
        type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
