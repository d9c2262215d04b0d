/*
 * Stand-in for the host kernel's SpringBeanProxyFactoryBean
 * (io.meeds.spring.kernel.model), so the add-on compiles and runs here: it
 * exposes a bean of another context in the host's bean factory.
 */
package io.meeds.spring.kernel.model;

import java.util.function.Supplier;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;

/**
 * A class-based proxy of the exposed type whose target is fetched from the supplier on
 * first use, so the bean is matched by type without being created.
 */
public class SpringBeanProxyFactoryBean implements FactoryBean<Object> {

  /**
   * Exposes a bean of another context as a class-based proxy of exposedType. Both setters must run
   * before getObject, and the supplier is only called on the first call through the proxy.
   */
  private Class<?> exposedType;

  private Supplier<Object> targetSupplier;

  public void setExposedType(Class<?> exposedType) {
    this.exposedType = exposedType;
  }

  public void setTargetSupplier(Supplier<Object> targetSupplier) {
    this.targetSupplier = targetSupplier;
  }

  @Override
  public Object getObject() {
    ProxyFactory factory = new ProxyFactory();
    factory.setProxyTargetClass(true);
    factory.setTargetSource(new LazyTarget(exposedType, targetSupplier));
    return factory.getProxy(exposedType.getClassLoader());
  }

  @Override
  public Class<?> getObjectType() {
    return exposedType;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  /** Fetches the target once, on the first call through the proxy. */
  private static final class LazyTarget implements TargetSource {

    private final Class<?> type;

    private final Supplier<Object> supplier;

    private volatile Object target;

    LazyTarget(Class<?> type, Supplier<Object> supplier) {
      this.type = type;
      this.supplier = supplier;
    }

    @Override
    public Class<?> getTargetClass() {
      return type;
    }

    @Override
    public Object getTarget() {
      if (target == null) {
        target = supplier.get();
      }
      return target;
    }
  }
}
