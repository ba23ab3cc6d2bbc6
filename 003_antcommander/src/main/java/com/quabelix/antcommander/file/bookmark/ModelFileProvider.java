/*
 * Registers a VFS provider whose file systems show the bookmarks of one Model. Names are parsed by
 * BookmarkFileNameParser, and every new file system receives the root name, the options and that
 * same model.
 */
package com.quabelix.antcommander.file.bookmark;

import com.quabelix.model.Model;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

/**
 * Virtual FileProvider based on a Model object
 */
public final class ModelFileProvider extends AbstractOriginatingFileProvider {
	
	/**
	 * These are navigation and content capabilities without create, delete or rename. The field is
	 * package-visible because both LayeredFileSystem and ModelFileSystem add this set.
	 */
	static final Collection<Capability> CAPABILITIES = Arrays.asList(Capability.GET_TYPE, 
			Capability.DIRECTORY_READ_CONTENT, Capability.GET_LAST_MODIFIED, 
			Capability.LAST_MODIFIED, Capability.LIST_CHILDREN, Capability.URI,
	            Capability.READ_CONTENT, Capability.WRITE_CONTENT);

    private final Model model;
    
    public ModelFileProvider(Model model) {
        super();
        this.model = model;
        // ModelFileSystem casts its root name to BookmarkFileName2, so names reaching it must come
        // from a parser that yields that type.
        setFileNameParser(new BookmarkFileNameParser());
    }

    @Override
    protected final FileSystem doCreateFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions)
            throws FileSystemException {
        final ModelFileSystem fs = new ModelFileSystem(rootName, fileSystemOptions, model);
        return fs;
    }

    @Override
	public final Collection<Capability> getCapabilities() {
		return CAPABILITIES;
	}

}
