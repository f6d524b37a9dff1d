/*
 * Runtime-retained annotation whose members cover String, int, enum, arrays of each and a nested
 * annotation, so tests can check every value kind after compiling.
 */
package top.dorrador.dynamicObject.example;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 示例与测试使用的注解: 注解类型由调用方提供
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Info {

    String value() default "";

    String[] names() default {};

    int order() default 0;

    int[] orders() default {};

    RetentionPolicy policy() default RetentionPolicy.RUNTIME;

    RetentionPolicy[] policies() default {};

    Tag tag() default @Tag("");

    @Retention(RetentionPolicy.RUNTIME)
    @interface Tag {
        String value();
    }
}
