/*
 * Builds and edits Javassist classes held by AllUseCoreClass. It adds private fields with public
 * getter/setter pairs, generates a toString body from a list of field names, attaches or rewrites
 * visible annotations and their member values on classes, fields and methods, and removes members.
 * placeholderReplacement renames fields and passes every member of their annotations, and of the
 * class annotations, through ReplaceMemberValueVisitor. mergeObject builds a fresh empty class by
 * copying fields and annotations from a target, and expands a target field into the fields of the
 * classes mapped to its name. Edited annotations are written back into their attribute, and
 * attributes from another class are copied into the receiving constant pool.
 */
package top.dorrador.dynamicObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.EnumMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import org.apache.commons.collections4.CollectionUtils;

import top.dorrador.common.utils.MyObjectUtils;
import top.dorrador.common.utils.MyStringUtils;
import top.dorrador.dynamicObject.MyMemberValueVisitor.ReplaceMemberValueVisitor;

public class DynamicUtils {

    /**
     * 添加字段并且生成get/set
     *
     * @param emptyClass 生成的动态类
     * @param fieldName  字段名
     * @return 生成的字段
     * @throws CannotCompileException 动态编译异常
     * @throws NotFoundException      动态编译异常: 未找到指定的类
     */
    public static CtField makeFieldAndGetAndSet(AllUseCoreClass emptyClass, String fieldName) throws CannotCompileException, NotFoundException {
        // The two-argument form declares the field as java.lang.String.
        return makeFieldAndGetAndSet(emptyClass, fieldName, String.class);
    }

    /**
     * 添加字段并且生成get/set
     *
     * @param emptyClass 生成的动态类
     * @param fieldName  字段名
     * @return 生成的字段
     * @throws CannotCompileException 动态编译异常
     * @throws NotFoundException      动态编译异常: 未找到指定的类
     */
    public static CtField makeFieldAndGetAndSet(AllUseCoreClass emptyClass, String fieldName, Class<?> type) throws CannotCompileException, NotFoundException {
        // The type is resolved through the class's own ClassPool; a name the pool cannot find
        // throws NotFoundException before anything is added. The field is added first and
        // accessors are generated afterwards; a name already declared on the class makes addField
        // fail with CannotCompileException.
        CtField field = new CtField(
                emptyClass.getPool().get(type.getName()),
                fieldName,
                emptyClass.getObject()
        );
        field.setModifiers(Modifier.PRIVATE);
        emptyClass.getObject().addField(field);
        makeGetAndSet(emptyClass, field);
        return field;
    }

    /**
     * 添加字段并且生成get/set
     *
     * @param emptyClass 生成的动态类
     * @param fieldName  字段名
     * @return 生成的字段
     * @throws CannotCompileException 动态编译异常
     * @throws NotFoundException      动态编译异常: 未找到指定的类
     */
    public static CtField makeFieldAndGetAndSet(AllUseCoreClass emptyClass, String fieldName, String typeName) throws CannotCompileException, NotFoundException {
        // Same steps as the Class overload, but typeName goes straight to ClassPool.get, so it
        // must be a name the pool knows, such as a qualified class name or a primitive name like
        // int; mergeObject calls this form with CtField.getType().getName().
        CtField field = new CtField(
                emptyClass.getPool().get(typeName),
                fieldName,
                emptyClass.getObject()
        );
        field.setModifiers(Modifier.PRIVATE);
        emptyClass.getObject().addField(field);
        makeGetAndSet(emptyClass, field);
        return field;
    }

    public static void makeGetAndSet(AllUseCoreClass emptyClass, CtField field) throws CannotCompileException {
        String fieldName = field.getName();
        // CtNewMethod builds public accessors named "set" and "get" followed by
        // MyStringUtils.captureName(fieldName). Calling this twice for one field adds a second
        // method with the same signature, which addMethod rejects with CannotCompileException.
        emptyClass.getObject().addMethod(CtNewMethod.setter("set" + MyStringUtils.captureName(fieldName), field));
        emptyClass.getObject().addMethod(CtNewMethod.getter("get" + MyStringUtils.captureName(fieldName), field));
    }

    /**
     * 生成toString
     *
     * @param emptyClass 生成的动态类
     * @param fieldsList 包含参与计算的key  第一次出现的位置 为准
     * @param callSuper  是否调用父类toString
     * @throws CannotCompileException .
     * @throws NotFoundException      .
     */
    public static void makeToString(AllUseCoreClass emptyClass, List<String> fieldsList, boolean callSuper) throws CannotCompileException, NotFoundException {
        // 去重
        List<String> collect = fieldsList.stream().distinct().collect(Collectors.toList());
        // 删除旧的toString
        removeMethod(emptyClass, "toString", null);
        // The declared toString found by removeMethod, if any, is deleted first so the new method
        // does not clash with it; a false result when none exists is ignored. The new method is
        // added to the class without a body, and its body is compiled only at the end, once the
        // source text is built.
        CtClass stringClass = emptyClass.getPool().get(String.class.getCanonicalName());
        CtMethod toString = new CtMethod(
                stringClass,
                "toString",
                null,
                emptyClass.getObject()
        );
        // The @Override annotation sits in its own visible annotations attribute, created in the
        // class's constant pool.
        Annotation toStringOverride = new Annotation(Override.class.getCanonicalName(), emptyClass.getConstPool());
        AnnotationsAttribute toStringAttribute = new AnnotationsAttribute(emptyClass.getConstPool(), AnnotationsAttribute.visibleTag);
        toStringAttribute.addAnnotation(toStringOverride);
        toString.setModifiers(Modifier.PUBLIC);
        toString.getMethodInfo().addAttribute(toStringAttribute);
        emptyClass.getObject().addMethod(toString);

        // Builds Javassist source in which $0 means this. For fields [a, b, a] on class p.Demo
        // with callSuper false, the text is {return "p.Demo:"+"["+"a="+$0.a+","+"b="+$0.b+"]";},
        // giving p.Demo:[a=..,b=..]; the repeated a is dropped by distinct, which keeps first
        // occurrences.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("return \"").append(emptyClass.getObject().getName()).append(":\"");
        int i = 0;
        for (String field : collect) {
            // i counts the fields emitted; the first field opens the bracket and each later one is
            // preceded by a comma.
            if (i++ != 0) {
                stringBuilder.append("+\",\"+");
            } else {
                // The super part appears only with callSuper, a superclass that passes
                // MyObjectUtils.isNotEmpty, and a superclass other than java.lang.Object, giving
                // p.Demo:[super=[..],a=..]. Because it lives in the first-field branch, an empty
                // field list never calls super.toString().
                CtClass superclass = emptyClass.getObject().getSuperclass();
                if (callSuper && MyObjectUtils.isNotEmpty(superclass) && !superclass.getName().equals(Object.class.getName())) {
                    stringBuilder.append("+\"[super=[\"").append("+super.toString()+").append("\"],\"+");
                } else {
                    stringBuilder.append("+\"[\"+");
                }
            }
            stringBuilder.append("\"").append(field).append("=\"");
            stringBuilder.append("+$0.").append(field);
        }
        // With no fields i stays 0 and the body is return "p.Demo:"+""; so no brackets appear;
        // otherwise the closing bracket is appended.
        if (i == 0) {
            stringBuilder.append("+\"\"");
        } else {
            stringBuilder.append("+\"]\"");
        }
        stringBuilder.append(";");
        stringBuilder.append("}");
        // setBody compiles against the class as it stands, so every listed name must already be a
        // field reachable from it, or CannotCompileException is thrown.
        toString.setBody(stringBuilder.toString());
    }

    /**
     * 生成toString
     *
     * @param emptyClass 生成的动态类
     * @param fieldsList 包含参与计算的key  第一次出现的位置 为准
     * @throws CannotCompileException .
     * @throws NotFoundException      .
     */
    public static void makeToString(AllUseCoreClass emptyClass, List<String> fieldsList) throws CannotCompileException, NotFoundException {
        // Shorthand that never includes super.toString().
        makeToString(emptyClass, fieldsList, false);
    }

    /**
     * 方法添加注解
     *
     * @param method     方法
     * @param annotation 注解
     */
    public static void methodAddAnnotation(CtMethod method, Class<?> annotation) {
        // The annotation and its attribute use the method's own constant pool. addAttribute
        // replaces a visible annotations attribute the method already has, so calling this twice
        // leaves only the second annotation.
        Annotation methodAnnotation = new Annotation(annotation.getCanonicalName(), method.getMethodInfo().getConstPool());
        AnnotationsAttribute methodAttribute = new AnnotationsAttribute(method.getMethodInfo().getConstPool(), AnnotationsAttribute.visibleTag);
        methodAttribute.addAnnotation(methodAnnotation);
        method.getMethodInfo().addAttribute(methodAttribute);
    }

    /**
     * 注解添加属性
     *
     * @param annotation 注解
     * @param emptyClass 动态类
     * @param name       名称
     * @param value      值
     */
    public static void annotationAddValue(Annotation annotation, AllUseCoreClass emptyClass, String name, Integer value) {
        // The Integer is unboxed when passed to the int overload, so a null value throws
        // NullPointerException.
        annotationAddValue(annotation, emptyClass.getConstPool(), name, value);
    }

    public static void annotationAddValue(Annotation annotation, ConstPool constPool, String name, int value) {
        // addMemberValue stores the member under name, replacing a value already set under that
        // name.
        IntegerMemberValue integerMemberValue = new IntegerMemberValue(constPool);
        integerMemberValue.setValue(value);
        annotation.addMemberValue(name, integerMemberValue);
    }

    /**
     * 数组类型
     *
     * @param annotation 注解
     * @param emptyClass 动态类
     * @param name       名称
     * @param value      值
     */
    public static void annotationAddValue(Annotation annotation, AllUseCoreClass emptyClass, String name, Integer[] value) {
        annotationAddValue(annotation, emptyClass.getConstPool(), name, value);
    }

    public static void annotationAddValue(Annotation annotation, ConstPool constPool, String name, Integer[] value) {
        // Each element becomes an IntegerMemberValue in the given pool, in array order; an empty
        // array yields an empty array member, and a null element throws NullPointerException when
        // unboxed.
        ArrayMemberValue arrayMemberValue = new ArrayMemberValue(constPool);
        arrayMemberValue.setValue(Arrays.stream(value).map(i -> {
            IntegerMemberValue integerMemberValue = new IntegerMemberValue(constPool);
            integerMemberValue.setValue(i);
            return integerMemberValue;
        }).toArray(IntegerMemberValue[]::new));
        annotation.addMemberValue(name, arrayMemberValue);
    }

    public static void annotationAddValue(Annotation annotation, AllUseCoreClass emptyClass, String name, String value) {
        annotationAddValue(annotation, emptyClass.getConstPool(), name, value);
    }

    public static void annotationAddValue(Annotation annotation, ConstPool constPool, String name, String value) {
        // The value is written into constPool, which should be the pool of the class file that
        // will carry the annotation.
        StringMemberValue stringMemberValue = new StringMemberValue(constPool);
        stringMemberValue.setValue(value);
        annotation.addMemberValue(name, stringMemberValue);
    }

    /**
     * 数组类型
     *
     * @param annotation 注解
     * @param emptyClass 动态类
     * @param name       名称
     * @param value      字符串
     */
    public static void annotationAddValue(Annotation annotation, AllUseCoreClass emptyClass, String name, String[] value) {
        annotationAddValue(annotation, emptyClass.getConstPool(), name, value);
    }

    public static void annotationAddValue(Annotation annotation, ConstPool constPool, String name, String[] value) {
        // Same as the integer array form but with strings; element order is kept.
        ArrayMemberValue arrayMemberValue = new ArrayMemberValue(constPool);
        arrayMemberValue.setValue(Arrays.stream(value).map(i -> {
            StringMemberValue stringMemberValue = new StringMemberValue(constPool);
            stringMemberValue.setValue(i);
            return stringMemberValue;
        }).toArray(StringMemberValue[]::new));
        annotation.addMemberValue(name, arrayMemberValue);
    }

    public static void annotationAddValue(Annotation annotation, AllUseCoreClass emptyClass, String name, Enum<?> value) {
        annotationAddValue(annotation, emptyClass.getConstPool(), name, value);
    }

    public static void annotationAddValue(Annotation annotation, ConstPool constPool, String name, Enum<?> value) {
        // getDeclaringClass yields the enum type even for a constant with its own body, whose
        // getClass would be a subclass; the member records that type name and the constant's
        // name().
        EnumMemberValue enumMemberValue = new EnumMemberValue(constPool);
        enumMemberValue.setType(value.getDeclaringClass().getTypeName());
        enumMemberValue.setValue(value.name());
        annotation.addMemberValue(name, enumMemberValue);
    }

    /**
     * 数组类型
     *
     * @param annotation 注解
     * @param emptyClass 动态类
     * @param name       名称
     * @param value      枚举
     */
    public static void annotationAddValue(Annotation annotation, AllUseCoreClass emptyClass, String name, Enum<?>[] value) {
        annotationAddValue(annotation, emptyClass.getConstPool(), name, value);
    }

    public static void annotationAddValue(Annotation annotation, ConstPool constPool, String name, Enum<?>[] value) {
        ArrayMemberValue arrayMemberValue = new ArrayMemberValue(constPool);
        // Each constant takes its own declaring enum type, so an array mixing constants of
        // different enum types is encoded as given.
        EnumMemberValue[] enumMemberValues = Arrays.stream(value).map(i -> {
            EnumMemberValue enumMemberValue = new EnumMemberValue(constPool);
            enumMemberValue.setType(i.getDeclaringClass().getTypeName());
            enumMemberValue.setValue(i.name());
            return enumMemberValue;
        }).toArray(EnumMemberValue[]::new);
        arrayMemberValue.setValue(enumMemberValues);
        annotation.addMemberValue(name, arrayMemberValue);
    }

    /**
     * 判断类是否实现了指定接口
     *
     * @param clazz          目标对象
     * @param interfaceClass 接口
     * @return 是否
     */
    public static boolean hasAnInterface(Class<?> clazz, Class<?> interfaceClass) {
        // Only interfaces declared directly by clazz are checked, not those of superclasses or
        // superinterfaces. Matching is by type name, so same-named interfaces from different class
        // loaders also match.
        for (Class<?> anInterface : clazz.getInterfaces()) {
            if (anInterface.getTypeName().equals(interfaceClass.getTypeName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Private constructor: the class only offers static helpers.
     */
    private DynamicUtils() {

    }

    /**
     * 高级操作
     */

    /**
     * 添加注解到某个字段上
     *
     * @param ctField    字段
     * @param annotation 注解
     */
    public static void fieldAddAnnotation(CtField ctField, Annotation annotation) {
        // The new attribute holds just this annotation; fieldAddAnnotationsAttribute then copies
        // it into the field's pool.
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(ctField.getFieldInfo().getConstPool(), AnnotationsAttribute.visibleTag);
        annotationsAttribute.addAnnotation(annotation);
        fieldAddAnnotationsAttribute(ctField, annotationsAttribute);
    }

    /**
     * 注解
     *
     * @param ctField    字段
     * @param annotation 注解
     */
    public static void fieldAddAnnotation(CtField ctField, List<Annotation> annotation) {
        // All annotations go into one attribute; an empty list still yields an empty attribute,
        // which replaces whatever visible annotations the field had.
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(ctField.getFieldInfo().getConstPool(), AnnotationsAttribute.visibleTag);
        annotation.forEach(annotationsAttribute::addAnnotation);
        fieldAddAnnotationsAttribute(ctField, annotationsAttribute);
    }

    /**
     * 注解
     *
     * @param ctField              字段
     * @param annotationsAttribute 注解受体
     */
    public static void fieldAddAnnotationsAttribute(CtField ctField, AnnotationsAttribute annotationsAttribute) {
        FieldInfo fieldInfo = ctField.getFieldInfo();
        // The attribute is only set when the field has FieldInfo and the attribute is not null; a
        // copy in the field's constant pool is set, as the attribute may come from another class.
        if (MyObjectUtils.isNotEmpty(fieldInfo) && MyObjectUtils.isNotEmpty(annotationsAttribute)) {
            // addAttribute replaces a previous attribute of the same name, so earlier visible
            // annotations on the field are dropped rather than merged.
            fieldInfo.addAttribute(annotationsAttribute.copy(fieldInfo.getConstPool(), null));
        }
    }

    /**
     * 生成注解
     *
     * @param annotation 注解
     * @param emptyClass 类来源
     * @return 生成的注解
     */
    public static Annotation makeAnnotation(Class<?> annotation, AllUseCoreClass emptyClass) {
        // The annotation is bound to emptyClass's constant pool; fieldAddAnnotation copies it into
        // the pool of the field it is attached to.
        return new Annotation(annotation.getCanonicalName(), emptyClass.getConstPool());
    }

    /**
     * 删除字段
     *
     * @param emptyClass 字段来源类
     * @param name       字段名
     * @return 结果
     */
    public static boolean removeField(AllUseCoreClass emptyClass, String name) {
        try {
            // A missing field makes getField throw NotFoundException, which is caught: the stack
            // trace is printed and false returned. mergeObject relies on this to drop
            // serialVersionUID whether or not it exists.
            CtField field = emptyClass.getObject().getField(name);
            if (field != null) {
                emptyClass.getObject().removeField(field);
            }
            return true;
        } catch (NotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除方法
     *
     * @param emptyClass 方法来源类
     * @param name       方法名
     * @return 结果
     */
    public static boolean removeMethod(AllUseCoreClass emptyClass, String name, CtClass[] params) {
        try {
            // params gives the parameter types of the wanted signature; when no declared method
            // matches, false is returned without output.
            CtMethod method = emptyClass.getObject().getDeclaredMethod(name, params);
            emptyClass.getObject().removeMethod(method);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /**
     * 修改注解值为新值
     *
     * @param field          字段
     * @param attribute      注解受体
     * @param annotationName 注解类
     * @param name           字段名
     * @param value          值
     */
    public static void annotationUpdateValue(CtField field, AnnotationsAttribute attribute, Class<?> annotationName, String name, String[] value) {
        // Precondition: attribute must hold an annotation of annotationName, or getAnnotation
        // returns null and the next line throws NullPointerException; an existing member must be
        // an array member, or the cast throws ClassCastException.
        Annotation annotation = attribute.getAnnotation(annotationName.getName());
        ArrayMemberValue memberValue = (ArrayMemberValue) annotation.getMemberValue(name);
        // An absent member gets a new string array member; otherwise the existing array member
        // takes new string values, created in the field's pool, in the order given.
        if (MyObjectUtils.isEmpty(memberValue)) {
            annotationAddValue(annotation, field.getFieldInfo().getConstPool(), name, value);
        } else {
            List<StringMemberValue> newValue = new LinkedList<>();
            for (String s : value) {
                StringMemberValue item = new StringMemberValue(field.getFieldInfo().getConstPool());
                item.setValue(s);
                newValue.add(item);
            }
            memberValue.setValue(newValue.toArray(new StringMemberValue[0]));
            annotation.addMemberValue(name, memberValue);
        }
        // The edited annotation replaces the stored one by type name, and the attribute is set on
        // the field again, replacing the field's visible annotations attribute with this one.
        attribute.removeAnnotation(annotationName.getName());
        attribute.addAnnotation(annotation);
        field.getFieldInfo().addAttribute(attribute);
    }

    /**
     * 修改注解值为新值
     *
     * @param field          字段
     * @param attribute      注解受体
     * @param annotationName 注解类
     * @param name           字段名
     * @param value          值
     */
    public static void annotationUpdateValue(CtField field, AnnotationsAttribute attribute, Class<?> annotationName, String name, int value) {
        Annotation annotation = attribute.getAnnotation(annotationName.getName());
        // Same flow as the array form; an existing member must be an IntegerMemberValue or the
        // cast fails.
        IntegerMemberValue memberValue = (IntegerMemberValue) annotation.getMemberValue(name);
        if (MyObjectUtils.isEmpty(memberValue)) {
            annotationAddValue(annotation, field.getFieldInfo().getConstPool(), name, value);
        } else {
            memberValue.setValue(value);
            annotation.addMemberValue(name, memberValue);
        }
        attribute.removeAnnotation(annotationName.getName());
        attribute.addAnnotation(annotation);
        field.getFieldInfo().addAttribute(attribute);
    }

    /**
     * 获取注解值
     *
     * @param attribute      注解受体
     * @param annotationName 注解类
     * @param name           字段名
     * @return 值
     */
    public static MemberValue getAnnotationValue(AnnotationsAttribute attribute, Class<?> annotationName, String name) {
        // Returns null when the member is not set; an absent annotation makes getAnnotation return
        // null and this call throw NullPointerException.
        Annotation annotation = attribute.getAnnotation(annotationName.getName());
        return annotation.getMemberValue(name);
    }

    public static AnnotationsAttribute fieldGetAnnotationsAttribute(CtField field) {
        // Returns null when the field has no runtime-visible annotations; invisible ones are not
        // read.
        FieldInfo fieldInfo = field.getFieldInfo();
        return (AnnotationsAttribute) fieldInfo.getAttribute(AnnotationsAttribute.visibleTag);
    }

    public static AnnotationsAttribute methodGetAnnotationsAttribute(CtMethod method) {
        MethodInfo methodInfo = method.getMethodInfo();
        return (AnnotationsAttribute) methodInfo.getAttribute(AnnotationsAttribute.visibleTag);
    }

    public static AnnotationsAttribute classGetAnnotationsAttribute(AllUseCoreClass clazz) {
        // Read from the class file, so only runtime-visible class annotations are returned, or
        // null when there are none.
        ClassFile classFile = clazz.getClassFile();
        AttributeInfo attribute = classFile.getAttribute(AnnotationsAttribute.visibleTag);
        return (AnnotationsAttribute) attribute;
    }

    /**
     * 注解内替换占位符
     *
     * @param clazz    类
     * @param repalce  替换值-map
     * @param plaBegin 占位符前缀
     * @param plaEnd   占位符后缀
     * @return 结果
     * @throws Exception 问题
     */
    public static AllUseCoreClass placeholderReplacement(AllUseCoreClass clazz, Map<String, String> repalce, String plaBegin, String plaEnd) throws Exception {
        CtClass object = clazz.getObject();

        // Fields come first: each is renamed, then every member of each of its visible annotations
        // is rewritten and the attribute is set back on the field. Class annotations follow, and
        // the same clazz is returned, changed in place.
        CtField[] declaredFields = object.getDeclaredFields();
        for (CtField declaredField : declaredFields) {
            placeholderReplacement(declaredField, repalce, plaBegin, plaEnd);
            //列注解
            AnnotationsAttribute annotationsAttribute = fieldGetAnnotationsAttribute(declaredField);
            if (!MyObjectUtils.isEmpty(annotationsAttribute)) {
                Annotation[] annotations = annotationsAttribute.getAnnotations();
                for (Annotation annotation : annotations) {
                    placeholderReplacement(clazz, annotation, repalce, plaBegin, plaEnd);
                    // 更新注解属性
                    annotationsAttribute.removeAnnotation(annotation.getTypeName());
                    annotationsAttribute.addAnnotation(annotation);
                }
                declaredField.getFieldInfo().addAttribute(annotationsAttribute);
            }
        }
        AnnotationsAttribute attribute = classGetAnnotationsAttribute(clazz);
        if (MyObjectUtils.isNotEmpty(attribute)) {
            Annotation[] annotations = attribute.getAnnotations();
            for (Annotation annotation : annotations) {
                placeholderReplacement(clazz, annotation, repalce, plaBegin, plaEnd);
                // The array holds copies, so each rewritten annotation is stored back.
                attribute.removeAnnotation(annotation.getTypeName());
                attribute.addAnnotation(annotation);
            }
        }
        return clazz;
    }

    public static void placeholderReplacement(AllUseCoreClass emptyClass, Annotation annotation, Map<String, String> repalce, String plaBegin, String plaEnd) {
        // Each member goes to a ReplaceMemberValueVisitor built with the class, member name, map
        // and delimiters; the visited value is then put back under the same name.
        Set<String> memberNames = annotation.getMemberNames();
        for (String memberName : memberNames) {
            MemberValue memberValue = annotation.getMemberValue(memberName);
            memberValue.accept(new ReplaceMemberValueVisitor(emptyClass, memberName, repalce, plaBegin, plaEnd));
            annotation.addMemberValue(memberName, memberValue);
        }
    }

    public static void placeholderReplacement(CtField declaredField, Map<String, String> repalce, String plaBegin, String plaEnd) {
        String name = declaredField.getName();
        // The name goes through ReplaceMemberValueVisitor.repalceMap with the same map and
        // delimiters, and the field takes the returned name.
        name = ReplaceMemberValueVisitor.repalceMap(repalce, plaBegin, plaEnd, name);
        declaredField.setName(name);
    }

    /**
     * 合并对象,使用指定顺序
     *
     * @param source 源
     * @throws Exception .
     */
    private static void mergeObject(AllUseCoreClass emptyClass, List<AllUseCoreClass> source) throws Exception {
        // Sources are handled in list order; each loses serialVersionUID, which changes the source
        // class itself, so it is not copied. Each declared field becomes a private field with
        // accessors of the same name and type on emptyClass, keeping its visible annotations; a
        // name already on emptyClass makes the add throw.
        for (AllUseCoreClass emptyClass1 : source) {
            removeField(emptyClass1, "serialVersionUID");
            CtField[] declaredFields1 = emptyClass1.getObject().getDeclaredFields();
            for (CtField ctField : declaredFields1) {
                CtField ctField1 = makeFieldAndGetAndSet(emptyClass, ctField.getName(), ctField.getType().getName());
                AnnotationsAttribute annotationsAttribute = fieldGetAnnotationsAttribute(ctField);
                fieldAddAnnotationsAttribute(ctField1, annotationsAttribute);
            }
        }
    }

    /**
     * 对象合并
     *
     * @param source (targetField,list[source]) 数组合并时使用，targetField目标beanField,bena列表,bena列表中又包含了[targetField,backbeanField]
     * @return AllUseCoreClass
     * @throws Exception .
     */
    public static AllUseCoreClass mergeObject(AllUseCoreClass target, Map<String, List<AllUseCoreClass>> source) throws Exception {
        // The result is a fresh empty class; the inputs are only read, apart from losing
        // serialVersionUID.
        AllUseCoreClass emptyClass = AllUseCoreClass.getEmptyClass();
        AnnotationsAttribute classAnnotationsAttribute = classGetAnnotationsAttribute(target);
        // The class annotation attribute of target is copied into the result's constant pool before
        // any fields are added.
        if (MyObjectUtils.isNotEmpty(classAnnotationsAttribute)) {
            emptyClass.getClassFile().addAttribute(classAnnotationsAttribute.copy(emptyClass.getConstPool(), null));
        }
        removeField(target, "serialVersionUID");
        CtField[] declaredFields = target.getObject().getDeclaredFields();
        // Target fields are walked in declaration order. A field whose name maps to a non-empty
        // list is not copied itself but replaced by all fields of those classes: target fields id
        // and items with source {items: [A with x, y]} yield id, x, y.
        for (CtField declaredField : declaredFields) {
            String name = declaredField.getName();
            List<AllUseCoreClass> classes = source.get(name);
            if (CollectionUtils.isNotEmpty(classes)) {
                mergeObject(emptyClass, classes);
            } else {
                CtField ctField = makeFieldAndGetAndSet(emptyClass, name, declaredField.getType().getName());
                AnnotationsAttribute annotationsAttribute = fieldGetAnnotationsAttribute(declaredField);
                fieldAddAnnotationsAttribute(ctField, annotationsAttribute);
            }
        }
        // Classes under this fixed key are tied to no target field and are appended after all
        // target fields.
        List<AllUseCoreClass> classes = source.get("merge_jane_doe_*2");
        // 最后合并不是数组的逻辑
        if (CollectionUtils.isNotEmpty(classes)) {
            mergeObject(emptyClass, classes);
        }
        return emptyClass;
    }

    /**
     * @param source 准备除数组外都和第一个对象一致，其余会替换target
     * @return .
     */
    public static AllUseCoreClass mergeObject(AllUseCoreClass target, AllUseCoreClass source) throws Exception {
        // Wraps source under the fixed key, so the result holds target's fields followed by
        // source's fields; a name present in both makes makeFieldAndGetAndSet throw
        // CannotCompileException.
        Map<String, List<AllUseCoreClass>> map = new HashMap<>();
        List<AllUseCoreClass> list = new LinkedList<>();
        list.add(source);
        map.put("merge_jane_doe_*2", list);
        return mergeObject(target, map);
    }

}
