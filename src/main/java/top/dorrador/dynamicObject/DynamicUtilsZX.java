/*
 * Builds and reshapes classes at runtime with Javassist. It works on a wrapper that exposes a
 * CtClass, its class pool, constant pool and class file. Field helpers add a private field with a
 * getter and setter, and annotation helpers create annotations, fill their members with int,
 * string, enum or array values, and attach, read or update visible annotation attributes.
 * placeholderReplacement renames declared fields and rewrites annotation members through
 * ReplaceMemberValueVisitorZX. mergeObject flattens a target class and chosen source classes into
 * a fresh class by copying each field with its type and visible annotations and generating
 * accessors.
 */
package top.dorrador.dynamicObject;

import java.util.ArrayList;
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
import top.dorrador.dynamicObject.MyMemberValueVisitor.ReplaceMemberValueVisitorZX;

/**
 * Static-only helper: the private constructor blocks instantiation, and every method works on the
 * Javassist objects passed in without keeping state of its own.
 */
public class DynamicUtilsZX {


    /** 创建一个字段,并且创建它的get和set */
    public static CtField makeFieldAndGetAndSet(AllUseCoreClassZX emptyClass, String fieldName) throws CannotCompileException, NotFoundException {
        // Defaults the field type to String, which must be resolvable in the wrapper's class pool.
        return makeFieldAndGetAndSet(emptyClass,fieldName,String.class);

    }

    /** 创建一个字段,并且创建它的get和set */
    public static CtField makeFieldAndGetAndSet(AllUseCoreClassZX emptyClass, String fieldName,Class<?> type) throws CannotCompileException, NotFoundException {

        // pool.get throws NotFoundException for a type unknown to the pool, before anything is
        // added to the class.
        CtField ctField = new CtField(emptyClass.getPool().get(type.getName()),fieldName,emptyClass.getObject());
        ctField.setModifiers(Modifier.PRIVATE);
        // Javassist's addField throws DuplicateMemberException for a name the class already
        // declares, so a repeated name aborts before any accessor is generated.
        emptyClass.getObject().addField(ctField);
        // Accessors are built from the field object, so the field has to be added to the class
        // first.
        makeGetAndSet(emptyClass, ctField);
        return ctField;
    }

    /** 创建一个字段,并且创建它的get和set */
    public static CtField makeFieldAndGetAndSet(AllUseCoreClassZX emptyClass, String fieldName,String typeName) throws CannotCompileException, NotFoundException {

        // Same as the Class overload but takes the type by name, which lets mergeObject copy a
        // field's type straight from CtField.getType().getName().
        CtField ctField = new CtField(emptyClass.getPool().get(typeName),fieldName,emptyClass.getObject());
        ctField.setModifiers(Modifier.PRIVATE);
        emptyClass.getObject().addField(ctField);
        makeGetAndSet(emptyClass, ctField);
        return ctField;
    }

    /** 创建字段的get set */
    public static void makeGetAndSet(AllUseCoreClassZX emptyClass,CtField ctField) throws CannotCompileException {
        String fieldName = ctField.getName();
        // Names are "set" or "get" plus the field name passed through MyStringUtils.captureName;
        // calling this twice for one field makes addMethod throw DuplicateMemberException for the
        // repeated signature.
        emptyClass.getObject().addMethod(CtNewMethod.setter("set"+MyStringUtils.captureName(fieldName),ctField));
        emptyClass.getObject().addMethod(CtNewMethod.getter("get"+MyStringUtils.captureName(fieldName),ctField));
    }

    /** 创建一个toString,如果已存在删除重新创建*/
    public static void makeToString(AllUseCoreClassZX emptyClass,List<String> fieldsList,boolean callSuper) throws CannotCompileException, NotFoundException {
        // distinct keeps first-occurrence order, so ["a","b","a"] prints a then b, and a repeated
        // name never yields a repeated entry.
        List<String> collect = fieldsList.stream().distinct().collect(Collectors.toList());

        // Any existing no-argument toString is removed first; if none is declared, removeMethod
        // returns false and creation goes on.
        removeMethod(emptyClass, "toString", null);
        CtClass stringClass = emptyClass.getPool().get(String.class.getCanonicalName());
        // The method is attached with no body yet; setBody runs only after the whole source string
        // is assembled.
        CtMethod toString = new CtMethod(stringClass, "toString",null, emptyClass.getObject());
        // The Override annotation lives in the class's constant pool inside a visible attribute,
        // so it is readable through reflection at runtime.
        Annotation toStringOverride = new Annotation(Override.class.getCanonicalName(), emptyClass.getConstPool());
        AnnotationsAttribute toStringAttribute = new AnnotationsAttribute(emptyClass.getConstPool(), AnnotationsAttribute.visibleTag);
        toStringAttribute.addAnnotation(toStringOverride);
        toString.setModifiers(Modifier.PUBLIC);
        toString.getMethodInfo().addAttribute(toStringAttribute);
        emptyClass.getObject().addMethod(toString);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        // The expression starts with the class's full name and a colon; in Javassist source, $0
        // stands for this.
        stringBuilder.append("return \"").append(emptyClass.getObject().getName()).append(":\"");

        // i counts emitted fields; zero on the first pass selects the opening bracket, any later
        // value selects the comma separator.
        int i = 0;
        // 循环添加
        for (String field : collect) {
            if (i++ != 0) {
                stringBuilder.append("+\",\"+");
            } else {
                // The superclass is checked only while handling the first field, so with an empty
                // field list the super part is never emitted.
                CtClass superclass = emptyClass.getObject().getSuperclass();
                // Example: with callSuper true, a superclass other than Object and fields a and b
                // in class com.X, the body becomes return
                // "com.X:"+"[super=["+super.toString()+"],"+"a="+$0.a+","+"b="+$0.b+"]";
                if (callSuper && MyObjectUtils.isNotEmpty(superclass) && !superclass.getName().equals(Object.class.getName())) {
                    stringBuilder.append("+\"[super=[\"").append("+super.toString()+").append("\"],\"+");
                } else {
                    stringBuilder.append("\"[\"+");
                }
            }

            // Each field contributes a literal label followed by a reference to the field itself,
            // joined by string concatenation.
            stringBuilder.append("\"").append(field).append("=\"");
            // 添加当前字段内容
            stringBuilder.append("+$0.").append(field);
        }
        // i is still zero after the loop only when the list was empty; otherwise the closing
        // bracket is appended.
        if (i == 0) {
            stringBuilder.append("\"\"");
        } else {
            stringBuilder.append("+\"]\"");
        }
        //结束
        stringBuilder.append(";");
        stringBuilder.append("}");
        // setBody compiles the assembled source, so a listed name that is not a field reachable
        // from the class makes it throw CannotCompileException.
        toString.setBody(stringBuilder.toString());
    }

    /** 创建一个toString,如果已存在删除重新创建*/
    public static void makeToString(AllUseCoreClassZX emptyClass,List<String> fieldsList) throws CannotCompileException, NotFoundException {
        // Delegates with callSuper false, so the superclass's toString is never included.
        DynamicUtilsZX.makeToString(emptyClass, fieldsList, false);
    }


    /** 为方法添加注解 */
    public static void methodAddAnnotation(CtMethod method, Class<?> annotation){
        // Annotation and attribute use the method's own constant pool so their entries belong to
        // that method's class file.
        Annotation methodAnnotation = new Annotation(
                annotation.getCanonicalName(),
                method.getMethodInfo().getConstPool()
        );
        AnnotationsAttribute methodAttribute = new
                AnnotationsAttribute(
                method.getMethodInfo().getConstPool(),AnnotationsAttribute.visibleTag);
        methodAttribute.addAnnotation(methodAnnotation);
        // Javassist's addAttribute replaces an existing attribute of the same name, so visible
        // annotations already on the method are dropped and only this one remains.
        method.getMethodInfo().addAttribute(methodAttribute);
    }

    /**
     * Unboxes the Integer, so a null value throws NullPointerException; the constant pool comes
     * from the wrapper.
     */
    public static void annotationAddValue(Annotation annotation,AllUseCoreClassZX emptyClass,String name,Integer value){
        DynamicUtilsZX.annotationAddValue(annotation,emptyClass.getConstPool(),name,value.intValue());
    }

    /**
     * addMemberValue stores by member name, so a member already set under that name is
     * overwritten.
     */
    public static void annotationAddValue(Annotation annotation,ConstPool constPool,String name,int value){
        IntegerMemberValue integerMemberValue = new IntegerMemberValue(constPool);
        integerMemberValue.setValue(value);
        annotation.addMemberValue(name,integerMemberValue);
    }
    public static void annotationAddValue(Annotation annotation,AllUseCoreClassZX emptyClass,String name,Integer[] value){
        DynamicUtilsZX.annotationAddValue(annotation,emptyClass.getConstPool(),name,value);
    }
    /**
     * Each element becomes its own IntegerMemberValue in the same pool; an empty array gives an
     * empty array member, while a null array throws from Arrays.stream.
     */
    public static void annotationAddValue(Annotation annotation,ConstPool constPool,String name,Integer[] value){
        ArrayMemberValue arrayMemberValue = new ArrayMemberValue(constPool);
        arrayMemberValue.setValue(Arrays.stream(value).map(i -> {
            IntegerMemberValue integerMemberValue = new IntegerMemberValue(constPool);
            integerMemberValue.setValue(i);
            return integerMemberValue;
        }).toArray(IntegerMemberValue[]::new));
        annotation.addMemberValue(name,arrayMemberValue);
    }

    public static void annotationAddValue(Annotation annotation,AllUseCoreClassZX emptyClass,String name,String value){
        DynamicUtilsZX.annotationAddValue(annotation,emptyClass.getConstPool(),name,value);
    }

    public static void annotationAddValue(Annotation annotation,ConstPool constPool,String name,String value){
        StringMemberValue stringMemberValue = new StringMemberValue(constPool);
        stringMemberValue.setValue(value);
        annotation.addMemberValue(name,stringMemberValue);
    }
    public static void annotationAddValue(Annotation annotation,AllUseCoreClassZX emptyClass,String name,String[] value){
        DynamicUtilsZX.annotationAddValue(annotation,emptyClass.getConstPool(),name,value);
    }
    /**
     * Same shape as the Integer array variant, wrapping each string in a StringMemberValue.
     */
    public static void annotationAddValue(Annotation annotation,ConstPool constPool,String name,String[] value){
        ArrayMemberValue arrayMemberValue = new ArrayMemberValue(constPool);
        arrayMemberValue.setValue(Arrays.stream(value).map(s -> {
            StringMemberValue stringMemberValue1 = new StringMemberValue(constPool);
            stringMemberValue1.setValue(s);
            return stringMemberValue1;
        }).toArray(StringMemberValue[]::new));
        annotation.addMemberValue(name,arrayMemberValue);
    }

    public static void annotationAddValue(Annotation annotation,AllUseCoreClassZX emptyClass,String name,Enum<?> value){
        DynamicUtilsZX.annotationAddValue(annotation,emptyClass.getConstPool(),name,value);
    }
    public static void annotationAddValue(Annotation annotation,ConstPool constPool,String name,Enum<?> value){
        // An enum is recorded as its declaring enum type name plus name(), not its ordinal or
        // toString.
        EnumMemberValue enumMemberValue = new EnumMemberValue(constPool);
        // The type name comes from the constant's enum class.
        enumMemberValue.setType(value.getDeclaringClass().getTypeName());
        enumMemberValue.setValue(value.name());
        // 添加枚举注解
        annotation.addMemberValue(name, enumMemberValue);
    }
    public static void annotationAddValue(Annotation annotation,AllUseCoreClassZX emptyClass,String name,Enum<?>[] value){
        DynamicUtilsZX.annotationAddValue(annotation,emptyClass.getConstPool(),name,value);
    }
    public static void annotationAddValue(Annotation annotation,ConstPool constPool,String name,Enum<?>[] value){
        // The type name is taken from each constant separately rather than once for the whole
        // array.
        ArrayMemberValue arrayMemberValue = new ArrayMemberValue(constPool);
        EnumMemberValue[] enumMemberValues = Arrays.stream(value).map(e -> {
            EnumMemberValue enumMemberValue = new EnumMemberValue(constPool);
            enumMemberValue.setType(e.getDeclaringClass().getTypeName());
            enumMemberValue.setValue(e.name());
            return enumMemberValue;
        }).toArray(EnumMemberValue[]::new);
        arrayMemberValue.setValue(enumMemberValues);
        annotation.addMemberValue(name,arrayMemberValue);

    }


    /**
     * 判断一个类是否实现了某个接口
     */
    public static boolean hasAnInterface(Class<?> clazz,Class<?> aClass){
        // getInterfaces lists only interfaces the class declares directly, so ones reached through
        // superclasses or superinterfaces are not found; names are compared, not Class objects.
        Class<?>[] interfaces = clazz.getInterfaces();
        for (Class<?> anInterface : interfaces) {
            if (anInterface.getTypeName().equals(aClass.getTypeName())) {
                return true;
            }
        }
        return false;
    }

    private DynamicUtilsZX(){}


    /** 添加一个注解 */
    public static void fieldAddAnnotation(CtField ctField,Annotation annotation){
        // Built in the field's pool; fieldAddAnnotationsAttribute then copies it into that same
        // pool.
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(ctField.getFieldInfo().getConstPool(), AnnotationsAttribute.visibleTag);
        annotationsAttribute.addAnnotation(annotation);
        fieldAddAnnotationsAttribute(ctField, annotationsAttribute);
    }
    /** 添加多个注解 */
    public static void fieldAddAnnotation(CtField ctField,List<Annotation> annotation){
        // All annotations go into one attribute because attaching a second visible attribute would
        // replace the first.
        AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(ctField.getFieldInfo().getConstPool(), AnnotationsAttribute.visibleTag);
        annotation.forEach(annotationsAttribute::addAnnotation);
        fieldAddAnnotationsAttribute(ctField, annotationsAttribute);
    }
    public static void fieldAddAnnotationsAttribute(CtField ctField,AnnotationsAttribute annotationsAttribute){
        FieldInfo fieldInfo = ctField.getFieldInfo();
        // A null attribute, as fieldGetAnnotationsAttribute returns for a field without visible
        // annotations, makes this a no-op. copy(pool, null) re-creates the constant pool entries
        // in the target field's pool, which is what lets mergeObject move annotations between
        // classes; existing visible annotations on the field are replaced.
        if (MyObjectUtils.isNotEmpty(fieldInfo) && MyObjectUtils.isNotEmpty(annotationsAttribute)) {
            // 添加注解
            fieldInfo.addAttribute(annotationsAttribute.copy(fieldInfo.getConstPool(), null));
        }
    }

    /** 创建一个注解  */
    public static Annotation makeAnnotation(Class<?> annotation,AllUseCoreClassZX emptyClass) {
        // Creates an annotation with no members in the wrapper's pool; fill it with
        // annotationAddValue and attach it with fieldAddAnnotation.
        return new Annotation(annotation.getCanonicalName(), emptyClass.getConstPool());
    }



    /** 根据字段名获取一个字段 并且删除字段*/
    public static boolean removeField(AllUseCoreClassZX emptyClass, String name){
        try {
            // getField throws NotFoundException when no field of that name is found, which lands
            // in the catch below.
            CtField field = emptyClass.getObject().getField(name);
            if (field != null) {
                emptyClass.getObject().removeField(field);
            }
            // True means no lookup failed; an absent name, such as a class without
            // serialVersionUID in mergeObject, prints a stack trace and returns false.
            return true;

        } catch (NotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    /** 根据方法名称和参数删除方法 */
    public static boolean removeMethod(AllUseCoreClassZX emptyClass, String methodName, CtClass[] args){
        CtMethod method;
        try {
            // getDeclaredMethod matches only methods declared by this class with exactly these
            // parameter types; inherited methods are untouched.
            method = emptyClass.getObject().getDeclaredMethod(methodName,args);
            emptyClass.getObject().removeMethod(method);
            return true;
        } catch (NotFoundException e) {
            // Absence is reported as false instead of thrown, which lets makeToString call this
            // unconditionally.
            return false;
        }
    }

    /** 更新注解的值 */
    public static void annotationUpdateValue(CtField field,AnnotationsAttribute attribute,Class<?> annotationName,String name,String[] value) {
        // 获取注解
        Annotation annotation = attribute.getAnnotation(annotationName.getName());
        // The annotation must already be present in the attribute, and the member is cast to
        // ArrayMemberValue, so a member of another kind throws ClassCastException.
        ArrayMemberValue memberValue = (ArrayMemberValue)annotation.getMemberValue(name);
        // A missing member is created through annotationAddValue; an existing one keeps its object
        // and has all its elements replaced, not appended to.
        if(MyObjectUtils.isEmpty(memberValue)){
            // 添加注解的值
            annotationAddValue(annotation,field.getFieldInfo().getConstPool(), name, value);
        }else{
            List<StringMemberValue> newValue = new LinkedList<>();

            for (String s : value) {
                StringMemberValue item = new StringMemberValue(field.getFieldInfo().getConstPool());
                item.setValue(s);
                newValue.add(item);
            }

            // 替换原有的值
            memberValue.setValue(newValue.toArray(new StringMemberValue[0]));
            // 添加注解
            annotation.addMemberValue(name, memberValue);
        }
        // The edited annotation is written back by dropping the old entry of that type and adding
        // this one; re-adding the attribute then makes it the field's visible attribute.
        attribute.removeAnnotation(annotationName.getName());
        attribute.addAnnotation(annotation);
        field.getFieldInfo().addAttribute(attribute);
    }

    /** 更新注解的值 */
    public static void annotationUpdateValue(CtField field,AnnotationsAttribute attribute,Class<?> annotationName,String name,int value) {
        // 获取注解
        Annotation annotation = attribute.getAnnotation(annotationName.getName());
        // Same flow as the String array update, with the member cast to IntegerMemberValue.
        IntegerMemberValue memberValue = (IntegerMemberValue)annotation.getMemberValue(name);
        if(MyObjectUtils.isEmpty(memberValue)){
            // 添加注解的值
            annotationAddValue(annotation,field.getFieldInfo().getConstPool(), name, value);
        }else{
            // 替换原有的值
            memberValue.setValue(value);
            // 添加注解
            annotation.addMemberValue(name, memberValue);
        }
        // Written back the same way as the array version, since the attribute hands out copies.
        attribute.removeAnnotation(annotationName.getName());
        attribute.addAnnotation(annotation);
        field.getFieldInfo().addAttribute(attribute);
    }

    /** 获取注解的值 */
    public static MemberValue getAnnotationValue(AnnotationsAttribute attribute,Class<?> annotationName,String name){

        // 获取注解
        Annotation annotation = attribute.getAnnotation(annotationName.getName());
        // Returns null when the member was never set explicitly; the annotation itself must be
        // present in the attribute.
        return annotation.getMemberValue(name);
    }

    /** 获取注解属性 */
    public static AnnotationsAttribute fieldGetAnnotationsAttribute(CtField field){
        FieldInfo fieldInfo = field.getFieldInfo();
        // Only the runtime-visible annotations attribute is read; invisible ones are ignored, and
        // null comes back when the field has none.
        return (AnnotationsAttribute)fieldInfo.getAttribute(AnnotationsAttribute.visibleTag);
    }
    /** 获取注解属性 */
    public static AnnotationsAttribute methodGetAnnotationsAttribute(CtMethod method){
        MethodInfo methodInfo = method.getMethodInfo();
        // Same lookup for a method's visible annotations.
        return (AnnotationsAttribute)methodInfo.getAttribute(AnnotationsAttribute.visibleTag);
    }
    /** 获取注解属性 */
    public static AnnotationsAttribute classGetAnnotationsAttribute(AllUseCoreClassZX clazz){
        ClassFile classFile = clazz.getClassFile();
        // Class-level counterpart read from the class file; null when the class has no visible
        // annotations.
        AttributeInfo attribute = classFile.getAttribute(AnnotationsAttribute.visibleTag);
        return (AnnotationsAttribute)attribute;
    }

    /** 创建时占位符替换 */
    public static AllUseCoreClassZX placeholderReplacement(AllUseCoreClassZX clazz, Map<String, String> repalce, String plaBegin, String plaEnd) throws Exception {
        // Only fields declared by the class itself are processed; inherited fields keep their
        // names and annotations.
        CtClass object = clazz.getObject();
        CtField[] declaredFields = object.getDeclaredFields();

        // 循环字段设置注解即删除
        for (CtField declaredField : declaredFields) {

            // 字段名称
            DynamicUtilsZX.placeholderReplacement(declaredField,repalce, plaBegin, plaEnd);
            // 字段注解
            AnnotationsAttribute annotationsAttribute = DynamicUtilsZX.fieldGetAnnotationsAttribute(declaredField);

            // Fields without visible annotations are only renamed.
            if(MyObjectUtils.isEmpty(annotationsAttribute)){
                continue;
            }

            // 字段注解
            Annotation[] annotations = annotationsAttribute.getAnnotations();

            // Each annotation is rewritten and put back, replacing the entry of the same type in
            // the attribute.
            for (Annotation annotation : annotations) {
                // 循环注解中每个域
                DynamicUtilsZX.placeholderReplacement(clazz,annotation,repalce, plaBegin, plaEnd);

                annotationsAttribute.removeAnnotation(annotation.getTypeName());
                // 添加注解
                annotationsAttribute.addAnnotation(annotation);
            }
            // Reattaching stores the rewritten attribute on the field as its visible annotations.
            declaredField.getFieldInfo().addAttribute(annotationsAttribute);

        }


        // 获取对象注解
        AnnotationsAttribute attribute = DynamicUtilsZX.classGetAnnotationsAttribute(clazz);
        // Class annotations are handled after all fields; the attribute is the one held by the
        // class file, so the re-added annotations land there directly.
        if (MyObjectUtils.isNotEmpty(attribute)) {
            Annotation[] annotations = attribute.getAnnotations();
            for (Annotation annotation : annotations) {
                // 循环注解中每个域
                DynamicUtilsZX.placeholderReplacement(clazz,annotation,repalce, plaBegin, plaEnd);
                // getAnnotations hands out copies, so the rewritten annotation is stored back.
                attribute.removeAnnotation(annotation.getTypeName());
                attribute.addAnnotation(annotation);
            }

        }

        // Returns the same wrapper that was passed in, now modified in place.
        return clazz;
    }

    /**
     * 替换注解中的所有占位符
     */
    public static void placeholderReplacement(AllUseCoreClassZX emptyClass,Annotation annotation,Map<String,String> repalce,String plaBegin,String plaEnd){

        // Each member is visited by a ReplaceMemberValueVisitorZX built from the class, member
        // name, map and delimiters, and the visitor performs the substitution on that member
        // value.
        Set<String> memberNames = annotation.getMemberNames();
        for (String memberName : memberNames) {

            MemberValue memberValue = annotation.getMemberValue(memberName);
            // 添加一次值  此处会执行值替换
            memberValue.accept(new ReplaceMemberValueVisitorZX(emptyClass,memberName,repalce, plaBegin, plaEnd));
            // 这里重新设置一次值  确保值被替换后放回
            annotation.addMemberValue(memberName,memberValue);
        }
    }

    /**
     * 把字段名中的占位符替换
     */
    public static void placeholderReplacement(CtField declaredField,Map<String,String> repalce,String plaBegin,String plaEnd){
        // 获取字段名
        String name = declaredField.getName();
        // Uses the same repalceMap routine the visitor class exposes, so field names and
        // annotation values follow one substitution rule.
        name = ReplaceMemberValueVisitorZX.repalceMap(repalce,plaBegin,plaEnd,name);
        // setName is called for every field, whether or not any placeholder matched.
        declaredField.setName(name);

    }


    /**
     * Interfaces are rejected with a RuntimeException before the hierarchy walk.
     */
    public static List<CtField> getCtFieldsAndSup(AllUseCoreClassZX coreClass){
        CtClass object = coreClass.getObject();

        if (object.isInterface()) {
            throw new RuntimeException("描述对象不能是接口");
        }
        return getCtFieldsAndSup(object);
    }
    private static List<CtField> getCtFieldsAndSup(CtClass object){
        // Order is the class's own fields first, then each ancestor's in turn; for B extends A
        // that is B's fields, then A's.
        CtField[] declaredFields = object.getDeclaredFields();
        List<CtField> ctFields = new ArrayList<>(Arrays.asList(declaredFields));
        // If a superclass is missing from the pool, NotFoundException ends the walk and the fields
        // gathered so far are returned.
        try{
            CtClass superclass = object.getSuperclass();

            // java.lang.Object has no superclass, so the walk ends there.
            if (superclass == null) {
                return ctFields;
            }

            ctFields.addAll(getCtFieldsAndSup(superclass));
        }catch (NotFoundException ignored){

        }
        return ctFields;
    }

    /**
     * Copies every field of every source, in list order, into emptyClass; copies are always just
     * private, so static or final modifiers are not carried over.
     */
    private static void mergeObject(AllUseCoreClassZX emptyClass,List<AllUseCoreClassZX> source) throws Exception {

        // Each source loses its serialVersionUID first, so several sources declaring it do not
        // produce duplicate fields; the source wrappers are changed by this.
        for (AllUseCoreClassZX source1 : source) {
            // 先去掉serialVersionUID
            DynamicUtilsZX.removeField(source1, "serialVersionUID");
            // Inherited fields are included, so a name occurring twice across the sources makes
            // makeFieldAndGetAndSet throw DuplicateMemberException.
            List<CtField> ctFieldsAndSup = DynamicUtilsZX.getCtFieldsAndSup(source1);

            // 合成其他字段  到方法字段中
            for (CtField ctField : ctFieldsAndSup) {
                // 添加类型相同的字段
                CtField ctField1 = DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, ctField.getName(), ctField.getType().getName());
                // 方法字段注解
                AnnotationsAttribute annotationsAttribute = DynamicUtilsZX.fieldGetAnnotationsAttribute(ctField);
                // 为新建的字段添加注解
                DynamicUtilsZX.fieldAddAnnotationsAttribute(ctField1, annotationsAttribute);

            }
        }
    }


    /**
     * Builds a new class; target and sources are only read, apart from losing serialVersionUID.
     */
    public static AllUseCoreClassZX mergeObject(AllUseCoreClassZX target, Map<String, List<AllUseCoreClassZX>> source) throws Exception {

        // getEmptyClass supplies the fresh class that receives all copied fields.
        AllUseCoreClassZX emptyClass = AllUseCoreClassZX.getEmptyClass();

        // 获取类的注解信息
        AnnotationsAttribute classAnnotationsAttribute = DynamicUtilsZX.classGetAnnotationsAttribute(target);
        if (MyObjectUtils.isNotEmpty(classAnnotationsAttribute)) {
            // Class annotations are copied into the new class's constant pool so they stay valid
            // outside the target's class file.
            emptyClass.getClassFile().addAttribute(classAnnotationsAttribute.copy(emptyClass.getConstPool(), null));
        }

        //  为class添加初始字段
        DynamicUtilsZX.removeField(target, "serialVersionUID");
        // Target fields follow getCtFieldsAndSup order, so its own fields come before inherited
        // ones in the result.
        List<CtField> ctFieldsAndSup = DynamicUtilsZX.getCtFieldsAndSup(target);
        for (CtField declaredField : ctFieldsAndSup) {
            String name = declaredField.getName();
            // A field name mapped to a non-empty list is expanded: the field is dropped and the
            // fields of the listed classes take its place. Example: target fields id and detail
            // with detail mapped to a class holding x and y gives id, x, y.
            List<AllUseCoreClassZX> classes = source.get(name);
            if (CollectionUtils.isNotEmpty(classes)) {

                DynamicUtilsZX.mergeObject(emptyClass,classes);

            } else {
                // 添加类型相同的字段
                CtField ctField = DynamicUtilsZX.makeFieldAndGetAndSet(emptyClass, name, declaredField.getType().getName());

                // 方法字段注解
                AnnotationsAttribute annotationsAttribute = DynamicUtilsZX.fieldGetAnnotationsAttribute(declaredField);
                // 为新建的字段添加注解
                DynamicUtilsZX.fieldAddAnnotationsAttribute(ctField, annotationsAttribute);

            }
        }

        // Classes under this fixed key are appended after all target fields rather than replacing
        // any one field.
        List<AllUseCoreClassZX> classes = source.get("merge_jane_doe_*2");
        if (CollectionUtils.isNotEmpty(classes)) {
            DynamicUtilsZX.mergeObject(emptyClass,classes);
        }

        return emptyClass;
    }

    /**
     * Two-class shortcut: the source is filed under the fixed key, so the result holds the
     * target's fields followed by the source's; a name present in both fails with
     * DuplicateMemberException.
     */
    public static AllUseCoreClassZX mergeObject(AllUseCoreClassZX target, AllUseCoreClassZX source) throws Exception {
        Map<String,List<AllUseCoreClassZX>> map = new HashMap<>();
        List<AllUseCoreClassZX> list = new LinkedList<>();

        list.add(source);
        map.put("merge_jane_doe_*2",list);

        return DynamicUtilsZX.mergeObject(target,map);
    }

}
