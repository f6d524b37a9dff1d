/*
 * Builds classes at runtime with Javassist. A factory makes a fresh ClassPool and a CtClass,
 * either new or copied from an existing class, and makes it implement Serializable and EmptyClass.
 * Callers then use the Lombok accessors to add members. getCClass generates toString, loads the
 * class and detaches it from its pool, so it must be the last call on a holder.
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

@Data
public class AllUseCoreClassZX {
    private CtClass object;
    private ClassFile classFile;
    private ConstPool constPool;
    private ClassPool pool;

    /**
     * get Constructor to build new Object
     *
     * @throws CannotCompileException
     * @throws IOException
     */
    public Class<EmptyClass> getCClass(String writeDir) throws CannotCompileException, IOException, NotFoundException {

        // Field names are collected in declared order and passed to makeToString before loading,
        // because toClass freezes the class against later changes.
        CtField[] declaredFields = getObject().getDeclaredFields();
        //不知道javassist是怎么跟java的反射集合一样保留上次字段的顺序的
        List<String> collect = Arrays.stream(declaredFields).map(i -> i.getName()).collect(Collectors.toList());

        DynamicUtilsZX.makeToString(this,collect);
        // Each call defines the class in a new loader whose parent is the system class loader, so
        // the same class name can be defined again on a later call.
        Class<?> aClass = getObject().toClass(new ClassLoader() {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return super.loadClass(name);
            }
        }, null);

        //写到外部指定位置
        if (StringUtils.isNotEmpty(writeDir)) {
            getObject().writeFile(writeDir);
        }
        // Detaching removes the CtClass from its pool, so the holder cannot build the class again.
        delObject();
        return (Class<EmptyClass>) aClass;
    }

    public void delObject() {
        if (getObject().isFrozen()) {
            getObject().defrost();
        }
        getObject().detach();
    }

    /**
     * get Constructor to build new Object
     *
     * @throws CannotCompileException
     * @throws IOException
     */
    public Class<EmptyClass> getCClass() throws CannotCompileException, IOException, NotFoundException {
        return getCClass(null);
    }

    /**
     * get an empty class
     */
    public static AllUseCoreClassZX getEmptyClass() throws Exception {
        // Making a new pool for each call keeps the fixed class name from clashing with an earlier
        // CtClass of that name.
        ClassPool pool = new ClassPool(true);
        final CtClass object = pool.makeClass("ZhiXinEmptyClass");

        return getEmptyClassCom(pool, object);
    }

    private static AllUseCoreClassZX getEmptyClassCom(ClassPool pool, CtClass object) throws NotFoundException, CannotCompileException {
        AllUseCoreClassZX result = new AllUseCoreClassZX();

        //set interface
        CtClass[] interfaces = object.getInterfaces();

        String serializableName = Serializable.class.getName();
        String emptyClassName = EmptyClass.class.getName();

        // An interface is added only when it is absent, so a copied class that already implements
        // it gets no duplicate.
        boolean b = Arrays.stream(interfaces).anyMatch(i -> i.getName().equals(serializableName));
        pool.appendClassPath(serializableName);
        pool.appendClassPath(emptyClassName);
        if (!b) {
            //set Serializable
            object.addInterface(pool.get(serializableName));
        }
        b = Arrays.stream(interfaces).anyMatch(i -> i.getName().equals(emptyClassName));
        if (!b) {
            //set EmptyClass
            object.addInterface(pool.get(emptyClassName));
        }


        //set Serializable SerialUID
        SerialVersionUID.setSerialVersionUID(object);

        final ClassFile classFile = object.getClassFile();
        final ConstPool constpool = classFile.getConstPool();

        result.setObject(object);
        result.setClassFile(classFile);
        result.setConstPool(constpool);
        result.setPool(pool);
        return result;
    }

    /**
     * get an empty class from existing class
     */
    public static AllUseCoreClassZX getEmptyClass(final Class<?> clazz) throws Exception {
        ClassPool pool = new ClassPool(true);
        // Putting clazz's own loader first in the search lets the pool find classes that the
        // system class path does not see.
        pool.insertClassPath(new ClassClassPath(clazz));
        final CtClass object = pool.makeClass(pool.get(clazz.getName()).getClassFile());
        return getEmptyClassCom(pool, object);
    }

    private AllUseCoreClassZX() {
    }
}
