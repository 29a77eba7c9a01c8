package com.sap.dtr.cmdlinefwk;

/**
 * Storage for variables
 */
public interface IVariablesStorage {
	/**
	 * Declares a new scalar variable.
	 * @param name the variable name
	 */
	public void declareScalarVariable(String name, String description, boolean system);

	/**
	 * Declares a new array variable.
	 * @param name the variable name
	 */
	public void declareArrayVariable(String name, String description, boolean system);

	/**
	 * Stores a variable that is already constructed, so Variable subclasses other than scalar and
	 * array can be kept.
	 */
	public void registerVariable(Variable v);
	
	/**
	 * Returns variable instance with a given name, or <code>null</code> if variable 
	 * is not declared
	 * @param name the variable name	 
	 * @return the variable instance
	 */
	public Variable getDeclaredVariable(String name);
	
	/**
	 * After this, getDeclaredVariable returns null for variableName. clear resets values but keeps
	 * the declarations.
	 */
	public void undeclareVariable(String variableName);

	/**
	 * Returns all declared variables.
	 * @return the declared variables
	 */
	public Variable[] getDeclaredVariables();

	/**
	 * Resets the values of all declared variables.
	 */
	public void clear();
}
