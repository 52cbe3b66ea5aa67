/*
 * Checks that ApplicationContextHolder, registered as a bean in a refreshed context, serves that
 * context's beans through its static getBean by name and by type. After cleanApplicationContext, a
 * lookup throws NullPointerException.
 */
package common.web.tools.spring;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ApplicationContextHolderTest {

    @Test
    void holdsTheContextUntilCleaned() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(ApplicationContextHolder.class);
            // The bean is built through StringBuilder(String) with "hello"; as a singleton, every
            // lookup returns the same instance, which assertSame relies on.
            context.registerBean("greeting", StringBuilder.class, "hello");
            context.refresh();
            StringBuilder greeting = context.getBean(StringBuilder.class);
            assertSame(greeting, ApplicationContextHolder.getBean("greeting"));
            assertSame(greeting, ApplicationContextHolder.getBean(StringBuilder.class));
            // The holder's lookups are static, so the context stays reachable through them until
            // it is cleared here.
            ApplicationContextHolder.cleanApplicationContext();
            assertThrows(NullPointerException.class, () -> ApplicationContextHolder.getBean(StringBuilder.class));
        }
    }
}
