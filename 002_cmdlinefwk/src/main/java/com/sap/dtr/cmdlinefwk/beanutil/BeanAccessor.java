/*
 * Wraps a JavaBean, either passed in or created through its no-arg constructor, and reads or
 * writes its properties by name through reflection. Each constructor introspects the bean's
 * runtime class once and caches a descriptor, getter and setter per property name; getProperty and
 * setProperty only look them up. String values given to setProperty are first converted to the
 * property type by a PropertyEditor from PropertyEditorManager, which the static block extends
 * with editors for String[] and Map. Reflection failures become BeanException, while number format
 * errors and CommandLineExceptions thrown by setters reach the caller as CommandLineException.
 */
package com.sap.dtr.cmdlinefwk.beanutil;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.beanutil.propeditor.MapPropertyEditor;
import com.sap.dtr.cmdlinefwk.beanutil.propeditor.StringArrayPropertyEditor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BeanAccessor
{
	
	/**
	 * Runs once when the class loads; the registration is global to PropertyEditorManager, so the
	 * editors are also found by other code in the same JVM.
	 */
	static 
	{
		/** 
		 * register PropertyEditors for String[] and Map properties
		 */
		PropertyEditorManager.registerEditor(String[].class, StringArrayPropertyEditor.class);
		PropertyEditorManager.registerEditor(Map.class, MapPropertyEditor.class);
	}
	
  private Object wrappedBean;
  /**
   * Property name to setter; read-only properties have no entry, so setProperty throws
   * BeanException for them.
   */
  private Map writeMethods;
  private Map readMethods;
  /**
   * Property name to descriptor; setProperty uses it to learn the target type when converting
   * text.
   */
  private Map propertyDescriptors;

  public BeanAccessor(Object wrappedBean)
  {
    writeMethods = new HashMap();
    readMethods = new HashMap();
    propertyDescriptors = new HashMap();
    this.wrappedBean = wrappedBean;
    introspectBean();
  }
  
  public BeanAccessor(Class beanClass)
  {
    writeMethods = new HashMap();
    readMethods = new HashMap();
    propertyDescriptors = new HashMap();
    // The bean is created before introspection because introspectBean inspects the instance's
    // runtime class, not the class passed in.
    this.wrappedBean = createInstance(beanClass);
    introspectBean();
  }

  private Object createInstance(Class beanClass)
  {
    try
    {
      Object clazz = beanClass.newInstance();
      return clazz;
    }
    catch (InstantiationException ex)
    {
      throw new BeanException("Interface of class '" + beanClass.getName() + "' not instantiatable. Check that it is not an interface or abstract class." +
          " Check the visibility of the class also", ex);
    }
    catch (IllegalAccessException ex)
    {
      throw new BeanException("Class '" + beanClass.getName() + "' does not have a public non-arg constructor", ex);
    }
  }

  private void introspectBean()
  {
    try
    {
      // The Introspector also reports inherited properties, such as "class" from Object.getClass,
      // which gets a read method but no write method.
      BeanInfo info = Introspector.getBeanInfo(wrappedBean.getClass());
      PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
      for (int i = 0; i < descriptors.length; i++)
      {
        PropertyDescriptor desc = descriptors[i];
        String propertyName = desc.getName();
        propertyDescriptors.put(propertyName, desc);

        Method readMethod = desc.getReadMethod();
        if (readMethod != null)
        {
          this.readMethods.put(propertyName, readMethod);
        }

        Method writeMethod = desc.getWriteMethod();
        if (writeMethod != null)
        {
          this.writeMethods.put(propertyName, writeMethod);
        }
      }
    }
    catch (IntrospectionException e)
    {
      throw new BeanException(e);
    }
  }

  public Object getProperty(String propertyName)
  {
    try
    {
      Method readMethod = (Method) this.readMethods.get(propertyName);
      if (readMethod == null)
      {
        throw new BeanException("Class " + wrappedBean.getClass().getName() + " does not have read method for the property \"" + propertyName + "\"");
      }
      // A null argument array invokes the getter with no arguments; an exception thrown by the
      // getter arrives as InvocationTargetException and is wrapped below.
      return readMethod.invoke(this.wrappedBean, (Object[]) null);
    }
    catch (IllegalArgumentException e)
    {
      throw new BeanException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new BeanException(e);
    }
    catch (InvocationTargetException e)
    {
      throw new BeanException(e);
    }
  }

  /**
   * A null property is returned without a type check. For example, an Integer value passes when
   * propertyType is Number but throws BeanException when it is String.
   */
  public Object getProperty(String propertyName, Class propertyType)
  {
    Object property = getProperty(propertyName);
    if (property != null)
    {
      if (propertyType.isAssignableFrom(property.getClass()))
      {
        return property;
      }
      else
      {
        throw new BeanException("Property \"" + propertyName + "\" must return a value of type " + propertyType.getName());
      }
    }
    return null;
  }

  public void setProperty(String propertyName, Object value)
  {
    // Only String values are converted; any other value, such as the String[] that createCommand
    // stores under "args", goes to the setter unchanged.
    if (value instanceof String)
    {
      String s = (String)value;
      PropertyDescriptor desc = (PropertyDescriptor) propertyDescriptors.get(propertyName);
      if (desc == null)
      {
        throw new BeanException("Write method for property \"" + propertyName + "\" does not exist in the bean class \"" + wrappedBean.getClass().getName() + "\"");
      }
      Class pt = desc.getPropertyType();
      // For an int property, text "42" becomes Integer 42, while "abc" makes setAsText throw
      // NumberFormatException, which is reported as a CommandLineException naming the property.
      PropertyEditor editor = PropertyEditorManager.findEditor(pt);
      if (editor == null)
      {
        throw new BeanException("PropertyEditor for property \"" + propertyName + "\" of type \"" + pt.getName() + "\" does not exist");
      }
      try {
    	  editor.setAsText(s);
      } catch(NumberFormatException e) {
    	  throw new CommandLineException("For \"" + propertyName + "\" a numeric value must be specified.", e);
      }
      // The converted object replaces the text so the setter receives a value of its declared
      // type.
      value = editor.getValue();
    }

    try
    {
      Method writeMethod = (Method) this.writeMethods.get(propertyName);
      if (writeMethod == null)
      {
        throw new BeanException("Write method for property \"" + propertyName + "\" does not exist in the bean class \"" + wrappedBean.getClass().getName() + "\"");
      }
      writeMethod.invoke(this.wrappedBean, new Object[] { value });
    }
    catch (IllegalArgumentException e)
    {
      throw new BeanException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new BeanException(e);
    }
    catch (InvocationTargetException e)
    {
      // A CommandLineException thrown inside the setter is rethrown unwrapped so its message
      // reaches the user; any other cause is wrapped.
      if (e.getTargetException() instanceof CommandLineException)
      {
        throw (CommandLineException) e.getTargetException();
      }
      throw new BeanException(e);
    }
  }

  /**
   * Entries are applied in map iteration order, and the first failing entry throws with the
   * earlier properties already set on the bean.
   */
  public void setProperties(Map properties)
  {
    Iterator it = properties.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry) it.next();
      String name = (String) e.getKey();
      Object value = e.getValue();
      setProperty(name, value);
    }
  }

  public Object getWrappedInstance()
  {
    return this.wrappedBean;
  }
}
