package top.dorrador.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class MyStringUtils {

    /**
     * 首字母大写
     *
     * @param name 名称
     * @return 首字母大写后的名称
     */
    public static String captureName(String name) {
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * 替换全部, 查找值与替换值都按字面处理 (不当作正则表达式)
     *
     * @param str         原字符串
     * @param regex       要被替换的内容
     * @param replacement 替换后的内容
     * @return 替换后的字符串
     */
    public static String replaceAllEscape(String str, String regex, String replacement) {
        return str.replaceAll(Pattern.quote(regex), Matcher.quoteReplacement(replacement));
    }

    private MyStringUtils() {}
}
