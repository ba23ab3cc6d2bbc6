package com.quabelix.antcommander.ant;

import com.quabelix.antcommander.AntCommander;
import com.quabelix.io.IOUtils;
import com.quabelix.model.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resolve the location of an Ant task file.
 */
public final class TaskFileResolver {
	public static File resolveTaskFile(Model model, String taskName) throws IOException {
		// A build file of the user, given by its absolute path, is used where it is
		File taskFile = new File(taskName);
		if (!taskFile.isAbsolute()) {
			taskFile = new File(IOUtils.getAppDirectory(), "tasks" + File.separator + taskName);
		}
		if (!taskFile.exists()) {
			taskFile = new File(IOUtils.getAppDirectory(), "app" + File.separator + "tasks" + File.separator + taskName);
		}
		if (!taskFile.exists()) {
			taskFile = new File(IOUtils.getDataDirectory(model), "tasks" + File.separator + taskName);
		}
		if (!taskFile.exists()) {
			// extract the task file from the application resources
			InputStream in = AntCommander.class.getResourceAsStream("/tasks/" + taskName);
			taskFile.getParentFile().mkdirs();
			IOUtils.copyStream(in, new FileOutputStream(taskFile));
		}
		if (!taskName.equals("url2file.xml")) {
			resolveTaskFile(model, "url2file.xml");
		}
		return taskFile;
	}
}
