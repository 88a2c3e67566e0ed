/*
 * Declares a single method that maps a reflected field to a name.
 */
package userx;

import java.lang.reflect.Field;

public interface FieldNameResolver {
    String getFieldName(Field field);
}
