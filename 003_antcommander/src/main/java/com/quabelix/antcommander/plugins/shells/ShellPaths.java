package com.quabelix.antcommander.plugins.shells;

import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.ui.UIUtils;
import com.quabelix.util.StringUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.vfs2.FileObject;

public final class ShellPaths {
    /**
     * Null until a prompt containing the current location has been seen. Once set it is never
     * rebuilt, so later prompts of a different shape do not match and pass through unchanged.
     */
    private static Pattern relativePathPattern; // Remember the pattern to use for the session
    
    static String toShellPath(String shellPath, FileObject location) {
        if (!UIUtils.IS_WINDOWS) {
            // Unix & Mac
            shellPath = shellPath.replace("~", System.getProperty("user.home"));
            String expected = FileObjectNames.getDisplayName(location);
            if (relativePathPattern == null && !expected.isEmpty() && shellPath.contains(expected)) {
                // The text around the location becomes a literal prefix and suffix, and the
                // location itself becomes the captured group. For the prompt "me@host:/home/me$ "
                // at location "/home/me", the prefix is "me@host:" and the suffix "$ ". A later
                // prompt "me@host:/tmp$ " then yields "/tmp".
                String pattern = "\\Q" + StringUtils.stringBefore(shellPath, expected) + "\\E([\\w- \\./]+)\\Q"
                        + StringUtils.stringAfter(shellPath, expected) + "\\E";
                relativePathPattern = Pattern.compile(pattern);
            }
            if (relativePathPattern != null) {
                Matcher m = relativePathPattern.matcher(shellPath);
                if (m.find()) {
                    shellPath = m.group(1); // Take the captured group
                }
            }
            // Without a learned pattern or a match, the whole prompt is returned after the ~
            // replacement.
            return shellPath;
        } else {
            // Windows
            String simplePath = shellPath;
            if (simplePath.startsWith("PS ")) { // Remove the PS prefix
                simplePath = simplePath.substring(3);
            }
            if (simplePath.endsWith(">")) { // Remove the > suffix
                simplePath = simplePath.substring(0, simplePath.lastIndexOf(">"));
            }
            // Only prompts that look Unix-like are rewritten, meaning they end in $ or contain ~
            // or /. A cmd prompt such as "C:\Users>" comes back as "C:\Users" once the > is
            // removed.
            if (simplePath.endsWith("$") || StringUtils.containsAny(simplePath, "~", "/")) {
                if (simplePath.endsWith(")") && simplePath.contains(" (")) {
                    simplePath = simplePath.substring(0, simplePath.lastIndexOf(" ("));
                }
                if (simplePath.contains(" /")) { // Cygwin or gitbash
                    simplePath = simplePath.substring(simplePath.indexOf(" /") + 1);
                }
                if (simplePath.contains(" ~")) { // Ubuntu
                    simplePath = simplePath.substring(simplePath.indexOf(" ~") + 1);
                }
                if (simplePath.contains(":/")) { // Cygwin or gitbas at the end of the line
                    simplePath = simplePath.substring(simplePath.indexOf(":/") + 1);
                }
                if (simplePath.contains(":~")) {
                    simplePath = simplePath.substring(simplePath.indexOf(":~") + 1);
                }
                if (simplePath.startsWith("/cygdrive/")) {
                    simplePath = simplePath.substring("/cygdrive".length()); // To /d/...
                }
                if (simplePath.startsWith("/mnt/")) { // Ubuntu on windows
                    simplePath = simplePath.substring("/mnt".length());
                }
                if (simplePath.endsWith("$")) { // For ubuntu
                    simplePath = simplePath.substring(0, simplePath.length() - 1);
                }
                // /d/path to d:/path
                if (simplePath.length() > 2 && simplePath.charAt(2) == '/') {
                    simplePath = simplePath.substring(1, 2) + ":" + simplePath.substring(2);
                }
                // window style
                if (simplePath.length() == 2) { // C:
                    // A bare drive such as "/d" becomes "d:/".
                    simplePath = simplePath.substring(1) + ":/";
                }
                // Convert all / to the file separator
                simplePath = simplePath.replace('/', File.separatorChar);
            }
            return simplePath;
        }
    }
    
    static String toShellLocation(FileObject location, String shell) {
        String slo = FileObjectNames.getDisplayName(location);
        // For CommandLinePro on Windows, a drive path such as "D:\work" comes back as "/d D:\work"
        // and is not quoted.
        if (slo.length() > 1 && slo.charAt(1) == ':' && shell.equals("CommandLinePro") && UIUtils.IS_WINDOWS) {
            return "/d " + slo;
        }
        if (StringUtils.equalsAny(shell, "Cygwin", "Gitbash", "Wsl")) {
            // Windows format to UNIX format
            if (slo.length() > 1 && slo.charAt(1) == ':') {
                // A drive path is rewritten in Unix form, so "D:\work\x" becomes "/d/work/x". For
                // Cygwin, "/cygdrive" is then added in front.
                slo = "/" + slo.substring(0, 1).toLowerCase() + slo.substring(2).replace('\\', '/');
            }
            if (shell.equals("Cygwin")) {
                slo = "/cygdrive" + slo;
            } else if (shell.equals("Wsl")) {
                // A WSL network path loses its host and distribution segment, so
                // "\\wsl.localhost\Ubuntu\home\me" becomes "/home/me". The distribution root
                // itself becomes "/".
                if (slo.startsWith("\\\\wsl.localhost\\")) { // From Windows 11
                    slo = slo.replaceFirst("\\\\\\\\wsl\\.localhost\\\\[A-Za-z0-9_\\.-]*", "");
                    slo = slo.replace('\\', '/');
                    if (slo.isEmpty()) {
                        slo = "/";
                    }
                } else if (slo.startsWith("\\\\wsl$\\")) { // Prior to Windows 11
                    slo = slo.replaceFirst("\\\\\\\\wsl\\$\\\\[A-Za-z0-9_\\.-]*", "");
                    slo = slo.replace('\\', '/');
                    if (slo.isEmpty()) {
                        slo = "/";
                    }
                } else {
                    // Any other Wsl path, such as the already converted "/d/work", is reached
                    // through /mnt, giving "/mnt/d/work".
                    slo = "/mnt" + slo.replace('\\', '/');
                }
            }
            slo = FileObjectNames.quoteIfNeeded(slo);
        } else {
            slo = FileObjectNames.quoteIfNeeded(slo);
        }
        return slo;
    }

    static File toExistingDirectory(String lo) {
        // Make sure the directory exists
        if (lo.isBlank()) {
            // Blank input returns null. So does a path that does not exist or is not a directory,
            // and a URL that is rejected.
            return null;
        }
        if (lo.startsWith("file://")) { // URL
            try {
                // new File(URI) throws IllegalArgumentException for URIs it rejects, for example
                // ones with a host part. That exception leads to null here.
                File newDir = new File(new URI(lo));
                if (newDir.exists() && newDir.isDirectory()) {
                    return newDir;
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                return null;
            }
        } else { // File
            File newDir = new File(lo);
            if (newDir.exists() && newDir.isDirectory()) {
                return newDir;
            }
        }
        return null;
    }
}
