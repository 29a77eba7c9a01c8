package com.sap.dtr.cmdlinefwk;

import java.util.Map;

/**
 * Specification for command-options.
 */
public abstract class OptionSpec {
	/**
	 * Subclasses decide how the option value is converted by overriding getOptionValue, and may
	 * tighten the value rules in checkValuePolicy.
	 */
	private String name;
	private boolean isMandatory;
	private boolean isValueRequired;
	private String description;
	private String alias;

	protected OptionSpec(String name, boolean isMandatory, boolean isValueRequired, String description) {
		this.name = name;
		this.isMandatory = isMandatory;
		this.isValueRequired = isValueRequired;
		this.description = description;
	}

	protected OptionSpec(String name, String alias, boolean isMandatory, boolean isValueRequired, String description) {
		this(name, isMandatory, isValueRequired, description);
		this.alias = alias;
	}
	
	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
	
	public boolean isMandatory() {
		return isMandatory;
	}

	public boolean isValueRequired() {
		return isValueRequired;
	}

	public String getDescription() {
		return description;
	}

    /**
     * A convenience function to check if this option specification matches name of an <code>Option</code>.
     * @param option an <code>Option</code>
     * @return <code>true</code> if this option specification matches an option defined by the specified name
	 * @throws CommandLineException
     */
	public final boolean matches(Option option, Map beanProperties) throws CommandLineException {
		String name = option.getName();
		// The value is checked before it is stored, so a rejected value never reaches
		// beanProperties. The entry is keyed by the spec's name, not by the alias used, so the
		// name and the alias fill the same property.
		if (nameMatches(name)) {
			// Check if there is a value if one is required
			String value = option.getValue(); 
			checkValuePolicy(value);
			beanProperties.put(this.name, getOptionValue(option));
			return true;
		}
		
		return false;
	}

	/**
	 * Checks if this specification matches <code>optionName</code>. 
	 * These are matched names of the option (including it's alias):
	 * <code>optionName.equals(name) || optionName.equals(alias)</code>;
	 * where <code>name</code> and <code>alias</code> are the name 
	 * and alias properties of this option specification.
	 * @param optionName the option name to match
	 * @return <code>true</code> if this specification matches <code>optionName</code>
	 */
	public boolean nameMatches(String optionName) {
		// optionName must not be null. Comparison is exact and case-sensitive.
		return optionName.equals(name) || (alias != null && optionName.equals(alias));
	}
	
	/**
	 * Checks if <code>optionValue</code> is acceptable for this 
	 * option specification.
	 * @param optionValue an option value
	 * @throws CommandLineException if the value is not acceptable
	 */
	protected void checkValuePolicy(String optionValue) throws CommandLineException {
		// A value-required option without a value is rejected.
		if (isValueRequired && optionValue == null) {
			throw new CommandLineException("Option '" + name + "' requires a value");
		}

		// A flag option given a value is rejected too, so the value must be absent exactly when
		// isValueRequired is false.
		if (!isValueRequired && optionValue != null) {
			throw new CommandLineException("A value is not allowed for option '" + name + "'");
		}
	}

	/**
	 * Create option value from the <code>Option</code>
	 * @param option an <code>Option</code>
	 * @return the option value
	 */
	protected Object getOptionValue(Option option) {
		// Returns the raw string, which is null for flags. Subclasses may convert it, for example
		// to a number.
		return option.getValue();
	}
}
