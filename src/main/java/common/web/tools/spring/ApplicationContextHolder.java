/*
 * Exposes the Spring ApplicationContext through static methods so code outside Spring can look up
 * beans. Spring injects the context when this eagerly created bean is initialised. Until then, or
 * after cleanApplicationContext, every lookup throws NullPointerException with "applicationContext
 * is null".
 */
package common.web.tools.spring;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy(false)
@Service("ApplicationContextHolder")
public class ApplicationContextHolder implements ApplicationContextAware {
	private static final Logger logger = LoggerFactory.getLogger(ApplicationContextHolder.class);

	/**
	 * Static, so if several contexts create this bean, the last one injected is kept.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ApplicationContextHolder.applicationContext = applicationContext;
		logger.info("***ApplicationContextHolder injection applicationContext");
	}

	public static ApplicationContext getApplicationContext() {
		return Objects.requireNonNull(applicationContext, "applicationContext is null");
	}

	public static <T> T getBean(@NonNull String name) {
		// The cast is unchecked, so a wrong T fails with ClassCastException where the result is
		// assigned.
		return (T)getApplicationContext().getBean(name);
	}

	public static <T> T getBean(@NonNull Class<T> clazz) {
		// Spring throws if no bean, or more than one bean, matches the type.
		return getApplicationContext().getBean(clazz);
	}

	public static void cleanApplicationContext() {
		applicationContext = null;
	}
}
