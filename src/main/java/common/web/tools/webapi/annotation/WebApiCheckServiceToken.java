/*
 * Runtime-retained method annotation with one integer setting that defaults to 10305 and can be
 * read by reflection.
 */
package common.web.tools.webapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiCheckServiceToken {
	
	int minSupportAppVer() default 10305;
}
