/*
 * Registers existing objects as beans in a Spring DefaultListableBeanFactory, named the way
 * Spring's annotation naming strategy would name their class. own binds the instance directly,
 * while export adds a lazy proxy factory bean only when the factory defines neither that name nor
 * the class's full name, and returns whether it did.
 */
package org.welvelix.bluemind.test;

import io.meeds.spring.kernel.model.SpringBeanProxyFactoryBean;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public final class BridgeExport {

	private BridgeExport() {
	}

	/** Naming strategy. */
	public static String beanNameOf(Class<?> beanClass, DefaultListableBeanFactory registry) {
		// The throwaway definition lets the generator use an annotation-given name or else the
		// decapitalised short class name.
		return AnnotationBeanNameGenerator.INSTANCE
				.generateBeanName(new AnnotatedGenericBeanDefinition(beanClass), registry);
	}

	/** Registers the given instance as a bean of the receiver. */
	public static <T> void own(DefaultListableBeanFactory receiver, Class<T> beanClass, T instance) {
		receiver.registerBeanDefinition(beanNameOf(beanClass, receiver),
				new RootBeanDefinition(beanClass, () -> instance));
	}

	/** Registers a lazy proxy to the instance unless the receiver already defines the bean. */
	public static <T> boolean export(DefaultListableBeanFactory receiver, Class<T> beanClass, T instance) {

		String beanName = beanNameOf(beanClass, receiver);

		// The full class name is also checked because a bean registered under it would not match
		// the generated name.
		if (!receiver.containsBeanDefinition(beanName) && !receiver.containsBeanDefinition(beanClass.getName())) {

			RootBeanDefinition definition = new RootBeanDefinition(SpringBeanProxyFactoryBean.class);
			definition.getPropertyValues().add("exposedType", beanClass);
			definition.getPropertyValues().add("targetSupplier", (Supplier<Object>) () -> instance);

			definition.setSynthetic(true);
			// Lazy init defers creating the proxy until the bean is first requested.
			definition.setLazyInit(true);
			definition.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);

			receiver.registerBeanDefinition(beanName, definition);

			return true;

		}

		return false;
	}

}
