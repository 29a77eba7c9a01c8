/*
 * Describes one usage example of a command: a title, code, an optional prompt and description, and
 * a flag telling CommandLineApplication.addCommandLineSpec whether to parse and check each code
 * line against the registered specifications.
 */
package com.sap.dtr.cmdlinefwk;

/**
 * Examples for commands.
 */
public class ExampleSpec {
	private String title;
	private String prompt = "";
	private String code;
	private String description;
	private boolean validate;
	
	public ExampleSpec(String title, String code, String description) {
		this(title, code);
		this.description = description;
	}
	
	public ExampleSpec(String title, String code) {
		this(title, code, true);
	}
	
	public ExampleSpec(String title, String prompt, String code, String description) {
		this(title, code);
		if (prompt != null) {
			// A trailing space separates the prompt from the code, while a null prompt keeps the
			// empty default.
			this.prompt = prompt + " ";
		}
		
		this.description = description;
	}
	
	public ExampleSpec(String title, String code, String description, boolean validate) {
		this(title, code, validate);
		this.description = description;
	}
	
	public ExampleSpec(String title, String code, boolean validate) {
		this.title = title;
		this.code = code;
		this.validate = validate;
	}

	public String getTitle() {
		return title;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getCode() {
		return code;
	}
	
	public String[] getCodeLines() {
		// Null code yields no lines, so validation loops skip the example.
		if(code != null) {
			return code.split("\n");
		} else {
			return new String[0];
		}
	}
	
	public String getDescription() {
		return description;
	}

	public boolean validate() {
		return validate;
	}
}
