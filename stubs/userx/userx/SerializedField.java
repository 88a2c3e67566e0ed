// Stands in for the UserX SDK's (pro.userx, not served by the registry) JSON name annotation:
// the name a model field has in the SDK's JSON (see JsonMapper).
package userx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedField {
    String value();
}
