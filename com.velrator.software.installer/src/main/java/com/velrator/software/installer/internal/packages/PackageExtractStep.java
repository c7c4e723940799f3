/*
 * One extraction step read by Gson: a function, its arguments, and the name of a variable that
 * receives the step's output. Gson builds it through the no-arg constructor, while code can use
 * the three-argument one.
 */
package com.velrator.software.installer.internal.packages;

import com.google.gson.annotations.SerializedName;
import com.velrator.software.installer.provisional.packages.IPackageExtractSteps;

public class PackageExtractStep implements IPackageExtractSteps {

  @SerializedName("function")
  private StepFunction fFunction;
  @SerializedName("args")
  private String[] fParams;
  @SerializedName("outVarName")
  private String fOutVarName;

  /**
   * Leaves every field null so that Gson can fill in only the keys present in the JSON.
   */
  public PackageExtractStep() {
    
  }
  
  public PackageExtractStep(StepFunction function, String[] args, String outVarName) {
    this.fFunction = function;
    this.fParams = args;
    this.fOutVarName = outVarName;
  }
  
  @Override
  public StepFunction getFunction() {
    return fFunction;
  }

  @Override
  public String[] getArgs() {
    // Returns the stored array itself rather than a copy, and null when "args" is absent.
    return fParams;
  }

  @Override
  public String getOutVarName() {
    return fOutVarName;
  }
  
}
