/*
 * Ant task that calls a static method, chosen by class and method name, and can store its result
 * in a property. execute validates the names and applies the if/unless tests. It then looks up the
 * method by signature in a fixed order: first File[], built from the nested filesets, then String
 * with the argument attribute, then no parameters. A String result is stored as it is, and a
 * Boolean result sets the property to "true" only when it is true. Any failure becomes a
 * BuildException.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.util.NoObfuscation;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

/**
 * An Ant task to invoke a static method of a class to execute.
 *
 */
@NoObfuscation
public class InvokeMethodTask extends MatchingTask {

	/**
	 * Parameter signatures that execute tries in turn.
	 */
	private static final Class[] FILE_CLASS = new Class[] {File[].class};
	private static final Class[] STRING_CLASS = new Class[] {String.class};

	private String property;
	private String ifProperty;
	private String unlessProperty;
	private String className;
	private String methodName;
	private String argument;
	protected List<FileSet> filesets = new ArrayList<FileSet>();

	public void setProperty(String property) {
		this.property = property;
	}

	public void setIf(String property) {
		ifProperty = property;
	}

	public void setUnless(String property) {
		unlessProperty = property;
	}

	public void setClass(String className) {
		this.className = className;
	}

	public void setMethod(String methodName) {
		this.methodName = methodName;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}

	public void addFileset(FileSet set) {
		filesets.add(set);
	}

	@Override
	public void execute() {
		// Both names are checked before the if/unless tests, so a missing one fails the build even
		// when the conditions would skip the task.
		if (className == null) {
			throw new BuildException("A class name must be specified.");
		}
		if (methodName == null) {
			throw new BuildException("A method name must be specified.");
		}
		if (getProject() == null) {
			project = new Project();
			project.init();
		}
		// Check if and unless conditions
		if (ifProperty != null && !ifProperty.equals("") && getProject().getProperty(ifProperty) == null) {
			return; // if specified and not defined, don't execute
		}
		if (unlessProperty != null && !unlessProperty.equals("") && getProject().getProperty(unlessProperty) != null) {
			return; // if specified and defined, don't execute
		}
		try {
			Class<?> actionInstanceClass = Class.forName(className);
			Method method = null;
			Object returns = null;
			try {
				// Try with a File array if the parameter is for a file
				method = actionInstanceClass.getDeclaredMethod(methodName, FILE_CLASS);
				// The cast to Object passes the whole File array as the single argument instead of
				// spreading it as varargs.
				returns = method.invoke(null, (Object) getFiles());
			} catch (NoSuchMethodException nsme) {
				// Try with a String if there is an parameter
				try {
					method = actionInstanceClass.getDeclaredMethod(methodName, STRING_CLASS);
					returns = method.invoke(null, argument);
				} catch (NoSuchMethodException nsme2) {
					// Try with no parameter
					method = actionInstanceClass.getDeclaredMethod(methodName);
					returns = method.invoke(null);
				}
			}
			if (property != null && returns != null && returns instanceof String) {
				getProject().setNewProperty(property, (String) returns);
			}
			// A false result leaves the property unset, which suits if and unless attributes that
			// only test whether a property exists.
			if (property != null && returns != null && returns instanceof Boolean) {
				if ((Boolean) returns) {
					getProject().setNewProperty(property, "true");
				}
			}
		} catch (Exception e) {
			String message = "Unable to invoke the method " + className + "#" + methodName + ".";
			// When the invoked method itself threw, its message replaces the generic one.
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				message = e.getCause().getMessage();
			}
			throw new BuildException(message, e);
		}
	}

	/**
	 * Collects the included files of every fileset, each resolved against its scanner's base
	 * directory; with no filesets, the array is empty.
	 */
	private File[] getFiles() {
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < filesets.size(); i++) {
			FileSet fs = filesets.get(i);
			DirectoryScanner directoryScanner = fs.getDirectoryScanner(getProject());
			String[] fileNames = directoryScanner.getIncludedFiles();
			for (int j = 0; j < fileNames.length; j++) {
				File file = new File(directoryScanner.getBasedir(), fileNames[j]);
				files.add(file);
			}
		}
		return files.toArray(new File[0]);
	}

}
