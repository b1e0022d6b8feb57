// Stand-in for OpenScript's mark on the service fields that the host fills.
package oracle.oats.scripting.modules.basic.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ScriptService {
}
