/*
 * Exercises DynamicUtils and AllUseCoreClass end to end. Each test builds a class in a fresh
 * AllUseCoreClass and edits it: fields with accessors, toString, annotations, removals,
 * placeholder rewriting or merging. It then compiles the class with getCClass and checks the
 * result by reflection. Every test finishes its edits before compiling, and the assertions read
 * only the compiled class. The nested Parent, Child and Person classes are templates copied by
 * getEmptyClass(Class). annotatedSource builds the small annotated classes that the merge test
 * feeds in.
 */
package top.dorrador.dynamicObject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.CtClass;
import javassist.CtField;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.dorrador.dynamicObject.MyMemberValueVisitor.ReplaceMemberValueVisitor;
import top.dorrador.dynamicObject.example.Info;

class DynamicUtilsTest {

    /**
     * Superclass for Child. Its toString returns "p", which is why a generated toString that
     * includes the superclass text shows super=[p].
     */
    public static class Parent {
        String p;

        @Override
        public String toString() {
            return "p";
        }
    }

    /**
     * Template with one initialised String and one int. The copy test checks that n keeps type
     * int, and the toString test expects a=x and n=0 from these initial values.
     */
    public static class Child extends Parent {
        String a = "x";
        int n;
    }

    /**
     * Placeholder template: ${x} sits in the class annotation, in a field annotation's value, in
     * one element of its names array and inside the nested Tag. Replacement has to reach strings
     * at each of these depths, while "b" has no placeholder and must come out unchanged.
     */
    @Info("person_${x}")
    public static class Person {
        @Info(value = "n_${x}", names = {"a_${x}", "b"}, tag = @Info.Tag("t_${x}"))
        String n;
    }

    /**
     * The no-argument getEmptyClass yields a class named ZhiXinEmptyClass implementing both
     * Serializable and EmptyClass; Runnable is the negative case for hasAnInterface.
     */
    @Test
    void emptyClassImplementsSerializableAndEmptyClass() throws Exception {
        Class<EmptyClass> clazz = AllUseCoreClass.getEmptyClass().getCClass();
        assertEquals("ZhiXinEmptyClass", clazz.getName());
        assertTrue(DynamicUtils.hasAnInterface(clazz, Serializable.class));
        assertTrue(DynamicUtils.hasAnInterface(clazz, EmptyClass.class));
        assertFalse(DynamicUtils.hasAnInterface(clazz, Runnable.class));
    }

    /**
     * Copying a template keeps its fully qualified name and its field types, and the copy can
     * still be created and used as an EmptyClass.
     */
    @Test
    void copyOfClassKeepsNameAndFields() throws Exception {
        Class<EmptyClass> clazz = AllUseCoreClass.getEmptyClass(Child.class).getCClass();
        assertEquals(Child.class.getName(), clazz.getName());
        assertEquals(int.class, clazz.getDeclaredField("n").getType());
        assertTrue(clazz.getDeclaredConstructor().newInstance() instanceof EmptyClass);
    }

    /**
     * Covers the three overloads. A name alone gives a String field, so setTitle takes String. A
     * Class argument, or a type name string such as "int", gives that exact type. invoke boxes 4
     * for the primitive setter, and getSize returns it boxed again.
     */
    @Test
    void makeFieldAndGetAndSetAddsPrivateFieldWithAccessors() throws Exception {
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass();
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "title");
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "count", Integer.class);
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "size", "int");
        Class<EmptyClass> clazz = emptyClass.getCClass();
        Object object = clazz.getDeclaredConstructor().newInstance();
        clazz.getMethod("setTitle", String.class).invoke(object, "t");
        clazz.getMethod("setCount", Integer.class).invoke(object, 3);
        clazz.getMethod("setSize", int.class).invoke(object, 4);
        assertEquals("t", clazz.getMethod("getTitle").invoke(object));
        assertEquals(3, clazz.getMethod("getCount").invoke(object));
        assertEquals(4, clazz.getMethod("getSize").invoke(object));
        // getMethod finds only public methods, so the accessors above are public while the field
        // itself is private.
        assertTrue(java.lang.reflect.Modifier.isPrivate(clazz.getDeclaredField("title").getModifiers()));
    }

    /**
     * getCClass with a directory both compiles the class and writes ZhiXinEmptyClass.class into
     * that directory.
     */
    @Test
    void getCClassCompilesToStringAndWritesClassFile(@TempDir Path dir) throws Exception {
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass();
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "a");
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "b");
        Class<EmptyClass> clazz = emptyClass.getCClass(dir.toString());
        Object object = clazz.getDeclaredConstructor().newInstance();
        clazz.getMethod("setA", String.class).invoke(object, "1");
        // The generated toString prints the class name, then fields in declaration order, starting
        // with serialVersionUID. That value is not fixed here, so the pattern accepts any
        // optionally negative number; b was never set and prints null.
        assertTrue(object.toString().matches("ZhiXinEmptyClass:\\[serialVersionUID=-?\\d+,a=1,b=null]"), object.toString());
        assertTrue(Files.exists(dir.resolve("ZhiXinEmptyClass.class")));

        AllUseCoreClass child = AllUseCoreClass.getEmptyClass(Child.class);
        // makeToString with an explicit list: the repeated "a" shows up only once in the expected
        // text, and true adds super=[p] from Parent.toString. a=x and n=0 come from the field
        // initialiser and the int default.
        DynamicUtils.makeToString(child, Arrays.asList("a", "n", "a"), true);
        // Defined in a fresh anonymous ClassLoader so the generated class, which has Child's name,
        // does not clash with the Child already loaded by the test's loader.
        Class<?> childClass = child.getObject().toClass(new ClassLoader() {}, null);
        assertEquals(Child.class.getName() + ":[super=[p],a=x,n=0]", childClass.getDeclaredConstructor().newInstance().toString());
    }

    /**
     * One Info annotation is given a member of each kind: int, Integer[] for int[], String,
     * String[], enum and enum array. That annotation goes on field a and, together with
     * Deprecated, on field b. Deprecated is also added to method getA. After compiling, reflection
     * must read every value back.
     */
    @Test
    void annotationsAreOnCompiledFieldAndMethod() throws Exception {
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass();
        CtField a = DynamicUtils.makeFieldAndGetAndSet(emptyClass, "a");
        CtField b = DynamicUtils.makeFieldAndGetAndSet(emptyClass, "b");
        Annotation annotation = DynamicUtils.makeAnnotation(Info.class, emptyClass);
        DynamicUtils.annotationAddValue(annotation, emptyClass, "order", 3);
        DynamicUtils.annotationAddValue(annotation, emptyClass, "orders", new Integer[]{1, 2});
        DynamicUtils.annotationAddValue(annotation, emptyClass, "value", "v");
        DynamicUtils.annotationAddValue(annotation, emptyClass, "names", new String[]{"x", "y"});
        DynamicUtils.annotationAddValue(annotation, emptyClass, "policy", RetentionPolicy.CLASS);
        DynamicUtils.annotationAddValue(annotation, emptyClass, "policies", new RetentionPolicy[]{RetentionPolicy.SOURCE});
        DynamicUtils.fieldAddAnnotation(a, annotation);
        DynamicUtils.fieldAddAnnotation(b, Arrays.asList(DynamicUtils.makeAnnotation(Deprecated.class, emptyClass), annotation));
        DynamicUtils.methodAddAnnotation(emptyClass.getObject().getDeclaredMethod("getA"), Deprecated.class);
        Class<EmptyClass> clazz = emptyClass.getCClass();

        Info info = clazz.getDeclaredField("a").getAnnotation(Info.class);
        assertEquals(3, info.order());
        assertArrayEquals(new int[]{1, 2}, info.orders());
        assertEquals("v", info.value());
        assertArrayEquals(new String[]{"x", "y"}, info.names());
        assertEquals(RetentionPolicy.CLASS, info.policy());
        assertArrayEquals(new RetentionPolicy[]{RetentionPolicy.SOURCE}, info.policies());
        // Both Deprecated and Info are runtime-retained, so reflection reports exactly these two
        // on b.
        assertEquals(2, clazz.getDeclaredField("b").getAnnotations().length);
        assertNotNull(clazz.getMethod("getA").getAnnotation(Deprecated.class));
    }

    /**
     * names already exists and is replaced, order is absent and gets added, and a second update of
     * order overwrites 7 with 8.
     */
    @Test
    void annotationUpdateValueReplacesOrAddsMembers() throws Exception {
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass();
        CtField a = DynamicUtils.makeFieldAndGetAndSet(emptyClass, "a");
        Annotation annotation = DynamicUtils.makeAnnotation(Info.class, emptyClass);
        DynamicUtils.annotationAddValue(annotation, emptyClass, "names", new String[]{"x"});
        DynamicUtils.fieldAddAnnotation(a, annotation);

        AnnotationsAttribute attribute = DynamicUtils.fieldGetAnnotationsAttribute(a);
        DynamicUtils.annotationUpdateValue(a, attribute, Info.class, "names", new String[]{"y", "z"});
        DynamicUtils.annotationUpdateValue(a, attribute, Info.class, "order", 7);
        DynamicUtils.annotationUpdateValue(a, attribute, Info.class, "order", 8);

        // Read again from the field, so the checks below see the attribute stored on it.
        attribute = DynamicUtils.fieldGetAnnotationsAttribute(a);
        ArrayMemberValue names = (ArrayMemberValue) DynamicUtils.getAnnotationValue(attribute, Info.class, "names");
        assertEquals("z", ((StringMemberValue) names.getValue()[1]).getValue());
        assertEquals(8, ((IntegerMemberValue) DynamicUtils.getAnnotationValue(attribute, Info.class, "order")).getValue());
        // value was never set, so the lookup yields null rather than the annotation's default "".
        assertNull(DynamicUtils.getAnnotationValue(attribute, Info.class, "value"));
        Info info = emptyClass.getCClass().getDeclaredField("a").getAnnotation(Info.class);
        assertArrayEquals(new String[]{"y", "z"}, info.names());
        assertEquals(8, info.order());
    }

    /**
     * Each removal returns true the first time and false once the member is gone. A null parameter
     * array is enough to find getA, while setA is matched by its String parameter. With both
     * accessors and the field removed, the compiled class still declares one method.
     */
    @Test
    void removeFieldAndMethodReportWhetherFound() throws Exception {
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass();
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "a");
        assertTrue(DynamicUtils.removeMethod(emptyClass, "getA", null));
        assertFalse(DynamicUtils.removeMethod(emptyClass, "getA", null));
        assertTrue(DynamicUtils.removeMethod(emptyClass, "setA", new CtClass[]{emptyClass.getPool().get(String.class.getName())}));
        assertTrue(DynamicUtils.removeField(emptyClass, "a"));
        assertFalse(DynamicUtils.removeField(emptyClass, "a"));
        Class<EmptyClass> clazz = emptyClass.getCClass();
        assertThrows(NoSuchFieldException.class, () -> clazz.getDeclaredField("a"));
        assertEquals(1, clazz.getDeclaredMethods().length);
    }

    /**
     * With delimiters ${ and }, the rewrite renames the added field user_${x} to user_id. It also
     * rewrites every Info string copied from Person, including the names element and the nested
     * Tag.
     */
    @Test
    void placeholderReplacementRewritesNamesAndAnnotations() throws Exception {
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass(Person.class);
        DynamicUtils.makeFieldAndGetAndSet(emptyClass, "user_${x}");
        DynamicUtils.placeholderReplacement(emptyClass, Collections.singletonMap("x", "id"), "${", "}");
        Class<EmptyClass> clazz = emptyClass.getCClass();

        assertNotNull(clazz.getDeclaredField("user_id"));
        Info info = clazz.getDeclaredField("n").getAnnotation(Info.class);
        assertEquals("n_id", info.value());
        assertArrayEquals(new String[]{"a_id", "b"}, info.names());
        assertEquals("t_id", info.tag().value());
        assertEquals("person_id", clazz.getAnnotation(Info.class).value());

        // Only the full ${x} token is replaced; {x} without the $ prefix stays. "a$1" is inserted
        // as plain text, not read as a regex group reference.
        assertEquals("a$1-{x}-a$1", ReplaceMemberValueVisitor.repalceMap(Collections.singletonMap("x", "a$1"), "${", "}", "${x}-{x}-${x}"));
    }

    @Test
    void mergeObjectCopiesFieldsInOrderWithAnnotations() throws Exception {
        AllUseCoreClass target = AllUseCoreClass.getEmptyClass();
        DynamicUtils.makeFieldAndGetAndSet(target, "a");
        Class<EmptyClass> merged = DynamicUtils.mergeObject(target, annotatedSource("b")).getCClass();
        // The single-source merge appends b after a, and b keeps the Info value "bee" it had in
        // its source.
        assertTrue(merged.getDeclaredConstructor().newInstance().toString().matches("ZhiXinEmptyClass:\\[serialVersionUID=-?\\d+,a=null,b=null]"));
        assertEquals("bee", merged.getDeclaredField("b").getAnnotation(Info.class).value());

        target = AllUseCoreClass.getEmptyClass();
        DynamicUtils.makeFieldAndGetAndSet(target, "a");
        DynamicUtils.makeFieldAndGetAndSet(target, "items");
        DynamicUtils.makeFieldAndGetAndSet(target, "c");
        // With the map form, the key names a target field. That field is replaced in place by the
        // listed sources' fields, so items disappears and b then d land between a and c.
        Map<String, List<AllUseCoreClass>> source = new HashMap<>();
        source.put("items", Arrays.asList(annotatedSource("b"), annotatedSource("d")));
        merged = DynamicUtils.mergeObject(target, source).getCClass();
        assertTrue(merged.getDeclaredConstructor().newInstance().toString().matches("ZhiXinEmptyClass:\\[serialVersionUID=-?\\d+,a=null,b=null,d=null,c=null]"));

        // The result gets its own copies of the annotations, so rewriting it leaves the target as it was.
        AllUseCoreClass person = AllUseCoreClass.getEmptyClass(Person.class);
        // The merge result is rewritten, then the original person is compiled; its ${x}
        // placeholders must still be there.
        DynamicUtils.placeholderReplacement(DynamicUtils.mergeObject(person, annotatedSource("b")), Collections.singletonMap("x", "id"), "${", "}");
        Class<EmptyClass> personClass = person.getCClass();
        assertEquals("person_${x}", personClass.getAnnotation(Info.class).value());
        assertEquals("n_${x}", personClass.getDeclaredField("n").getAnnotation(Info.class).value());
    }

    /**
     * Returns a new class with one String field named by the argument, annotated with Info whose
     * value is "bee". Each call builds new objects, so one test can merge several sources.
     */
    private static AllUseCoreClass annotatedSource(String field) throws Exception {
        AllUseCoreClass source = AllUseCoreClass.getEmptyClass();
        CtField ctField = DynamicUtils.makeFieldAndGetAndSet(source, field);
        Annotation annotation = DynamicUtils.makeAnnotation(Info.class, source);
        DynamicUtils.annotationAddValue(annotation, source, "value", "bee");
        DynamicUtils.fieldAddAnnotation(ctField, annotation);
        return source;
    }
}
