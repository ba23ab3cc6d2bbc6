package com.quabelix.antcommander;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs in the running commander: started once per test class, as AntCommander.main starts it, in a
 * temporary home; after each test, every question it asked must have been answered.
 */
public abstract class CommanderTest {

	@TempDir
	protected static Path home;
	protected static Commander commander;

	@BeforeAll
	static void startInTemporaryHome() throws Exception {
		commander = Commander.start(home);
	}

	@AfterEach
	void everyDialogWasAnswered() throws Exception {
		assertEquals(List.of(), Commander.closeDialogs());
	}

	/** A new folder of that name in the home. */
	protected static Path folder(String name) throws Exception {
		return Files.createDirectories(home.resolve(name));
	}
}
