package com.calmetra.wmc.components;

/**
 * Command to be executed.
 */
public interface Command {
	 /**
	  * Runs the action; it takes no arguments and returns nothing.
	  */
	 public void execute();
}
