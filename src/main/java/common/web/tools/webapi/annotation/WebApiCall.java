/*
 * Runtime-retained method annotation with three integer settings, each 0 unless set, which
 * reflection can read on the annotated method.
 */
package common.web.tools.webapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiCall {
	
	int minVersion() default 0;

	int logLevel() default 0;
	
	int cacheControl() default 0;
}
