/*
 * Rewrites placeholder text inside the member values of a javassist annotation. String members
 * have each token of the form plaBegin + key + plaEnd replaced with the matching value from the
 * map. Arrays are walked by passing each element back to this same visitor, and nested annotations
 * go to DynamicUtils.placeholderReplacement with the same class, map and delimiters. Other member
 * kinds are left unchanged, and one map and delimiter pair applies at every depth.
 */
package top.dorrador.dynamicObject.MyMemberValueVisitor;

import java.util.Map;
import java.util.function.Consumer;

import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.AnnotationMemberValue;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ByteMemberValue;
import javassist.bytecode.annotation.CharMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.DoubleMemberValue;
import javassist.bytecode.annotation.EnumMemberValue;
import javassist.bytecode.annotation.FloatMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.LongMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.MemberValueVisitor;
import javassist.bytecode.annotation.ShortMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import lombok.Data;

import top.dorrador.common.utils.MyStringUtils;
import top.dorrador.dynamicObject.AllUseCoreClass;
import top.dorrador.dynamicObject.DynamicUtils;

/**
 * 替换Annotation属性值的元素属性值注解访问者 (这里只会处理注解成员值属性值为String类型的元素)
 */
@Data
public class ReplaceMemberValueVisitor implements MemberValueVisitor {

    /** 这里名字只是为了方便自己看的 */
    private String name;

    /** 占位符 后面的符号 */
    private String plaEnd;
    /** 占位符 前面的符合 */
    private String plaBegin;

    /** 需要替换的map */
    private Map<String, String> repalce;

    /** 要操作的核心类 */
    private AllUseCoreClass emptyClass;

    /** 发生异常时候的回调 */
    private Consumer<Exception> callBack = Exception::printStackTrace;


    /**
     * Leaves callBack at its default, which prints the stack trace of a reported exception.
     */
    public ReplaceMemberValueVisitor(AllUseCoreClass emptyClass, String name, Map<String, String> repalce, String plaBegin, String plaEnd) {
        this.emptyClass = emptyClass;
        this.repalce = repalce;
        this.plaBegin = plaBegin;
        this.plaEnd = plaEnd;
        this.name = name;
    }

    /**
     * Same as the other constructor, but the caller supplies the exception callback in place of
     * the printStackTrace default.
     */
    public ReplaceMemberValueVisitor(AllUseCoreClass emptyClass, String name, Map<String, String> repalce, String plaBegin, String plaEnd, Consumer<Exception> callBack) {
        this.plaEnd = plaEnd;
        this.plaBegin = plaBegin;
        this.repalce = repalce;
        this.emptyClass = emptyClass;
        this.callBack = callBack;
        this.name = name;
    }


    @Override
    public void visitAnnotationMemberValue(AnnotationMemberValue node) {
        // 获取该成员的值对应的注解, 继续进行处理
        Annotation value = node.getValue();
        // Hands the nested annotation on with this visitor's own map and delimiters, so deeper
        // string members follow the same replacement rules.
        DynamicUtils.placeholderReplacement(this.emptyClass, value, this.repalce, this.plaBegin, this.plaEnd);
    }

    @Override
    public void visitArrayMemberValue(ArrayMemberValue node) {
        // 获取该成员的值对应的成员值数组, 继续进行处理
        MemberValue[] value = node.getValue();
        // Calls accept(this) on each element so it reaches the matching visit method, whether the
        // element is a string, an annotation or another array; an empty array changes nothing.
        for (MemberValue memberValue : value) {
            memberValue.accept(this);
        }
    }

    /**
     * Boolean, numeric, char and enum members hold no string value here, so this visitor leaves
     * them as they are.
     */
    @Override
    public void visitBooleanMemberValue(BooleanMemberValue node) {

    }

    @Override
    public void visitByteMemberValue(ByteMemberValue node) {

    }

    @Override
    public void visitCharMemberValue(CharMemberValue node) {

    }

    @Override
    public void visitDoubleMemberValue(DoubleMemberValue node) {

    }

    @Override
    public void visitEnumMemberValue(EnumMemberValue node) {

    }

    @Override
    public void visitFloatMemberValue(FloatMemberValue node) {

    }

    @Override
    public void visitIntegerMemberValue(IntegerMemberValue node) {

    }

    @Override
    public void visitLongMemberValue(LongMemberValue node) {

    }

    @Override
    public void visitShortMemberValue(ShortMemberValue node) {

    }


    @Override
    public void visitStringMemberValue(StringMemberValue node) {
        // 获取值进行占位符替换
        String value = node.getValue();
        value = ReplaceMemberValueVisitor.repalceMap(this.repalce, this.plaBegin, this.plaEnd, value);
        // Writes the result back onto the node, which changes the annotation in place.
        node.setValue(value);
    }

    /**
     * Class members are left unchanged as well.
     */
    @Override
    public void visitClassMemberValue(ClassMemberValue node) {

    }


    /**
     * 替换属性值
     */
    public static String repalceMap(Map<String, String> repalce, String plaBegin, String plaEnd, String replaceValue) {
        // 循环替换
        for (String key : repalce.keySet()) {
            // Keys are applied one at a time in the map's iteration order, and an empty map
            // returns the input unchanged.
            String value = repalce.get(key);
            // With plaBegin "${", plaEnd "}" and key "port", the token searched for is "${port}";
            // MyStringUtils.replaceAllEscape swaps it for the mapped value, and the result feeds
            // the next key's pass.
            replaceValue = MyStringUtils.replaceAllEscape(replaceValue, plaBegin + key + plaEnd, value);
        }
        return replaceValue;
    }

}
