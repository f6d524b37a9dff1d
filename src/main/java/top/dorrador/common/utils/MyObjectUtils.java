package top.dorrador.common.utils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 对象工具类
 */
public class MyObjectUtils {

    /**
     * 判断对象是否为空 (null, 空字符串, 空数组, 空集合, 空Map)
     *
     * @param object 对象
     * @return 是否为空
     */
    public static boolean isEmpty(Object object) {
        return ObjectUtils.isEmpty(object);
    }

    /**
     * 判断对象是否不为空
     *
     * @param object 对象
     * @return 是否不为空
     */
    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    private MyObjectUtils() {}
}
