// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.actions;

/** Body of a QuickAction: returns whether it succeeded. */
@FunctionalInterface
public interface ActionFunction {
	boolean execute() throws Exception;
}
