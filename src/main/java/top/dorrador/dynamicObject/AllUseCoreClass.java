/*
 * Builds classes at run time with Javassist and loads them. The static getEmptyClass factories
 * take either a fresh class or a copy of an existing class's bytecode. getEmptyClassCom adds the
 * Serializable and EmptyClass interfaces and a serialVersionUID, then records the CtClass, its
 * ClassFile, ConstPool and ClassPool in a new wrapper. Callers can edit object through those
 * fields and then call getCClass, which generates toString over the declared fields, loads the
 * class, may write the .class file, and detaches object from its pool.
 */
package top.dorrador.dynamicObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.NotFoundException;
import javassist.SerialVersionUID;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 包装一些基础类型
 */
@Data
public class AllUseCoreClass {

    /**
     * 获得到的*.class文件
     */
    private CtClass object;

    /**
     * 字节码文件信息
     */
    private ClassFile classFile;

    /**
     * 字节码文件中的常量池信息
     */
    private ConstPool constPool;

    /**
     * 类池
     */
    private ClassPool pool;

    /**
     * 获取类的实现，并把文件存放到指定的目录下
     *
     * @param writeDir 写入类文件路径
     * @return 编译后的类
     * @throws CannotCompileException
     * @throws IOException
     * @throws NotFoundException
     */
    public Class<EmptyClass> getCClass(String writeDir) throws CannotCompileException, IOException, NotFoundException {
        CtField[] declaredFields = getObject().getDeclaredFields();
        List<String> collect = Arrays.stream(declaredFields).map(CtField::getName).collect(Collectors.toList());
        DynamicUtils.makeToString(this, collect);
        // Each call defines the class in a new anonymous loader whose parent is the system class
        // loader, so classes with the same name from separate wrappers do not collide.
        Class<?> aClass = getObject().toClass(new ClassLoader() {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return super.loadClass(name);
            }
        }, null);
        // A null or empty writeDir skips writing; the no-argument getCClass relies on this.
        if (StringUtils.isNotEmpty(writeDir)) {
            getObject().writeFile(writeDir);
        }
        delObject();
        return (Class<EmptyClass>) aClass;
    }

    /**
     * 销毁object 属性
     */
    public void delObject() {
        // Defrosting before detaching lets the CtClass be modified again once it is out of the
        // pool.
        if (getObject().isFrozen()) {
            getObject().defrost();
        }
        getObject().detach();
    }

    /**
     * 获取类的实现
     *
     * @return 编译后的类
     * @throws CannotCompileException
     * @throws IOException
     * @throws NotFoundException
     */
    public Class<EmptyClass> getCClass() throws CannotCompileException, IOException, NotFoundException {
        return getCClass(null);
    }

    public static AllUseCoreClass getEmptyClass() throws Exception {
        // Each call uses its own pool, so makeClass with this fixed name never meets an earlier
        // entry.
        ClassPool pool = new ClassPool(true);
        CtClass object = pool.makeClass("ZhiXinEmptyClass");
        return getEmptyClassCom(pool, object);
    }

    private static AllUseCoreClass getEmptyClassCom(ClassPool pool, CtClass object) throws NotFoundException, CannotCompileException {
        AllUseCoreClass result = new AllUseCoreClass();
        CtClass[] interfaces = object.getInterfaces();
        String serializableName = Serializable.class.getName();
        String emptyClassName = EmptyClass.class.getName();
        // Both checks use the interface array read before any changes; for example, a copied class
        // that already implements Serializable gets only EmptyClass added.
        boolean b = Arrays.stream(interfaces).anyMatch(i -> i.getName().equals(serializableName));
        pool.appendClassPath(serializableName);
        pool.appendClassPath(emptyClassName);
        if (!b) {
            object.addInterface(pool.get(serializableName));
        }
        b = Arrays.stream(interfaces).anyMatch(i -> i.getName().equals(emptyClassName));
        if (!b) {
            object.addInterface(pool.get(emptyClassName));
        }
        // 生成默认的一些信息
        SerialVersionUID.setSerialVersionUID(object);
        // 获取基础信息
        ClassFile classFile = object.getClassFile();
        ConstPool constpool = classFile.getConstPool();
        result.setObject(object);
        result.setClassFile(classFile);
        result.setConstPool(constpool);
        result.setPool(pool);
        return result;
    }

    public static AllUseCoreClass getEmptyClass(Class<?> clazz) throws Exception {
        ClassPool pool = new ClassPool(true);
        // The class path lets the pool read clazz's bytecode through clazz's own loader; makeClass
        // then builds an editable CtClass from that class file.
        pool.insertClassPath(new ClassClassPath(clazz));
        CtClass object = pool.makeClass(pool.get(clazz.getName()).getClassFile());
        return getEmptyClassCom(pool, object);
    }

    /**
     * Instances come only from the getEmptyClass factories.
     */
    private AllUseCoreClass() {}
}
