/*
 * Holds the ZX variants, AllUseCoreClassZX and DynamicUtilsZX, to the same expectations as
 * DynamicUtilsTest, reusing its Child and Person templates. Every test edits a generated class,
 * compiles it with getCClass, and inspects the compiled class or its instances by reflection. Most
 * scenarios match the other test one for one. The map-based merge differs: it targets a copy of
 * Child, which shows how inherited and replaced fields are laid out. annotatedSource supplies the
 * Info-annotated source classes for the merges.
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

import top.dorrador.dynamicObject.MyMemberValueVisitor.ReplaceMemberValueVisitorZX;
import top.dorrador.dynamicObject.example.Info;

class DynamicUtilsZXTest {

    /**
     * The default generated class is named ZhiXinEmptyClass and implements Serializable and
     * EmptyClass but not Runnable.
     */
    @Test
    void emptyClassImplementsSerializableAndEmptyClass() throws Exception {
        Class<EmptyClass> clazz = AllUseCoreClassZX.getEmptyClass().getCClass();
        assertEquals("ZhiXinEmptyClass", clazz.getName());
        assertTrue(DynamicUtilsZX.hasAnInterface(clazz, Serializable.class));
        assertTrue(DynamicUtilsZX.hasAnInterface(clazz, EmptyClass.class));
        assertFalse(DynamicUtilsZX.hasAnInterface(clazz, Runnable.class));
    }

    /**
     * A copy of DynamicUtilsTest.Child keeps its qualified name and the int type of n, and its
     * instances are EmptyClass.
     */
    @Test
    void copyOfClassKeepsNameAndFields() throws Exception {
        Class<EmptyClass> clazz = AllUseCoreClassZX.getEmptyClass(DynamicUtilsTest.Child.class).getCClass();
        assertEquals(DynamicUtilsTest.Child.class.getName(), clazz.getName());
        assertEquals(int.class, clazz.getDeclaredField("n").getType());
        assertTrue(clazz.getDeclaredConstructor().newInstance() instanceof EmptyClass);
    }

    /**
     * Three ways to type a new field: default String, a Class object, or a type name such as
     * "int". The getters return what the setters stored, and the field stays private.
     */
    @Test
    void makeFieldAndGetAndSetAddsPrivateFieldWithAccessors() throws Exception {
        AllUseCoreClassZX emptyClass = AllUseCoreClassZX.getEmptyClass();
        DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "title");
        DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "count", Integer.class);
        DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "size", "int");
        Class<EmptyClass> clazz = emptyClass.getCClass();
        Object object = clazz.getDeclaredConstructor().newInstance();
        clazz.getMethod("setTitle", String.class).invoke(object, "t");
        clazz.getMethod("setCount", Integer.class).invoke(object, 3);
        clazz.getMethod("setSize", int.class).invoke(object, 4);
        assertEquals("t", clazz.getMethod("getTitle").invoke(object));
        assertEquals(3, clazz.getMethod("getCount").invoke(object));
        assertEquals(4, clazz.getMethod("getSize").invoke(object));
        assertTrue(java.lang.reflect.Modifier.isPrivate(clazz.getDeclaredField("title").getModifiers()));
    }

    /**
     * The directory overload also writes ZhiXinEmptyClass.class there. The toString pattern allows
     * any serialVersionUID value, and the unset b prints null.
     */
    @Test
    void getCClassCompilesToStringAndWritesClassFile(@TempDir Path dir) throws Exception {
        AllUseCoreClassZX emptyClass = AllUseCoreClassZX.getEmptyClass();
        DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "a");
        DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "b");
        Class<EmptyClass> clazz = emptyClass.getCClass(dir.toString());
        Object object = clazz.getDeclaredConstructor().newInstance();
        clazz.getMethod("setA", String.class).invoke(object, "1");
        assertTrue(object.toString().matches("ZhiXinEmptyClass:\\[serialVersionUID=-?\\d+,a=1,b=null]"), object.toString());
        assertTrue(Files.exists(dir.resolve("ZhiXinEmptyClass.class")));

        AllUseCoreClassZX child = AllUseCoreClassZX.getEmptyClass(DynamicUtilsTest.Child.class);
        // The repeated "a" is printed once, true adds the parent text super=[p], and a=x and n=0
        // are Child's initial values.
        DynamicUtilsZX.makeToString(child, Arrays.asList("a", "n", "a"), true);
        // A new anonymous loader avoids a name clash with the real Child that the test class
        // loader already holds.
        Class<?> childClass = child.getObject().toClass(new ClassLoader() {}, null);
        assertEquals(DynamicUtilsTest.Child.class.getName() + ":[super=[p],a=x,n=0]", childClass.getDeclaredConstructor().newInstance().toString());
    }

    /**
     * Sets int, int array, String, String array, enum and enum array members on one Info, shares
     * it between fields a and b (b also gets Deprecated) and marks getA Deprecated. Each value is
     * then checked on the compiled class.
     */
    @Test
    void annotationsAreOnCompiledFieldAndMethod() throws Exception {
        AllUseCoreClassZX emptyClass = AllUseCoreClassZX.getEmptyClass();
        CtField a = DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "a");
        CtField b = DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "b");
        Annotation annotation = DynamicUtilsZX.makeAnnotation(Info.class, emptyClass);
        DynamicUtilsZX.annotationAddValue(annotation, emptyClass, "order", 3);
        DynamicUtilsZX.annotationAddValue(annotation, emptyClass, "orders", new Integer[]{1, 2});
        DynamicUtilsZX.annotationAddValue(annotation, emptyClass, "value", "v");
        DynamicUtilsZX.annotationAddValue(annotation, emptyClass, "names", new String[]{"x", "y"});
        DynamicUtilsZX.annotationAddValue(annotation, emptyClass, "policy", RetentionPolicy.CLASS);
        DynamicUtilsZX.annotationAddValue(annotation, emptyClass, "policies", new RetentionPolicy[]{RetentionPolicy.SOURCE});
        DynamicUtilsZX.fieldAddAnnotation(a, annotation);
        DynamicUtilsZX.fieldAddAnnotation(b, Arrays.asList(DynamicUtilsZX.makeAnnotation(Deprecated.class, emptyClass), annotation));
        DynamicUtilsZX.methodAddAnnotation(emptyClass.getObject().getDeclaredMethod("getA"), Deprecated.class);
        Class<EmptyClass> clazz = emptyClass.getCClass();

        Info info = clazz.getDeclaredField("a").getAnnotation(Info.class);
        assertEquals(3, info.order());
        assertArrayEquals(new int[]{1, 2}, info.orders());
        assertEquals("v", info.value());
        assertArrayEquals(new String[]{"x", "y"}, info.names());
        assertEquals(RetentionPolicy.CLASS, info.policy());
        assertArrayEquals(new RetentionPolicy[]{RetentionPolicy.SOURCE}, info.policies());
        assertEquals(2, clazz.getDeclaredField("b").getAnnotations().length);
        assertNotNull(clazz.getMethod("getA").getAnnotation(Deprecated.class));
    }

    /**
     * Replaces the existing names, adds the missing order, then overwrites order again; only the
     * last value, 8, must survive.
     */
    @Test
    void annotationUpdateValueReplacesOrAddsMembers() throws Exception {
        AllUseCoreClassZX emptyClass = AllUseCoreClassZX.getEmptyClass();
        CtField a = DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "a");
        Annotation annotation = DynamicUtilsZX.makeAnnotation(Info.class, emptyClass);
        DynamicUtilsZX.annotationAddValue(annotation, emptyClass, "names", new String[]{"x"});
        DynamicUtilsZX.fieldAddAnnotation(a, annotation);

        AnnotationsAttribute attribute = DynamicUtilsZX.fieldGetAnnotationsAttribute(a);
        DynamicUtilsZX.annotationUpdateValue(a, attribute, Info.class, "names", new String[]{"y", "z"});
        DynamicUtilsZX.annotationUpdateValue(a, attribute, Info.class, "order", 7);
        DynamicUtilsZX.annotationUpdateValue(a, attribute, Info.class, "order", 8);

        attribute = DynamicUtilsZX.fieldGetAnnotationsAttribute(a);
        ArrayMemberValue names = (ArrayMemberValue) DynamicUtilsZX.getAnnotationValue(attribute, Info.class, "names");
        assertEquals("z", ((StringMemberValue) names.getValue()[1]).getValue());
        assertEquals(8, ((IntegerMemberValue) DynamicUtilsZX.getAnnotationValue(attribute, Info.class, "order")).getValue());
        // An unset member reads as null here even though Info declares a default for it.
        assertNull(DynamicUtilsZX.getAnnotationValue(attribute, Info.class, "value"));
        Info info = emptyClass.getCClass().getDeclaredField("a").getAnnotation(Info.class);
        assertArrayEquals(new String[]{"y", "z"}, info.names());
        assertEquals(8, info.order());
    }

    /**
     * Removing returns whether the member was found: true once, false on a repeat. getA is found
     * with a null parameter array, setA by its String parameter. One declared method is left after
     * the field and both accessors are gone.
     */
    @Test
    void removeFieldAndMethodReportWhetherFound() throws Exception {
        AllUseCoreClassZX emptyClass = AllUseCoreClassZX.getEmptyClass();
        DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "a");
        assertTrue(DynamicUtilsZX.removeMethod(emptyClass, "getA", null));
        assertFalse(DynamicUtilsZX.removeMethod(emptyClass, "getA", null));
        assertTrue(DynamicUtilsZX.removeMethod(emptyClass, "setA", new CtClass[]{emptyClass.getPool().get(String.class.getName())}));
        assertTrue(DynamicUtilsZX.removeField(emptyClass, "a"));
        assertFalse(DynamicUtilsZX.removeField(emptyClass, "a"));
        Class<EmptyClass> clazz = emptyClass.getCClass();
        assertThrows(NoSuchFieldException.class, () -> clazz.getDeclaredField("a"));
        assertEquals(1, clazz.getDeclaredMethods().length);
    }

    /**
     * Rewrites ${x} to id in the added field name and in Info strings at each level of the Person
     * copy: the class annotation, the field's value, one names element and the nested Tag.
     */
    @Test
    void placeholderReplacementRewritesNamesAndAnnotations() throws Exception {
        AllUseCoreClassZX emptyClass = AllUseCoreClassZX.getEmptyClass(DynamicUtilsTest.Person.class);
        DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, "user_${x}");
        DynamicUtilsZX.placeholderReplacement(emptyClass, Collections.singletonMap("x", "id"), "${", "}");
        Class<EmptyClass> clazz = emptyClass.getCClass();

        assertNotNull(clazz.getDeclaredField("user_id"));
        Info info = clazz.getDeclaredField("n").getAnnotation(Info.class);
        assertEquals("n_id", info.value());
        assertArrayEquals(new String[]{"a_id", "b"}, info.names());
        assertEquals("t_id", info.tag().value());
        assertEquals("person_id", clazz.getAnnotation(Info.class).value());

        // Only ${x} with both delimiters matches; "a$1" is substituted literally, so "$1" is not
        // taken as a group reference.
        assertEquals("a$1-{x}-a$1", ReplaceMemberValueVisitorZX.repalceMap(Collections.singletonMap("x", "a$1"), "${", "}", "${x}-{x}-${x}"));
    }

    @Test
    void mergeObjectCopiesFieldsInOrderWithAnnotations() throws Exception {
        AllUseCoreClassZX target = AllUseCoreClassZX.getEmptyClass();
        DynamicUtilsZX.makeFieldAndGetAndSet(target, "a");
        // Merging a single source appends its field b after a, carrying b's Info value "bee".
        Class<EmptyClass> merged = DynamicUtilsZX.mergeObject(target, annotatedSource("b")).getCClass();
        assertTrue(merged.getDeclaredConstructor().newInstance().toString().matches("ZhiXinEmptyClass:\\[serialVersionUID=-?\\d+,a=null,b=null]"));
        assertEquals("bee", merged.getDeclaredField("b").getAnnotation(Info.class).value());

        Map<String, List<AllUseCoreClassZX>> source = new HashMap<>();
        source.put("n", Arrays.asList(annotatedSource("b"), annotatedSource("d")));
        merged = DynamicUtilsZX.mergeObject(AllUseCoreClassZX.getEmptyClass(DynamicUtilsTest.Child.class), source).getCClass();
        // The Child copy has own fields a and n plus the inherited p. The key n is replaced by b
        // and d, and p follows at the end. The result is named ZhiXinEmptyClass, and a prints
        // null, not Child's initial "x".
        assertTrue(merged.getDeclaredConstructor().newInstance().toString().matches("ZhiXinEmptyClass:\\[serialVersionUID=-?\\d+,a=null,b=null,d=null,p=null]"));

        // The result gets its own copies of the annotations, so rewriting it leaves the target as it was.
        AllUseCoreClassZX person = AllUseCoreClassZX.getEmptyClass(DynamicUtilsTest.Person.class);
        // Rewriting the merge result must not touch person, whose compiled annotations still hold
        // ${x}.
        DynamicUtilsZX.placeholderReplacement(DynamicUtilsZX.mergeObject(person, annotatedSource("b")), Collections.singletonMap("x", "id"), "${", "}");
        Class<EmptyClass> personClass = person.getCClass();
        assertEquals("person_${x}", personClass.getAnnotation(Info.class).value());
        assertEquals("n_${x}", personClass.getDeclaredField("n").getAnnotation(Info.class).value());
    }

    /**
     * Each call makes a new one-field class whose field carries Info with value "bee", so every
     * merge gets fresh sources.
     */
    private static AllUseCoreClassZX annotatedSource(String field) throws Exception {
        AllUseCoreClassZX source = AllUseCoreClassZX.getEmptyClass();
        CtField ctField = DynamicUtilsZX.makeFieldAndGetAndSet(source, field);
        Annotation annotation = DynamicUtilsZX.makeAnnotation(Info.class, source);
        DynamicUtilsZX.annotationAddValue(annotation, source, "value", "bee");
        DynamicUtilsZX.fieldAddAnnotation(ctField, annotation);
        return source;
    }
}
