// Stand-in (stubs/vfs-smb): a file or folder of an SMB share, read and written through jcifs.
package org.apache.commons.vfs2.provider.smb;

import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.GenericFileName;

class SmbFileObject extends AbstractFileObject<SmbFileSystem> {

    SmbFileObject(AbstractFileName name, SmbFileSystem fileSystem) {
        super(name, fileSystem);
    }

    /** jcifs names folders with a trailing '/'. */
    private SmbFile smbFile(boolean folder) throws Exception {
        GenericFileName name = (GenericFileName) getName();
        String path = name.getPathDecoded();
        String url = "smb://" + name.getHostName() + ":" + name.getPort() + path + (folder && !path.endsWith("/") ? "/" : "");
        return new SmbFile(url, getAbstractFileSystem().getAuthentication());
    }

    @Override
    protected FileType doGetType() throws Exception {
        SmbFile file = smbFile(false);
        if (!file.exists()) {
            return FileType.IMAGINARY;
        }
        return file.isDirectory() ? FileType.FOLDER : FileType.FILE;
    }

    @Override
    protected String[] doListChildren() throws Exception {
        String[] names = smbFile(true).list();
        for (int i = 0; i < names.length; i++) {
            // Shares and folders come back with a trailing '/'
            if (names[i].endsWith("/")) {
                names[i] = names[i].substring(0, names[i].length() - 1);
            }
        }
        return names;
    }

    @Override
    protected long doGetContentSize() throws Exception {
        return smbFile(false).length();
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception {
        return smbFile(false).lastModified();
    }

    @Override
    protected InputStream doGetInputStream(int bufferSize) throws Exception {
        return smbFile(false).getInputStream();
    }

    @Override
    protected OutputStream doGetOutputStream(boolean append) throws Exception {
        return new SmbFileOutputStream(smbFile(false), append);
    }

    @Override
    protected void doCreateFolder() throws Exception {
        smbFile(true).mkdir();
    }

    @Override
    protected void doDelete() throws Exception {
        smbFile(getType() == FileType.FOLDER).delete();
    }

    @Override
    protected void doRename(FileObject newFile) throws Exception {
        boolean folder = getType() == FileType.FOLDER;
        smbFile(folder).renameTo(((SmbFileObject) newFile).smbFile(folder));
    }
}
