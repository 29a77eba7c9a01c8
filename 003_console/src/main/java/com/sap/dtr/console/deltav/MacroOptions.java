/*
 * Fluent holder for macro execution settings: each mutator sets one option and returns the same
 * instance for chaining, and the getters read it back. Defaults are execute all, no preview and no
 * execution times, and no method turns an option back off.
 */
package com.sap.dtr.console.deltav;

public class MacroOptions {
  
  /**
   * Exactly two instances exist because the constructor is private, so comparing by identity is
   * enough.
   */
  public static class Execution {
    public static final Execution STOP_ON_FAILURE = new Execution("stop-on-failure");
    public static final Execution ALL = new Execution("all");
    private String name = null;
    private Execution(String name) { this.name = name; }
    public String toString() {
      return name;
    }
    
  }
  
  private Execution execution = Execution.ALL;
  private boolean preview = false;
  private boolean includeExecutionTimes = false;
  
  public MacroOptions() {    
  }
  
  public MacroOptions stopOnFailure() {
    this.execution = Execution.STOP_ON_FAILURE;
    return this;
  }
  
  public Execution getExecution() {
    return execution;
  }
  
  public MacroOptions preview() {
    this.preview = true;
    return this;
  }
  
  public boolean isPreview() {
    return preview;
  }
  
  public MacroOptions includeExecutionTimes() {
    this.includeExecutionTimes = true;
    return this;
  }
  
  public boolean executionTimesIncluded() {
    return includeExecutionTimes;
  }
  
}
