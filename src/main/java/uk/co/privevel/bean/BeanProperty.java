package uk.co.privevel.bean;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A readable JavaBean property of a class, looked up once by name and then read from any
 * instance of that class.
 */
public class BeanProperty<T>
{
	private final Method readMethod;

	private BeanProperty(Method readMethod)
	{
		this.readMethod = readMethod;
	}

	/**
	 * @throws IllegalAccessError when the class has no readable property of that name
	 */
	public static <T> BeanProperty<T> newInstance(Class<T> beanClass, String property)
	{
		try
		{
			// Only a property with a getter qualifies. A write-only property of that name is
			// passed over and ends in the error below.
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass).getPropertyDescriptors())
			{
				if (descriptor.getName().equals(property) && descriptor.getReadMethod() != null)
				{
					return new BeanProperty<T>(descriptor.getReadMethod());
				}
			}
		}
		catch (IntrospectionException e)
		{
			throw new IllegalAccessError(e.getMessage());
		}
		throw new IllegalAccessError("No readable property " + property + " in " + beanClass.getName());
	}

	/**
	 * The getter is called with no arguments. An exception the getter throws comes back wrapped in
	 * a RuntimeException.
	 */
	public Object read(T bean)
	{
		try
		{
			return readMethod.invoke(bean);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalAccessError(e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			// The getter's own exception is unwrapped from the reflection wrapper and kept as the
			// cause.
			throw new RuntimeException(e.getCause());
		}
	}

	public Class<?> getPropertyType()
	{
		return readMethod.getReturnType();
	}
}
