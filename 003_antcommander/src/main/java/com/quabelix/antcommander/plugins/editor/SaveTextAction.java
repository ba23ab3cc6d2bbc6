/*
 * Saves the text of an editor panel to a VFS file, either straight to the panel's current location
 * or to a file picked in a chooser. perform picks the path from the action's DEFAULT value
 * ("SaveText" or "SaveAsText") and from the state of the current location. Both paths write
 * through writeFile, which chooses the encoding and how the bytes are written. After a successful
 * write the panel's "TextChanged" param is cleared. guessExtension is a separate static helper
 * that maps the start of a text to a file extension.
 */
package com.quabelix.antcommander.plugins.editor;

import com.quabelix.actions.DefaultAction;
import com.quabelix.antcommander.actions.ActionUtils;
import com.quabelix.antcommander.browse.cloud.VFSFileChooser;
import com.quabelix.antcommander.file.FileObjectNames;
import com.quabelix.antcommander.file.FileObjectUtils;
import com.quabelix.antcommander.file.VfsFileManager;
import com.quabelix.antcommander.plugins.LocationModel;
import com.quabelix.model.Model;
import com.quabelix.ui.DialogUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

public final class SaveTextAction extends DefaultAction {
	public SaveTextAction(Model<?> parent, String id) {
		super(parent, id);
		ActionUtils.setPanelClass(this, AbstractEditorPanel.class);
	}

	@Override
	protected final boolean perform(ActionEvent ae) throws Exception {
		AbstractEditorPanel filePanel = (AbstractEditorPanel) ActionUtils.getActionPanel(this);
		JTextComponent textArea = filePanel.getEditorPane();
		LocationModel panelModel = filePanel.getModel();

		FileObject destination = panelModel.getLocation();
		// Saves directly only when the id is "SaveText" and the location is an existing plain file
		// that FileObjectUtils does not report as read-only; a failed write stops here with false.
		if (getValue(Action.DEFAULT).equals("SaveText") && destination != null && destination.getType() == FileType.FILE && !FileObjectUtils.isReadOnly(destination)) {
			if (!writeFile(destination, textArea)) {
				return false;
			}
			filePanel.getModel().setParam("TextChanged", null);
		}

		// For "SaveText" this is the negation of the direct-save test, so exactly one of the two
		// blocks runs. "SaveAsText" always goes through the chooser, and any other id runs neither
		// block.
		if (getValue(Action.DEFAULT).equals("SaveAsText") || (getValue(Action.DEFAULT).equals("SaveText") && (destination == null || destination.getType() != FileType.FILE || FileObjectUtils.isReadOnly(destination)))) {
			VFSFileChooser chooser = new VFSFileChooser(panelModel.getParent(), false, destination, "*");
			chooser.putClientProperty("Window.RelativeComponent", textArea); // store the component
			WindowUtils.showDialog(this, chooser);
			if (!WindowUtils.isApproved(chooser)) {
				return false;
			}
			destination = chooser.getFile();
			if (!writeFile(destination, textArea)) {
				return false;
			}
			panelModel.setParam("TextChanged", null);
			// The location changes only after the write succeeded, so a cancelled or failed
			// save-as leaves the panel's location as it was.
			panelModel.resolveLocation(destination);
		}
		if (filePanel.getStatusBar() != null) {
			filePanel.getStatusBar().refreshContent();
		}
		return true;
	}

	/** Writes the text, or says the file is not writable and returns false. */
	private boolean writeFile(FileObject destination, JTextComponent textArea) throws IOException {
		if (!destination.isWriteable()) {
			DialogUtils.showMessage(getModel(), textArea, "FileNotWritable", new String[] {FileObjectNames.getDecodedBaseName(destination)});
			return false;
		}
		// The "Encoding" param defaults to UTF-8, and a value of "AutoDetect" is also written as
		// UTF-8.
		String encoding = getModel().getParamOrDefault("Encoding", "UTF-8");
		if ("AutoDetect".equals(encoding)) {
			encoding = "UTF-8"; // Use default
		}

		// S3 objects are matched by simple class name; their whole text is encoded into one byte
		// array and handed to VfsFileManager.writeBytes instead of being streamed.
		if (destination.getClass().getSimpleName().equals("S3FileObject")) {
			VfsFileManager.writeBytes(destination, textArea.getText().getBytes(encoding));
		} else {
			// Other file systems stream the document through a writer in the chosen encoding;
			// try-with-resources closes the stream and the content before the VFS caches are
			// cleared.
			try (FileContent content = destination.getContent();
					OutputStream os = content.getOutputStream()) {
				Writer out = new OutputStreamWriter(os, encoding);
				textArea.write(out);
			}
			FileObjectUtils.clearCaches(destination); // Clear VFS cache
		}
		return true;
	}

	/**
	 * Checks the prefixes in a fixed order and returns the first match, so "<?xml ... <html>"
	 * gives "xml". JSON needs both a matching first and last bracket: "[1,2]" gives "json", but
	 * "[1,2] x" gives "txt".
	 */
	public static String guessExtension(String content) {
		if (StringUtils.startsWithAny(content, new String[] {"<?xml"})) {
			return "xml";
		}
		if (StringUtils.startsWithAny(content, new String[] {"<!DOCTYPE html>", "<html ", "<html>"})) {
			return "html";
		}
		if (StringUtils.startsWithAny(content, new String[] {"echo ", "@echo "})) {
			return "bat";
		}
		if (StringUtils.startsWithAny(content, new String[] {"#include <"})) {
			return "cpp";
		}
		if (StringUtils.startsWithAny(content, new String[] {"using "})) {
			return "cs";
		}
		if (StringUtils.startsWithAny(content, new String[] {"import ", "package "})) {
			return "java";
		}
		if (StringUtils.startsWithAny(content, new String[] {"<?PHP", "<?php"})) {
			return "php";
		}
		if (content.startsWith("{") && content.endsWith("}")) {
			return "json";
		}
		if (content.startsWith("[") && content.endsWith("]")) {
			return "json";
		}
		return "txt";
	}
}
