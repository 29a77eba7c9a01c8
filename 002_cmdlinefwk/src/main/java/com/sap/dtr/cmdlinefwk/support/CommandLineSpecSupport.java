/*
 * Base for command specifications that collects option, argument and example specs plus variable
 * names and turns a parsed command line into a command bean. createCommand first validates the
 * name, mandatory options and argument count, then lets the first accepting option spec record
 * each option in a property map. Positional arguments are mapped onto argument specs by order, and
 * any surplus goes into an "args" String[] when an argument array was declared. Finally all
 * properties are set on a fresh instance of the bean class through BeanAccessor. Mandatory
 * arguments must be added before optional ones and before the argument array, which keeps
 * positional matching unambiguous.
 */
package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLine;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.OptionNotSupportedException;
import com.sap.dtr.cmdlinefwk.OptionSpec;
import com.sap.dtr.cmdlinefwk.OptionsMissingException;
import com.sap.dtr.cmdlinefwk.beanutil.BeanAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class CommandLineSpecSupport implements ICommandLineSpec
{
  private String shortDescription;
  private String description;
  public String name;
  public String alias;
  private boolean hidden;
  private Class beanCommandClass;
  public List optionSpecs;
  public List argumentSpecs;
  private List exampleSpecs;
  private List variables;
  /**
   * Number of mandatory argument specs; because they must come first, they occupy indexes 0 to
   * mandatoryArgCount - 1 of argumentSpecs, which validate relies on when naming missing
   * arguments.
   */
  private int mandatoryArgCount;
  private boolean acceptArgumentArray;
  private String argumentArrayDescription;

  public CommandLineSpecSupport(String name, Class beanCommandClass)
  {
    this(name, null, beanCommandClass);
  }

  public CommandLineSpecSupport(String name, String alias, Class beanCommandClass)
  {
    optionSpecs = new LinkedList();
    argumentSpecs = new ArrayList();
    exampleSpecs = new LinkedList();
    variables = new LinkedList();
    this.name = name;
    this.alias = alias;
    this.hidden = false;
    this.beanCommandClass = beanCommandClass;
  }
  
  public void addOption(OptionSpec optionSpec)
  {
    this.optionSpecs.add(optionSpec);
  }

  public void addExample(ExampleSpec exampleSpec)
  {
    this.exampleSpecs.add(exampleSpec);
  }

  public void addArgument(ArgumentSpec argumentSpec)
  {
    if(argumentSpec.isMandatory())
    {
      // More specs than mandatory ones means an optional argument is already present; for example,
      // with [m1, o1] the size 2 exceeds the count 1, so adding mandatory m2 throws.
      if (argumentSpecs.size() > mandatoryArgCount)
      {
        throw new CommandLineException("Cannot add mandatory argument \""+argumentSpec.getName()+"\" after a non-mandatory argument");
      }
      mandatoryArgCount++;
    }
    this.argumentSpecs.add(argumentSpec);
  }

  public void addArgumentArray()
  {
    checkArgumentArrayPrecondition();
    acceptArgumentArray = true;
  }

  public void addArgumentArray(String description)
  {
    checkArgumentArrayPrecondition();
    acceptArgumentArray = true;
    argumentArrayDescription = description;
  }

  private void checkArgumentArrayPrecondition()
  {
    // The array is allowed only while every declared argument is mandatory: [m1] passes, [m1, o1]
    // throws.
    if (argumentSpecs.size() > mandatoryArgCount)
    {
      throw new CommandLineException("Cannot add argument array when having a non-mandatory argument before it");
    }
  }

  public void updatesVariable(String variableName)
  {
    this.variables.add(variableName);
  }

  public void setShortDescription(String shortDescription)
  {
    this.shortDescription = shortDescription;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public final void hide()
  {
    this.hidden = true;
  }

  /** method template */
  public final Object createCommand(ICommandLine cl) throws CommandLineException
  {
    // Runs first so that missing mandatory options or a wrong argument count are reported before
    // any bean is created.
    validate(cl);

    // Property name to value; option specs and argument specs write into it, and a later entry
    // with the same name replaces an earlier one.
    Map beanProperties = new HashMap();

    Option[] options = cl.getOptions();
    for (int i = 0; i < options.length; i++)
    {
      Iterator it = optionSpecs.iterator();
      boolean optionMatched = false;
      // Stops at the first spec whose matches returns true, so the order of addOption decides
      // which spec handles an option that several specs accept; matches receives the map so the
      // matching spec can record its value.
      while (!optionMatched && it.hasNext())
      {
        OptionSpec osp = (OptionSpec)it.next();
        optionMatched = osp.matches(options[i], beanProperties);
      }
      if (!optionMatched)
      {
        // A single option that no spec accepts aborts the whole command.
        throw new OptionNotSupportedException(options[i]);
      }
    }

    String[] arguments = cl.getArguments();
    Iterator argSpecsIt = argumentSpecs.iterator();
    int argIndex = 0;
    // Pairs the i-th argument with the i-th spec and stops at the shorter list; with 2 specs and
    // arguments [a, b, c, d], a and b are mapped and argIndex ends at 2.
    while (argSpecsIt.hasNext() && argIndex < arguments.length)
    {
      ArgumentSpec argSpec = (ArgumentSpec) argSpecsIt.next();
      // The spec can reject the value here before anything is stored for it.
      argSpec.checkValuePolicy(arguments[argIndex]);
      String propName = argSpec.getName();      
      String propValue = argSpec.getArgumentValue(arguments[argIndex]);
      beanProperties.put(propName, propValue);
      argIndex++;
    }
    // Continuing the example, argArray becomes [c, d] under the property "args"; surplus without
    // an argument array was already rejected by validate.
    if (argIndex < arguments.length && acceptArgumentArray)
    {
      String[] argArray = new String[arguments.length - argIndex];
      System.arraycopy(arguments, argIndex, argArray, 0, arguments.length - argIndex);
      beanProperties.put("args", argArray);
    }

    // A fresh bean is made on each call; every key in beanProperties must name a writable bean
    // property, otherwise setProperty throws BeanException.
    BeanAccessor accessor = new BeanAccessor(beanCommandClass);
    accessor.setProperties(beanProperties);

    return accessor.getWrappedInstance();
  }

  /**
   * Returns an unconfigured bean without reading any command line.
   */
  public final Object createCommandInstance()
  {
    BeanAccessor accessor = new BeanAccessor(beanCommandClass);
    return accessor.getWrappedInstance();
  }

  public void validate(ICommandLine cl) throws CommandLineException
  {
    // Compared case-insensitively with the name or alias, unlike the case-sensitive matchesName;
    // with a null alias, equalsIgnoreCase(null) is simply false.
    if (!(cl.getCommandName().equalsIgnoreCase(name) 
        || cl.getCommandName().equalsIgnoreCase(alias)))
    {
      throw new IllegalStateException("Command line name '" + cl.getCommandName() + "' and the command specification name '" + name + "' are different");
    }
    Option[] options = cl.getOptions();

    List missingOptions = new ArrayList();
    Iterator it = optionSpecs.iterator();
    while (it.hasNext())
    {
      OptionSpec os = (OptionSpec) it.next();
      if (os.isMandatory())
      {
        boolean found = false;
        for (int i = 0; i < options.length; i++)
        {
          // Presence is tested with nameMatches, so for a BooleanOptionSpec the "no"-prefixed form
          // also satisfies a mandatory option.
          if (os.nameMatches(options[i].getName()))
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          missingOptions.add(os);
        }
      }
    }
    
    // All missing mandatory options are reported together in one exception.
    if (missingOptions.size() > 0)
    {
      throw new OptionsMissingException((OptionSpec[]) (OptionSpec[]) missingOptions.toArray(new OptionSpec[missingOptions.size()]));
    }

    /*
     * check arguments in the order that they appear in the command line against
     * those in the CommandLineSpec
     */
    String[] specifiedArguments = cl.getArguments();
    int specifiedArgCount = specifiedArguments.length;
    // For example, with 3 mandatory specs and 1 argument given, the loop runs for i = 1 and 2 and
    // names the second and third specs.
    if (specifiedArgCount < mandatoryArgCount)
    {
      StringBuffer missingArgNames = new StringBuffer();
      for (int i = specifiedArgCount; i < mandatoryArgCount; i++)
      {
        missingArgNames.append(((ArgumentSpec) argumentSpecs.get(i)).getName());
        if ((i + 1) < mandatoryArgCount)
        {
          missingArgNames.append(", ");
        }
      }
      throw new CommandLineException("Following arguments are mandatory: " + missingArgNames.toString());
    }
    
    // Surplus is an error only without an argument array; with 2 specs and 4 arguments, the third
    // and fourth values are listed.
    if (specifiedArgCount > argumentSpecs.size() && !acceptArgumentArray)
    {
      StringBuffer restArguments = new StringBuffer();
      for (int i = argumentSpecs.size(); i < specifiedArgCount; i++)
      {
        restArguments.append(specifiedArguments[i]);
        if ((i + 1) < specifiedArgCount)
        {
          restArguments.append(", ");
        }
      }
      throw new CommandLineException(
          "More arguments are specified than the command expects. The following arguments could not be matched: " + restArguments.toString());
    }
  }

  public final String getName()
  {
    return this.name;
  }

  public final String getAlias()
  {
    return this.alias;
  }

  public final OptionSpec[] getAllOptions()
  {
    return (OptionSpec[]) (OptionSpec[]) optionSpecs.toArray(new OptionSpec[optionSpecs.size()]);
  }

  /**
   * Returns the first spec whose nameMatches accepts the name, or null; CommandLineImpl uses it to
   * decide whether a trailing value belongs to the last option.
   */
  public OptionSpec getOption(String name)
  {
    Iterator it = this.optionSpecs.iterator();
    while (it.hasNext())
    {
      OptionSpec spec = (OptionSpec)it.next();
      if (spec.nameMatches(name))
      {
        return spec;
      }
    }
    return null;
  }

  public final ArgumentSpec[] getAllArguments()
  {
    return (ArgumentSpec[]) (ArgumentSpec[]) argumentSpecs.toArray(new ArgumentSpec[argumentSpecs.size()]);
  }

  public boolean acceptsArgumentArray()
  {
    return this.acceptArgumentArray;
  }
  
  public String getArgumentArrayDescription()
  {
    return this.argumentArrayDescription;
  }

  public String[] getAllVariableNames()
  {
    return (String[]) (String[]) variables.toArray(new String[variables.size()]);
  }

  public final ExampleSpec[] getAllExamples()
  {
    return (ExampleSpec[]) (ExampleSpec[]) exampleSpecs.toArray(new ExampleSpec[exampleSpecs.size()]);
  }

  public final String getShortDescription()
  {
    return this.shortDescription;
  }

  public final String getDescription()
  {
    // Falls back to the short description when no long description was set.
    if(description == null)
    {
      return this.shortDescription;
    }
    return this.description;
  }

  public final boolean isHidden()
  {
    return this.hidden;
  }

  public final void setCommandClass(Class beanCommandClass)
  {
    this.beanCommandClass = beanCommandClass;
  }

  public final boolean matchesName(String name)
  {
    // Exact, case-sensitive comparison, unlike the check in validate.
    return this.name.equals(name) || (alias != null && alias.equals(name));
  }
}
