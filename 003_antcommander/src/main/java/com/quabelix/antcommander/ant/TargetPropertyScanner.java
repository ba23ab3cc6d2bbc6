/*
 * Walks an Ant target, its dependencies and any targets it reaches through antcall, and collects
 * the property names referenced as ${name} in task attributes that are neither set by an already
 * scanned task nor built in. The constructor fills the task-to-attribute map and the built-in list
 * and then runs the whole scan, so getUsedProperties is ready once construction ends. A separate
 * static helper loads a build file from any VFS location and lists its target names.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.antcommander.dialogs.AntConsoleDialog;
import com.quabelix.io.LogManager;
import com.quabelix.util.CollectionUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * Class to list all properties used by an Ant target.
 */
public final class TargetPropertyScanner {
	private Project project;
	/**
	 * Static, so every instance shares it. It maps a task's element name to the attribute naming
	 * the property that task sets, and each constructor writes the same entries again.
	 */
	private static Properties propertyNameMap = new Properties();
	
	/**
	 * Result list in first-seen order, with no duplicates.
	 */
	private List<String> usedProperties = new ArrayList<>();
	/**
	 * Property names set by tasks scanned so far. A reference is excluded only when its setting
	 * task was scanned earlier, so an echo of ${x} placed before the property task that sets x
	 * still reports x.
	 */
	private List propertyValues = new ArrayList();
	private List builtinProperties = new ArrayList();
	/**
	 * Targets already visited, so shared dependencies and cycles through depends or antcall are
	 * scanned once.
	 */
	private Set<String> scannedTargets = new TreeSet<>();

	public TargetPropertyScanner(Project project, String target) {
		this.project = project;
		// tasks defining a property, mapped to the attribute holding the property name
		mapProperty("property", "name");

		// other tasks
		mapProperty("input", "addproperty");
		mapProperty("inputfield", "property");
		
		mapProperty("available", "property");
		mapProperty("basename", "property");
		mapProperty("checksum", "property");
		mapProperty("condition", "property");
		mapProperty("dirname", "property");
		mapProperty("condition", "property");
		mapProperty("exec", "outputproperty");
		mapProperty("java", "outputproperty");
		mapProperty("loadfile", "property");
		mapProperty("tempfile", "property");
		mapProperty("format", "property");
		mapProperty("uptodate", "property");
		mapProperty("invokemethod", "property");

		// built-in properties
		String[] proprietaryProperties = { "extracted.source.dir", "selected.files", "source.dir", "source.filename", "source.url",
				"destination.dir", "destination.filename", "destination.url", "parent.source.dir", "parent.source.filename", "parent.source.url",
				"parent.destination.dir", "parent.destination.filename", "parent.destination.url", "source.path", "destination.path", "selected.filelist",
				"selected.fileset"};
		String[] antBuiltinProperties = { "ant.home", "ant.file", "basedir", "ant.project.name", "ant.java.version", "DSTAMP", "TSTAMP" };
		for (int i = 0; i < antBuiltinProperties.length; i++) {			
			builtinProperties.add(antBuiltinProperties[i]);
		}
		for (int i = 0; i < proprietaryProperties.length; i++) {			
			builtinProperties.add(proprietaryProperties[i]);
		}
		
		// fill from System properties
		builtinProperties.addAll(System.getProperties().keySet());
		
		// The scan runs last, after the map and the built-in list it relies on are filled.
		scanTarget(target);
	}

	private static void mapProperty(String taskName, String propertyNameAttribute) {
		propertyNameMap.setProperty(taskName, propertyNameAttribute);
	}

	private void scanTarget(String targetName) {
		try {
			if (!scannedTargets.add(targetName)) {
				return;
			}
			// An unknown target name returns null here, and the following call fails into the
			// catch below.
			Target target = (Target) project.getTargets().get(targetName);
			Enumeration dependencies = target.getDependencies();
			while (dependencies.hasMoreElements()) {
				String dependency = (String) dependencies.nextElement();
				scanTarget(dependency);
			}
			Task[] tasks = target.getTasks();
			for (int i = 0; i < tasks.length; i++) {
				RuntimeConfigurable taskConfig = tasks[i].getRuntimeConfigurableWrapper();
				scanConfigurable(taskConfig);
			}
		} catch (Exception ex) {
			LogManager.logError(ex);
			AntConsoleDialog console = AntConsoleDialog.getInstance();
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));
			console.showError(stringWriter.toString());
		}
	}

	private void scanConfigurable(RuntimeConfigurable config) {
		Hashtable attributes = config.getAttributeMap();
		String taskName = config.getElementTag();
		// The called target is scanned at the point of the call, so properties it sets exclude the
		// references that come later.
		if (taskName.equals("antcall")) {
			String targetName = (String) config.getAttributeMap().get("target");
			scanTarget(targetName);
		}
		// Tasks missing from the map set no property. A mapped task whose attribute is absent adds
		// null.
		String propertyNameAttribute = propertyNameMap.getProperty(taskName);
		if (propertyNameAttribute != null) {
			propertyValues.add(config.getAttributeMap().get(propertyNameAttribute));
		}
		// Nested elements are scanned before this element's own attributes, so properties they set
		// are already excluded here.
		Enumeration enumerationChildren = config.getChildren();
		Iterable<RuntimeConfigurable> childrenRunTimeConfigurable = CollectionUtils.toIterable(enumerationChildren);
		for (RuntimeConfigurable cfg : childrenRunTimeConfigurable) {
			scanConfigurable(cfg);
		}
		Enumeration enumerationAttributes = attributes.elements();
		while (enumerationAttributes.hasMoreElements()) {
			String value = (String) enumerationAttributes.nextElement();
			// Example: for "${a}-${b}" the first match spans 0 to 3 and gives a, and the next
			// search from 3 finds ${ at 5 and } at 8 and gives b.
			int start = value.indexOf("${");
			while (start != -1) {
				int end = value.indexOf("}", start);
				// An unclosed ${ ends the scan of this value.
				if (end == -1) {
					break;
				}
				String propName = value.substring(start + 2, end);
				if (!usedProperties.contains(propName) && !propertyValues.contains(propName) && !builtinProperties.contains(propName)) {
					usedProperties.add(propName);
				}
				start = value.indexOf("${", end);
			}
		}
	}

	public final List<String> getUsedProperties() {
		return usedProperties;
	}
	
	/**
	 * Returns the build file's target names, sorted by the TreeSet.
	 */
	public static String[] listTargets(FileObject antFileObject) {
        try {
            Project project = new Project();
            project.init();
            // replicateFile gives a local copy that Ant can parse, even when the build file sits
            // on a remote or archive file system.
            File antFile = antFileObject.getFileSystem().replicateFile(antFileObject, Selectors.SELECT_SELF);
            ProjectHelper.configureProject(project, antFile);
            @SuppressWarnings("unchecked")
            Hashtable<String, Target> targetHash = project.getTargets();
            Set<String> targetSet = new TreeSet<>(targetHash.keySet());
            List<String> targets = new ArrayList<>(targetSet.size());
            for (String name : targetSet) {
                // Names that start with a dash are left out.
                if (!name.startsWith("-")) {
                    targets.add(name);
                }
            }
            return targets.toArray(String[]::new);
        } catch (Throwable e) {
        	return new String[0];
        }
	}
}
