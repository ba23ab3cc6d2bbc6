// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.appletrunner;

/** What an applet may ask of the program hosting it. */
public interface IDEInterface {

	void log(String msg);

	void log(String msg, Throwable t);

	void setName(String name);

	/** Closes the applet's file; false when that failed. */
	boolean close();
}
