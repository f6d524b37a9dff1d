/*
 * Shows the usual sequence: start an empty generated class, add an Integer id and a String name
 * with accessors, and put Info(value = "user_${table}") on name. It then rewrites ${table} to
 * account and compiles the class. Finally it sets values by reflection and prints the instance and
 * the annotation.
 */
package top.dorrador.dynamicObject.example;

import java.util.Collections;

import javassist.CtField;
import javassist.bytecode.annotation.Annotation;

import top.dorrador.dynamicObject.AllUseCoreClass;
import top.dorrador.dynamicObject.DynamicUtils;

/**
 * 示例: 生成带两个字段的类, 替换注解中的占位符, 编译后赋值并打印
 */
public class Example {

    public static void main(String[] args) throws Exception {
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass();
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "id", Integer.class);
        CtField name = DynamicUtils.makeFieldAndGetAndSet(emptyClass, "name");
        Annotation info = DynamicUtils.makeAnnotation(Info.class, emptyClass);
        DynamicUtils.annotationAddValue(info, emptyClass, "value", "user_${table}");
        DynamicUtils.fieldAddAnnotation(name, info);
        // Runs before getCClass, so the printed annotation shows user_account.
        DynamicUtils.placeholderReplacement(emptyClass, Collections.singletonMap("table", "account"), "${", "}");

        Class<?> clazz = emptyClass.getCClass();
        Object object = clazz.getDeclaredConstructor().newInstance();
        clazz.getMethod("setId", Integer.class).invoke(object, 1);
        clazz.getMethod("setName", String.class).invoke(object, "Alice");
        System.out.println(object);
        System.out.println(clazz.getDeclaredField("name").getAnnotation(Info.class));
    }
}
