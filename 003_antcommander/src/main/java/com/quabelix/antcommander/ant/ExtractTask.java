/*
 * Ant task that copies files from a non-local Commons VFS file system into a local directory.
 * execute does nothing when srcdir resolves to the file scheme. Otherwise it resolves either each
 * comma-separated includes name against srcdir, or the single file attribute, and hands every
 * existing non-local file to extract. extract takes the destination from destdirproperty, creating
 * a temp directory and setting that property the first time it is needed. It then copies the file
 * with its timestamps and, when monitor is set, starts a FileSyncThread on the copy.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.antcommander.file.FileObjectUtils2;
import com.quabelix.util.NoObfuscation;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.FileUtils;

/**
 * Extract files in a temp directory or copy them to a directory.
 */
@NoObfuscation
public class ExtractTask extends Task {
	private String sourceDir;
	private String filesList;
	private String file;
	private boolean overwrite;
	private boolean allDir;
	private String monitor;
	private String destDirProperty;
	private String ifCondition;
	private String unlessCondition;

	public void setSrcdir(String srcdir) {
		this.sourceDir = srcdir;
	}

	public void setIncludes(String filesList) {
		this.filesList = filesList;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setAlldirectory(boolean allDir) {
		this.allDir = allDir;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setDestdirproperty(String destDirProperty) {
		this.destDirProperty = destDirProperty;
	}

	public void setMonitor(String value) {
		monitor = value;
	}

	public void setIf(String property) {
		ifCondition = property;
	}

	public void setUnless(String property) {
		unlessCondition = property;
	}

	@Override
	public void execute() throws BuildException {
		// Unlike the other tasks here, an empty property name is not treated as unset; it is
		// looked up like any other name.
		if (ifCondition != null && getProject().getProperty(ifCondition) == null) {
			return; // if specified and not defined, don't execute
		}
		if (unlessCondition != null && getProject().getProperty(unlessCondition) != null) {
			return; // if specified and defined, don't execute
		}

		// If the srcDir is not local
		try {
			if (sourceDir != null) {
				// A srcdir that fails to resolve is ignored here and left to the per-file
				// resolution below.
				FileObject srcDirObject = VFS.getManager().resolveFile(sourceDir);
				if (srcDirObject.getName().getScheme().equals("file")) {
					return; // No needs to extract as it is a local file
				}
			}
		} catch (IOException e) {
		}

		if (sourceDir != null && filesList != null) {
			String[] fileNames = StringUtils.toStringArray(filesList, ",");
			for (int i = 0; i < fileNames.length; i++) {
				FileObject currentFile = null;
				// Quotes around a single name are removed, so "my file.txt" becomes my file.txt.
				if (fileNames[i].startsWith("\"") && fileNames[i].endsWith("\"")) {
					fileNames[i] = fileNames[i].substring(1, fileNames[i].length() - 1);
				}
				try {
					currentFile = VFS.getManager().resolveFile(sourceDir + "/" + fileNames[i]);
				} catch (IOException e) {
				}
				// Falls back to treating the name as an absolute VFS path; only a failure of this
				// second lookup stops the build.
				if (currentFile == null) {
					// try absolute path
					try {
						currentFile = VFS.getManager().resolveFile(fileNames[i]);
					} catch (IOException e) {
						throw new BuildException("The file " + sourceDir + "/" + fileNames[i] + " can't be found.", e);
					}
				}
				try {
					// Local and missing files are skipped without any message.
					if (currentFile.exists() && !currentFile.getName().getScheme().equals("file")) {
						extract(currentFile);
					}
				} catch (IOException e) {
					throw new BuildException("The file " + currentFile.getName() + " can't be extracted.", e);
				}
			}
		} else if (file != null) {
			try {
				FileObject currentFile = VFS.getManager().resolveFile(file);
				if (currentFile.exists() && !currentFile.getName().getScheme().equals("file")) {
					extract(currentFile);
				}
			} catch (IOException e) {
				throw new BuildException("The file " + file + " can't be found.", e);
			}
		} else {
			// file is consulted only when srcdir or includes is absent; with neither form
			// complete, the task fails.
			throw new BuildException("The attribute file or srcdir or includes is missing.");
		}
	}

	/**
	 * Extract the VFS FileObject in the destination directory
	 * 
	 * @param fileObj the virtual file to extract
	 */
	public void extract(FileObject fileObj) throws BuildException {
		File destDir = null;
		// The first extraction creates the destination and publishes it in destdirproperty, so
		// later calls and later tasks reuse the same directory.
		if (getProject().getProperty(destDirProperty) == null) {
			FileUtils fus = FileUtils.newFileUtils();
			// Gives a new name starting with ac- in the default temp directory; it is made into a
			// directory just below.
			destDir = fus.createTempFile("ac-", "", null);
			getProject().setNewProperty(destDirProperty, destDir.getAbsolutePath());
		} else {
			destDir = new File(getProject().getProperty(destDirProperty));
		}

		if (!destDir.exists()) {
			destDir.mkdirs();
			// The created directory, and each copied file below, are scheduled for deletion when
			// the JVM exits.
			destDir.deleteOnExit();
		}
		try {
			File destFile = new File(destDir, fileObj.getName().getBaseName());
			// An existing copy is kept unless overwrite is true, so a second file with the same
			// base name does not replace the first one.
			if (!destFile.exists() || overwrite) {
				FileObject fileObj2 = VFS.getManager().toFileObject(destFile);
				fileObj2.copyFrom(fileObj, Selectors.SELECT_SELF);
				FileObjectUtils2.copyTimestamps(fileObj, fileObj2);
				destFile.deleteOnExit();

				if (monitor != null) {
					try {
						// monitor holds a delay in seconds, converted to milliseconds: "5" gives
						// 5000L. A non-numeric value fails the build, even though the copy has
						// already been made.
						int delay = Integer.parseInt(monitor);
						FileSyncThread fst = new FileSyncThread(fileObj, destFile, delay * 1000L);
						fst.start();
					} catch (NumberFormatException nfe) {
						throw new BuildException(monitor + " is not a valid number for the monitor.", nfe);
					}
				}
			}
		} catch (IOException e) {
			throw new BuildException("The file " + fileObj + " can't be extracted.", e);
		}
	}
}
