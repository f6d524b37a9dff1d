/*
 * Rewrites placeholder text inside Javassist annotation member values in place, using a map of
 * placeholder names to replacement text. String values are rewritten directly, array values are
 * walked by sending each element back through this same visitor, and nested annotations are handed
 * to DynamicUtilsZX.placeholderReplacement with the same map and markers. Other value kinds are
 * left untouched.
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
import top.dorrador.dynamicObject.AllUseCoreClassZX;
import top.dorrador.dynamicObject.DynamicUtilsZX;

/**
 *  因Javassist Annotation中的值该接口操作只能为字符串可调该类替换
 */
@Data
public class ReplaceMemberValueVisitorZX implements MemberValueVisitor {
	private String name;
	private String plaEnd;
	/**
	 * Begin and end markers wrap each map key to form the text searched for; with "${" and "}",
	 * key "user" matches "${user}".
	 */
	private String plaBegin;
	/**
	 * Keys are bare placeholder names without the markers; values are the text substituted for
	 * them.
	 */
	private Map<String,String> repalce;
	private AllUseCoreClassZX emptyClass;
	/**
	 * Default handler that prints the stack trace; only the six-argument constructor replaces it.
	 */
	private Consumer<Exception> callBack=e->e.printStackTrace();
	

	
	/**
	 * 
	 * @param emptyClass Javassist类池
	 * @param name 固定 随便
	 * @param repalce 替换的map内容指定格式为 key:要被替换的东西 value:被替换的到最后显示的文字
	 * @param plaBegin 在输入占位变量时标记时的开头
	 * @param plaEnd 在输入占位变量时标记时的结尾
	 */
	public ReplaceMemberValueVisitorZX(AllUseCoreClassZX emptyClass,String name,Map<String,String> repalce,String plaBegin,String plaEnd) {		
		// This constructor leaves callBack at its printing default.
		this.emptyClass=emptyClass;
		this.repalce=repalce;
		this.plaBegin=plaBegin;
		this.plaEnd=plaEnd;
		this.name=name;
	}
	/**
	 * 
	 * @param emptyClass Javassist类池
	 * @param name 固定 随便
	 * @param repalce 替换的map内容指定格式为 key:要被替换的东西 value:被替换的到最后显示的文字
	 * @param plaBegin 在输入占位变量时标记时的开头
	 * @param plaEnd 在输入占位变量时标记时的结尾
	 * @param callBack 抛出异常时调用的函数
	 */
	public ReplaceMemberValueVisitorZX(AllUseCoreClassZX emptyClass,String name,Map<String,String> repalce,String plaBegin,String plaEnd,Consumer<Exception> callBack) {
		this.plaEnd=plaEnd;
		this.plaBegin=plaBegin;
		this.repalce=repalce;
		this.emptyClass=emptyClass;
		this.callBack=callBack;
		this.name=name;			
	}



	public void visitAnnotationMemberValue(AnnotationMemberValue node) {
		Annotation value = node.getValue();
		// Delegates with the same class pool, map and markers so nested annotations get the same
		// substitution.
		DynamicUtilsZX.placeholderReplacement(emptyClass, value, repalce, plaBegin, plaEnd);
	
	}

	public void visitArrayMemberValue(ArrayMemberValue node) {
		MemberValue [] value = node.getValue();
		// accept dispatches each element to its matching visit method, so arrays of strings,
		// annotations or arrays are handled recursively.
		for(MemberValue memberValue:value) {
			memberValue.accept(this);
		}
	}

	/**
	 * Primitive, enum and class values carry no free text, so these visits leave them unchanged.
	 */
	public void visitBooleanMemberValue(BooleanMemberValue node) {
	
	}

	public void visitByteMemberValue(ByteMemberValue node) {
		
	}

	public void visitCharMemberValue(CharMemberValue node) {
		
	}

	public void visitDoubleMemberValue(DoubleMemberValue node) {
		
	}

	public void visitEnumMemberValue(EnumMemberValue node) {
		
	}

	public void visitFloatMemberValue(FloatMemberValue node) {
		
	}

	public void visitIntegerMemberValue(IntegerMemberValue node) {
		
	}

	public void visitLongMemberValue(LongMemberValue node) {
		
	}

	public void visitShortMemberValue(ShortMemberValue node) {
		
	}

	public void visitStringMemberValue(StringMemberValue node) {
		String value = node.getValue();
		value=repalceMap(repalce, plaBegin, plaEnd, value);
		// Writing the result back changes the annotation's own string value.
		node.setValue(value);
	}

	public void visitClassMemberValue(ClassMemberValue node) {
	}
	
	
	
	/**
	 * Applies entries one after another in map iteration order, so a replacement that itself
	 * contains a marked key can be rewritten by a later entry. With map {name: "Bob"}, "${" and
	 * "}", the input "Hi ${name}" becomes "Hi Bob". An empty map returns the input unchanged.
	 */
	public static String repalceMap(Map<String,String> repalce,String plaBegin, String plaEnd,String replaceValue) {
		for(String key:repalce.keySet()) {
			String value = repalce.get(key);
			replaceValue=MyStringUtils.replaceAllEscape(replaceValue, plaBegin+key+plaEnd, value);	
		}
		return replaceValue;
	}
}
