/*
 * Ant task that sends everything its nested filesets include to the desktop trash through
 * DesktopUtils. For each fileset, the included files are handled first and then the included
 * directories.
 */
package com.quabelix.antcommander.ant;

import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.NoObfuscation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

/**
 * Move files or folders to the trash.
 */
@Deprecated
@NoObfuscation
public class RecycleBinTask extends MatchingTask {

  protected List<FileSet> filesets = new ArrayList<FileSet>();

  public void addFileset(FileSet set) {
    filesets.add(set);
  }

  @Override
  public void execute() {
    // Lets the task run outside a build by giving it a fresh, initialized project.
    if (getProject() == null) {
      project = new Project();
      project.init();
    }
    for (int i = 0; i < filesets.size(); i++) {
      FileSet fs = filesets.get(i);
      DirectoryScanner directoryScanner = fs.getDirectoryScanner(getProject());
      String[] files = directoryScanner.getIncludedFiles();
      // Files are trashed before any directory, so the directory pass only deals with what
      // remains.
      for (String delFile : files) {
        File file = new File(directoryScanner.getBasedir(), delFile);
        DesktopUtils.moveToTrash(file);
      }

      String[] dirs = directoryScanner.getIncludedDirectories();
      // go through the directories in reverse order, skipping the ones already gone
      for (int j = dirs.length - 1; j >= 0; j--) {
        File dir = new File(directoryScanner.getBasedir(), dirs[j]);
        // A directory already moved along with its parent no longer exists at its old path, so it
        // is not moved a second time.
        if (dir.exists()) {
          DesktopUtils.moveToTrash(dir);
        }
      }
    }
  }
}
