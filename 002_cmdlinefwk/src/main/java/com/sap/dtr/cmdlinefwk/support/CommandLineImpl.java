package com.sap.dtr.cmdlinefwk.support;

import com.sap.dtr.cmdlinefwk.ICommandLine;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.OptionSpec;

import java.util.ArrayList;
import java.util.List;

public class CommandLineImpl implements ICommandLine
{
  private String nonParsedText;
  private String name;
  private List options;
  private List arguments;
  private boolean lastOptionFixed;
  private final ICommandLineSpec spec;

  public CommandLineImpl(String nonParsedText, String name, ICommandLineSpec spec)
  {
    this.options = new ArrayList();
    this.arguments = new ArrayList();
    this.nonParsedText = nonParsedText;
    this.name = name;
    this.spec = spec;
  }

  public String getNonParsedText()
  {
    return nonParsedText;
  }

  public String getCommandName()
  {
    return name;
  }

  public void addOption(Option option)
  {
    this.options.add(option);
  }

  public Option[] getOptions()
  {
    // Both getters correct the last option first, so callers always see the final split between
    // options and arguments.
    fixLastOption();
    return (Option[]) (Option[]) this.options.toArray(new Option[this.options.size()]);
  }

  public void addArgument(String argument)
  {
    this.arguments.add(argument);
  }

  public String[] getArguments()
  {
    fixLastOption();
    return (String[]) (String[]) this.arguments.toArray(new String[this.arguments.size()]);
  }
  
  /**
   * An argument following the last option can be mistaken for that option's value.
   * If the last option's spec does not require a value, its value is moved to the
   * front of the argument list.
   */
  private void fixLastOption()
  {
    // Without a spec, values are left exactly as parsed.
    if(lastOptionFixed || spec == null || options.size() == 0)
    {
      return;
    }
    /*
     * check if last option contains a value
     */
    int lastElementIndex = options.size() -1;
    Option lastOption = (Option)options.get(lastElementIndex);
    String value = lastOption.getValue();
    if(value == null)
    {
      return;
    }

    // An unknown option name, i.e. a null spec, is treated like one that takes no value, so its
    // value also becomes an argument.
    OptionSpec optionSpec = spec.getOption(lastOption.getName());
    if(optionSpec != null && optionSpec.isValueRequired())
    {
      /*
       * the value really belongs to the option
       */
      return;
    }
    // Repeated calls are harmless: once the value is cleared, the null check above returns early.
    lastOption.clearValue();
    // Index 0 because the value came before all other arguments on the line. For example, value
    // "x" with arguments ["y"] becomes ["x","y"].
    arguments.add(0,value);
  }
}
