/*
 * Runtime-retained, method-only annotation with one string member, apiName, which stays empty
 * unless set and can be read by reflection.
 */
package common.web.tools.webapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * WebApi统计登记组件
 * 加上此注解，将会把API调用登记到统计中
 *
 * 使用说明：
 * 在方法之前，加上注解即可。
 * 此注解不可以放在类之前使用
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiStatistics {
	
	String apiName() default "";
}
