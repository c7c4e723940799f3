package com.velrator.software.installer.provisional.packages;

/**
 * Steps for extracting downloaded package
 *
 */
public interface IPackageExtractSteps {
	/**
	 * Operations an extract step can run; each step names its function, its arguments and an
	 * output variable.
	 */
	enum StepFunction {
		EXTRACT,
		EXTRACT_TEMP,
		WRITE_PROP_FILE,
	}
	
	/**
	 * 
	 * @return step function to run
	 */
	public StepFunction getFunction();
	/**
	 * 
	 * @return args passed into step function
	 */
	public String[] getArgs();
	/**
	 * 
	 * @return name of out variable
	 */
	public String getOutVarName();
}
