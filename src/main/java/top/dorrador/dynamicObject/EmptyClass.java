package top.dorrador.dynamicObject;

/**
 * 标记接口: AllUseCoreClass 生成的每个动态类都实现它
 */
public interface EmptyClass {
}
