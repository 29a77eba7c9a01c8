/*
 * Keeps declared variables in a HashMap keyed by name. Declaring or registering a name that is
 * already present throws IllegalStateException, while undeclaring removes the entry so the name
 * can be declared again. clear resets the value of each stored variable but keeps its declaration.
 */
package com.sap.dtr.cmdlinefwk;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VariablesStorage implements IVariablesStorage
{
  /**
   * Variable name to Variable; being a HashMap, getDeclaredVariables returns the variables in no
   * defined order.
   */
  private Map nameToVariable;

  public VariablesStorage()
  {
    nameToVariable = new HashMap();
  }

  /**
   * @see com.sap.dtr.cmdlinefwk.IVariablesStorage#declareScalarVariable(java.lang.String, java.lang.String, boolean)
   */
  public void declareScalarVariable(String name, String defaultDescription, boolean system)
  {
    // Checked before put so that a second declaration of the same name fails instead of replacing
    // the first variable.
    checkExistence(name);
    ScalarVariable v = new ScalarVariable(name, defaultDescription, system);
    nameToVariable.put(name, v);
  }

  /**
   * @see com.sap.dtr.cmdlinefwk.IVariablesStorage#declareArrayVariable(java.lang.String, java.lang.String, boolean)
   */
  public void declareArrayVariable(String name, String defaultDescription, boolean system)
  {
    checkExistence(name);
    ArrayVariable v = new ArrayVariable(name, defaultDescription, system);
    nameToVariable.put(name, v);
  }

  /**
   * @see com.sap.dtr.cmdlinefwk.IVariablesStorage#registerVariable(com.sap.dtr.cmdlinefwk.Variable)
   */
  public void registerVariable(Variable v)
  {
    checkExistence(v.getName());
    nameToVariable.put(v.getName(), v);
  }
  
  /**
   * Removing a name that was never declared does nothing.
   */
  public void undeclareVariable(String name)
  {
    nameToVariable.remove(name);
  }

  private void checkExistence(String name)
  {
    if (nameToVariable.containsKey(name))
    {
      throw new IllegalStateException("Variable " + name + " is already declared");
    }
  }

  /**
   * @see com.sap.dtr.cmdlinefwk.IVariablesStorage#getDeclaredVariables()
   */
  public Variable[] getDeclaredVariables()
  {
    Collection variables = nameToVariable.values();
    // The array is sized to the value count so toArray fills it in place; an empty storage yields
    // a zero-length array.
    return (Variable[]) (Variable[]) variables.toArray(new Variable[variables.size()]);
  }

  /**
   * @see com.sap.dtr.cmdlinefwk.IVariablesStorage#getDeclaredVariable(java.lang.String)
   */
  public Variable getDeclaredVariable(String name)
  {
    // Returns null for a name that was never declared or has been undeclared.
    return (Variable) nameToVariable.get(name);
  }

  /**
   * @see com.sap.dtr.cmdlinefwk.IVariablesStorage#clear()
   */
  public void clear()
  {
    // Only values are reset; the names stay in the map, so declaring one of them again after clear
    // still throws.
    Iterator it = nameToVariable.values().iterator();
    while (it.hasNext())
    {
      Variable v = (Variable) it.next();
      v.resetValue();
    }
  }
}
