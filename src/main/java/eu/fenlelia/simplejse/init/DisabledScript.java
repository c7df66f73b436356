package eu.fenlelia.simplejse.init;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used if, for some reason, a script type shall not be initialized.<br>
 * <br>
 * <span style="font-weight:bold;">Notice:</span><br>
 * This annotation is evaluated by {@link SimpleAbstractScriptInitializer}.
 * Script initializers requiring specific classes might expect the annotation
 * with other semantics. To make sure you know what you want, always check
 * your IDE's javadoc pop-up/deprecation marking.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DisabledScript {
	// marker only.
}
