package com.quabelix.filesshare.filter;

import com.quabelix.io.LogManager;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.local.LocalFile;
import org.apache.commons.vfs2.provider.zip.ZipFileObject;

public final class FileObjectUtils {
  /**
   * The -1 size is returned when a size cannot be read.
   */
  private static Long unknownSize = -1L;
  /**
   * A value computed for a file is returned from these caches until its entry is dropped. A file
   * that changes later is not re-read while cached.
   */
  private static Map<FileObject, Long> sizeCache = CollectionUtils.createWeakCache(100);
  private static Map<FileObject, Boolean> readableCache = CollectionUtils.createWeakCache(100);
  private static Map<FileObject, Boolean> folderCache = CollectionUtils.createWeakCache(100);
  private static Map<FileObject, Boolean> symlinkCache = CollectionUtils.createWeakCache(100);
  private static Map<FileObject, Boolean> hiddenCache = CollectionUtils.createWeakCache(100);
  private static Map<FileName, Map<String, Boolean>> containsCache =
      CollectionUtils.createWeakCache(100);
  private static Map<FileName, Map<String, Boolean>> regexCache =
      CollectionUtils.createWeakCache(100);

  /** Start date time without timezone. */
  private static LocalDateTime epoch = DateUtils.toDateTime(0L);

  /**
   * Taken once at class load. Zip entry times are corrected against this offset.
   */
  private static ZonedDateTime startZonedTime = ZonedDateTime.now();

  /** Get the size of a file or -1 if not available. */
  public static long getSize2(FileObject file) {
      if (file == null) {
          return -1L;
      }
    
    // Failed reads are cached as -1 too, so the size is not retried while cached.
    return sizeCache.computeIfAbsent(file, f -> readSize(f)).longValue();
  }

  private static long readSize(FileObject file) {
    long size = unknownSize;
    try {
      size = file.getContent().getSize();
    } catch (FileSystemException e) {
      // ignore: just display no size
    }
    return size;
  }

  /** Get last modified date for the file or epoch. */
  public static LocalDateTime getLastModified(FileObject file) {
      if (file == null) {
          return epoch;
      }
      
    try (FileContent c = file.getContent()) {
      LocalDateTime time = DateUtils.toDateTime(c.getLastModifiedTime());
      // For zip entries, correct the difference between the current offset and the start offset
      if (file instanceof ZipFileObject) {
        // The offsets are in seconds. If startup was at +3600 and the entry's time falls at +7200,
        // 3600 seconds are added.
        int startOffset = startZonedTime.getOffset().getTotalSeconds();
        int fileOffset = time.atZone(ZoneId.systemDefault()).getOffset().getTotalSeconds();
        if (startOffset != fileOffset) {
          int offset = fileOffset - startOffset;
          return time.plusSeconds(offset);
        }
      }
      return time;
    } catch (FileSystemException e) {
      return epoch;
    }
  }

  /** Check if the file object is a folder. */
  public static boolean isFolder(FileObject file) {
    // A type that cannot be read is logged and cached as not a folder.
    return folderCache.computeIfAbsent(file, f -> {
      try {
        return f.getType() == FileType.FOLDER;
      } catch (IOException e) {
        LogManager.logInfo("# Failed to detect if dir: " + f.getName() + ". Reason: "
            + e.getMessage());
        return Boolean.FALSE;
      }
    }).booleanValue();
  }

  /** Check if the file object is a symbolic link or a not canonical file. */
  public static boolean isSymbolicLink(FileObject file) {
    // Only local files can be non-canonical or symbolic link
    if (!(file instanceof LocalFile)) {
      // Non-local files are never cached here; they always return false.
      return false;
    }
    return symlinkCache.computeIfAbsent(file, f -> {
      try {
        if (f.isSymbolicLink()) {
          return Boolean.TRUE;
        }
        Path filePath = f.getPath();
        // A path whose real path differs from its absolute path is treated as a link. This covers
        // files reached through a linked parent folder.
        return Files.isSymbolicLink(filePath)
            || !filePath.toAbsolutePath().equals(filePath.toRealPath());
      } catch (FileSystemNotFoundException | IOException | IllegalArgumentException e) {
        return Boolean.FALSE;
      }
    }).booleanValue();
      
  }
  
  /** Get the file object linked by the link. */
  private static FileObject getLinkTarget(FileObject link) {
      try {
          File file = link.getPath().toFile();
          FileSystemView view = FileSystemView.getFileSystemView();
          File target = view.getLinkLocation(file);
          if (target == null) {
              // If no link location is reported, the fully resolved real path is used instead.
              target = file.toPath().toRealPath().toFile(); // Fall back on the real path
          }
          if (target == null) {
              return null;
          }
          // The target is resolved as a file object at its absolute path.
          return VFS.getManager().resolveFile(target.getAbsolutePath());
      } catch (Exception e) {
          return null;
      }
  }

  /** Check if the file object is readable and without restriction. */
  private static boolean isAccessibleDirectory(FileObject file) {
      try {
          // Readability is checked on every call; only the deeper access check is cached.
          return file.isReadable() && readableCache.computeIfAbsent(file, f -> {
              try {
                  if (!f.exists() || !f.isReadable()) {
                      return Boolean.FALSE;
                  }
                  Path filePath = f.getPath();
                  // This throws IOException when access is denied, which is cached as not
                  // accessible.
                  filePath.getFileSystem().provider().checkAccess(filePath);
              } catch (IllegalArgumentException | FileSystemNotFoundException e) {
                  // Not a default file system (e.g. zip): consider it accessible
              } catch (IOException e) {
                  return Boolean.FALSE;
              }
              return Boolean.TRUE;
          }).booleanValue() && !(UIUtils.IS_WINDOWS
                  && file.getName().getPath().startsWith("/System Volume Information") // system folders that cannot be traversed
                  || (UIUtils.IS_WINDOWS && file.getName().getPath().endsWith("/System Volume Information"))
                  || (UIUtils.IS_LINUX && file.getName().getPath().startsWith("/proc") && file.getName().getPath().endsWith("/fdinfo")
                  && file.getChildren() == null)
                  );
    } catch (IOException e) {
      return false;
    }
  }
  
  /** Check if the file object is an accessible folder that does not link to an ancestor. */
  public static boolean isNavigableFolder(FileObject file) {
    try {
    // A folder must also be accessible and must not link back to an ancestor. This stops walks
    // from looping forever.
    return file.getType() == FileType.FOLDER
        && isAccessibleDirectory(file) && !isSymlinkToAncestor(file);
    } catch (IOException e) {
        return false;
    }
  }

  /*** Check if this is a symlink on an ancestor folder. */
  private static boolean isSymlinkToAncestor(FileObject file) {
      try {
          if (!isSymbolicLink(file)) {
              return false;
          }
          FileObject target = getLinkTarget(file);
          if (target == null) {
              return false;
          }
          FileName targetName = target.getName();
          // A link to "/" always counts as a link to an ancestor.
          if (targetName.getPath().equals("/")) { // link to the root
              return true;
          } else {
              FileObject parent = file.getParent();
              // Walks up to the top. A match is either an ancestor itself or the target of a
              // linked ancestor.
              while (parent != null) {
                  if (parent.getName().equals(targetName)) {
                      return true;
                  }
                  if (isSymbolicLink(parent)) {
                      target = getLinkTarget(parent);
                      if (target != null && target.getName().equals(targetName)) {
                          return true;
                      }
                  }
                  parent = parent.getParent();
              }
          }
          return false;
      } catch (IOException e) {
          return false;
      }
  }

  /** Check if the file object is hidden without annoying the user. */
  public static boolean isHidden(FileObject file) {
    if (file == null) {
      return false;
    }
    return hiddenCache.computeIfAbsent(file, f -> {
      try {
        boolean isHidden = f.isHidden();
        // On Windows, local roots (drives) are not considered hidden
        if (isHidden && UIUtils.IS_WINDOWS && f instanceof LocalFile) {
          FileObject parent = f.getParent();
          // Windows drive roots report as hidden. A local file with no parent is treated as not
          // hidden.
          return parent == null ? Boolean.FALSE : isHidden;
        }
        return isHidden;
      } catch (IOException e) {
        return Boolean.FALSE;
      }
    }).booleanValue();
  }

  /** Check if the file is larger than 1 MB or its size cannot be read. */
  public static boolean isLarge(FileObject file) {
    try {
      // The limit is 1,000,000 bytes. Any error counts as large, so the content searches below
      // skip that file.
      if (file.getContent().getSize() > 1000000L) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * This is a case-insensitive search. Results are cached per file name and lower-cased text, and
   * large files never match.
   */
  public static boolean containsText(FileObject file, String text) {
    if (isLarge(file)) {
      return false;
    }
    Map<String, Boolean> contentMap = containsCache.get(file.getName());
    if (contentMap == null) {
      contentMap = new HashMap<>();
      containsCache.put(file.getName(), contentMap);
    }
    String searchText = text.toLowerCase();
    Boolean contains = contentMap.get(searchText);
    if (contains != null) {
      return contains.booleanValue();
    }
    // Check if text starting with the same text does not contain the text
    // To avoid loading the whole file, decline heavy cpu usage
    int size = searchText.length() - 1;
    // Checks shorter prefixes of the text, longest first. For "abc", it checks "ab", then "a". If
    // any is known to be absent, "abc" cannot be present either.
    while (size > 0 && !Boolean.FALSE.equals(contentMap.get(searchText.substring(0, size)))) {
      size--;
    }
    if (size > 0) {
      return false;
    }
    try {
      // The whole file is decoded as UTF-8, which is bounded by the 1 MB limit.
      String value = new String(file.getContent().getByteArray(), StandardCharsets.UTF_8);
      contains = value.toLowerCase().contains(searchText);
      contentMap.put(searchText, contains);
      return contains;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Results are cached per file name and regex. Large files never match.
   */
  public static boolean matchesRegex(FileObject file, String regex) {
    if (isLarge(file)) {
      return false;
    }
    Map<String, Boolean> contentMap = regexCache.get(file.getName());
    if (contentMap == null) {
      contentMap = new HashMap<>();
      regexCache.put(file.getName(), contentMap);
    }
    Boolean contains = contentMap.get(regex);
    if (contains != null) {
      return contains.booleanValue();
    }
    try {
      String value = new String(file.getContent().getByteArray(), StandardCharsets.UTF_8);
      // The regex matches if it is found anywhere in the file. An invalid regex gives false and is
      // not cached.
      contains = Pattern.compile(regex).matcher(value).find();
      contentMap.put(regex, contains);
      return contains;
    } catch (Exception e) {
      // ignore usually regex syntax error
      return false;
    }
  }
}
