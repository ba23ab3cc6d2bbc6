package com.quabelix.antcommander.file;

import static com.quabelix.antcommander.Commander.OK;
import static com.quabelix.antcommander.Commander.dialog;
import static com.quabelix.antcommander.Commander.find;
import static com.quabelix.antcommander.Commander.onEdt;
import static com.quabelix.antcommander.Commander.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quabelix.antcommander.Commander;
import com.quabelix.antcommander.file.github.GitHubFileProvider;
import com.quabelix.stubs.github.GitHubApiServer;

import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GitHub file system, begun behind the licence check, against the API stand-in serving a folder. */
class GitHubJobsTest {

	@TempDir
	static Path home;

	/** Go to GitHub lists a repository; a folder is entered and a file of it copied to the other panel. */
	@Test
	void repositoryIsBrowsedAndAFileCopied() throws Exception {
		Path repo = Files.createDirectories(home.resolve("api/octo/tools/docs"));
		Files.writeString(repo.resolveSibling("README.md"), "# tools");
		Files.writeString(repo.resolve("guide.txt"), "x".repeat(100) + " read me");
		Path local = Files.createDirectories(home.resolve("local"));
		try (GitHubApiServer api = new GitHubApiServer(home.resolve("api"), 0)) {
			System.setProperty("github.api.url", api.getUrl());
			Commander commander = Commander.start(home);
			// The free edition has no github: file system
			assertFalse(VfsFileManager.getManager().hasProvider("github"));
			// As VfsFileManager.getManager registers it in the pro edition
			VfsFileManager.getManager().addProvider("github", new GitHubFileProvider());
			commander.open(1, local);
			commander.run("GoToGithub", 0);
			Dialog go = dialog("GitHubCreate");
			onEdt(() -> {
				find(go, JTextField.class).get(0).setText("https://github.com/octo/tools");
				return null;
			});
			press(go, OK);
			commander.waitForNames(0, "README.md", "docs");
			commander.doubleClick(0, "docs");
			commander.waitForNames(0, "guide.txt");
			commander.select(0, "guide.txt");
			commander.run("CopyFiles", 0);
			press(dialog("Copy to"), "Copy");
			commander.waitForNames(1, "guide.txt");
			assertEquals("x".repeat(100) + " read me", Files.readString(local.resolve("guide.txt")));
		}
	}
}
