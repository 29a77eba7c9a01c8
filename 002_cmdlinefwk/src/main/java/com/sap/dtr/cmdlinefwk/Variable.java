package com.sap.dtr.cmdlinefwk;

import java.util.Objects;

/**
 * An abstract representation of a variable used by the 
 * command-line processor
 */
public abstract class Variable {
	/**
	 * Name of the variable
	 */
	private final String name;
	
    private final String description;

    /**
     * Flag indicating that this variable is a system variable
     */
    private final boolean system;
    
	protected Variable(String name, String description, boolean system) {
		this.name = name;
        this.description = description;
        this.system = system;
	}
	
	/**
	 * Returns the name of the variable.
	 * @return the name of the variable
	 */
	public final String getName() {
		return name;
	}

    public final String getDescription() {
        return description;
    }

    /**
     * Equality depends on the name only, so two variables with the same name are equal even if
     * their kind or value differs. These methods are final so storage lookups behave the same for
     * every subclass.
     */
    public final boolean equals(Object obj) {
		if(obj instanceof Variable) {
			return Objects.equals(name, ((Variable) obj).getName());
		}
		
		return false;
	}
	
	public final int hashCode() {
		// Requires a non-null name, even though equals accepts a null name.
		return name.hashCode();
	}
	
	/**
	 * Returns string representation of the variable in the form
	 * <code>name=value</code>.
	 */
	public final String toString() {
		StringBuffer s = new StringBuffer();
		s.append(name).append("=");
		s.append(formatValueAsString());
		
		return s.toString();
	}
		
	/**
	 * Formats the variable value as <code>String</code>
	 * @return string representation of the variable value
	 */
	protected abstract String formatValueAsString();

	/**
	 * Update value of this variable.  
	 * @param newValue new variable value
	 * @param sourceCommand string where variable was expanded
	 */
	public final void updateValue(String newValue, String sourceCommand) {
		// Also records sourceCommand, the text in which the variable was expanded.
		updateValue(new VariableValue(newValue, sourceCommand));
	}
	
	public final void updateValue(String newValue) {
		updateValue(new VariableValue(newValue));
	}
	
	protected abstract void updateValue (VariableValue value);
	
	
	/**
	 * Reset the value of this variable.  
	 */
	public abstract void resetValue();

	/**
	 * System variables are those declared by the framework, such as $# and $1 to $10.
	 */
	public boolean isSystemVariable() {
		return system;
	}
}
