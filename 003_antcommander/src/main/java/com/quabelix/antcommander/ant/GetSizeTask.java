/*
 * Ant task that adds up the byte lengths of every file included by its nested filesets. It stores
 * the total, formatted with the default locale's NumberFormat, in a new property; directories
 * themselves add nothing.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.util.NoObfuscation;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

/**
 * An Ant task to get the size of several files and folders.
 *
 */
@NoObfuscation
public class GetSizeTask extends MatchingTask {

	private String property;
	private String[] files;
	protected List<FileSet> filesets = new ArrayList<FileSet>();

	public void setProperty(String property) {
		this.property = property;
	}

	public void addFileset(FileSet set) {
		filesets.add(set);
	}

	@Override
	public void execute() {
		if (property == null) {
			throw new BuildException("A property must be specified.");
		}
		// Lets the task run outside a build by giving it a fresh, initialized project.
		if (getProject() == null) {
			project = new Project();
			project.init();
		}
		long size = 0;
		for (int i = 0; i < filesets.size(); i++) {
			FileSet fs = filesets.get(i);
			DirectoryScanner directoryScanner = fs.getDirectoryScanner(getProject());
			// Overwritten for each fileset, so getFoundFiles returns only the names from the last
			// fileset scanned, or null if there were none.
			files = directoryScanner.getIncludedFiles();
			for (String fileName : files) {
				File file = new File(directoryScanner.getBasedir(), fileName);
				size += file.length();
			}
		}
		// Files of 1200 and 300 bytes give 1500, written as "1,500" in an English locale.
		getProject().setNewProperty(property, NumberFormat.getInstance().format(size));
	}

	public String[] getFoundFiles() {
		return files;
	}
}
