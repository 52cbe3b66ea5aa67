/*
 * Runtime-retained method annotation with four settings: an inline IP string that is empty by
 * default, a config key name, a proxy flag that is off by default, and a config key name for proxy
 * headers.
 */
package common.web.tools.webapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * WebApi授权IP控制组件
 * 加上此注解，将会根据认证的IP地址
 * 只允许特定的IP访问API方法
 *
 * 使用说明：
 * 在方法之前，加上注解即可。
 * 此注解不可以放在类之前使用
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebApiAuthorizedIP {

	// No any ips
	String authIps() default "";
	
	String authIpCfgName() default "api.ip.auth";
	
	boolean useProxy() default false;
	
	String proxyHeadersCfgName() default "api.ip.auth.proxy.headers";
}
