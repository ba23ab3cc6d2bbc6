/*
 * Builds fake Maven repository and Gradle daemon folders under a temporary user.home, with each
 * file and its folder dated a chosen number of days back. It then drives M2RepoCleaner through its
 * named actions and checks which files its table lists and which stay on disk. Actions run on the
 * Swing event thread through invokeAndWait. Table contents change later, so waitFor polls the
 * visible rows on that thread until they equal the expected set. Other cases check how the show
 * parameters switch each other off and persist, and which files of one version folder form a
 * group.
 */
package com.quabelix.antcommander.m2repocleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.model.Model;
import com.quabelix.ui.components.table.AdvancedTable;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class M2RepoCleanerTest {
	/**
	 * Paths under the temporary home, relative so that files() can compare them directly.
	 */
	private static final String REPO = ".m2/repository/org/demo/";
	@TempDir
	Path home;
	private String userHome;

	@BeforeEach
	void useTemporaryHome() {
		// user.home is swapped before the cleaner is created in each case and put back afterwards,
		// so the fake .m2 and .gradle folders are the ones scanned.
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	void listsAndDeletesOldVersionsSnapshotsAndDaemonLogs() throws Exception {
		// lib has an old 1.0 (30 days, with _remote.repositories) and a newer 2.0 (10 days); only
		// 1.0 is expected in the first listing.
		file(REPO + "lib/1.0/lib-1.0.jar", 30);
		file(REPO + "lib/1.0/lib-1.0.pom", 30);
		file(REPO + "lib/1.0/_remote.repositories", 30);
		file(REPO + "lib/2.0/lib-2.0.jar", 10);
		file(REPO + "lib/2.0/lib-2.0.pom", 10);
		// Two timestamped builds of one snapshot version; the older build (5 days) is listed and
		// the newer (3 days) is not.
		file(REPO + "snap/1.0-SNAPSHOT/snap-1.0-20240101.120000-1.jar", 5);
		file(REPO + "snap/1.0-SNAPSHOT/snap-1.0-20240101.120000-1.pom", 5);
		file(REPO + "snap/1.0-SNAPSHOT/snap-1.0-20240102.120000-2.jar", 3);
		file(REPO + "snap/1.0-SNAPSHOT/snap-1.0-20240102.120000-2.pom", 3);
		// Two daemon logs, 5 days and 0 days old; after ShowGradleDaemonLogs only the older one
		// joins the listing.
		file(".gradle/daemon/8.5/daemon-11.out.log", 5);
		file(".gradle/daemon/8.5/daemon-22.out.log", 0);
		M2RepoCleaner app = new M2RepoCleaner();
		Model model = app.getModel();
		AtomicReference<AdvancedTable<ArtifactGroup>> table = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			// The user interface, menu bar and toolbar are built on the event thread; the table is
			// taken from the component tree, and the others are called for their side effects
			// only.
			table.set(findTable(app.createUserInterface()));
			app.getMenuBar();
			app.getToolBar();
		});
		waitFor(() -> shown(table.get()).equals(Set.of("lib-1.0.jar", "snap-1.0-20240101.120000-1.jar")));

		SwingUtilities.invokeAndWait(() -> model.getActionContext().getAction("ShowGradleDaemonLogs").actionPerformed(null));
		waitFor(() -> shown(table.get()).equals(Set.of("lib-1.0.jar", "snap-1.0-20240101.120000-1.jar", "daemon-11.out.log")));

		SwingUtilities.invokeAndWait(() -> {
			List<ArtifactGroup> rows = table.get().getVisibleElements();
			// Rows are found by the base name of the group's file, so the selection does not
			// depend on the table's sort order.
			int row = rows.indexOf(rows.stream().filter(g -> g.getFile().getName().getBaseName().equals("lib-1.0.jar")).findFirst().get());
			table.get().setRowSelectionInterval(row, row);
			model.getActionContext().getAction("DeleteSelected").actionPerformed(null);
		});
		waitFor(() -> shown(table.get()).equals(Set.of("snap-1.0-20240101.120000-1.jar", "daemon-11.out.log")));
		assertFalse(Files.exists(home.resolve(REPO + "lib/1.0")));
		// Deleting the lib-1.0.jar group removed its whole folder: 11 files minus the jar, pom and
		// _remote.repositories leaves 8.
		assertEquals(8, files().size());

		// DeleteFound removes every listed group: the older snapshot build (2 files) and
		// daemon-11.out.log. That leaves the 5 paths below.
		SwingUtilities.invokeAndWait(() -> model.getActionContext().getAction("DeleteFound").actionPerformed(null));
		waitFor(() -> shown(table.get()).isEmpty());
		assertEquals(Set.of(REPO + "lib/2.0/lib-2.0.jar", REPO + "lib/2.0/lib-2.0.pom",
				REPO + "snap/1.0-SNAPSHOT/snap-1.0-20240102.120000-2.jar", REPO + "snap/1.0-SNAPSHOT/snap-1.0-20240102.120000-2.pom",
				".gradle/daemon/8.5/daemon-22.out.log"), files());

		// A 50-day-old 1.5 is older than the kept 2.0, so after Rescan it is the only listed file.
		file(REPO + "lib/1.5/lib-1.5.jar", 50);
		SwingUtilities.invokeAndWait(() -> model.getActionContext().getAction("Rescan").actionPerformed(null));
		waitFor(() -> shown(table.get()).equals(Set.of("lib-1.5.jar")));

		// A version changed an hour ago is kept, though a later one is the latest now
		file(REPO + "lib/1.8/lib-1.8.jar", 0);
		// file() has just dated this folder to now, so its time is set again afterwards for the
		// hour-old date to stick.
		Files.setLastModifiedTime(home.resolve(REPO + "lib/1.8"), FileTime.from(Instant.now().minus(1, ChronoUnit.HOURS)));
		file(REPO + "lib/1.9/lib-1.9.jar", 0);
		SwingUtilities.invokeAndWait(() -> model.getActionContext().getAction("Rescan").actionPerformed(null));
		// After the rescan, 1.5 and 2.0 are listed, while 1.8 and 1.9 are not.
		waitFor(() -> shown(table.get()).equals(Set.of("lib-1.5.jar", "lib-2.0.jar")));
	}

	@Test
	void filtersExcludeShowAllAndSavedChoicesSurviveARestart() {
		M2RepoCleaner app = new M2RepoCleaner();
		Model model = app.getModel();
		app.getMenuBar();
		app.getToolBar();
		// ShowOldVersions starts on. Turning ShowAllFiles on turns both ShowOld parameters off,
		// and turning ShowOldSnapshots back on turns ShowAllFiles off.
		assertEquals("true", model.getParam("ShowOldVersions"));
		model.setParam("ShowAllFiles", "true");
		assertEquals("false", model.getParam("ShowOldVersions"));
		assertEquals("false", model.getParam("ShowOldSnapshots"));
		model.setParam("ShowOldSnapshots", "true");
		assertEquals("false", model.getParam("ShowAllFiles"));
		model.saveSettings();

		// A fresh instance reads the saved choices. ShowOldVersions stays off as ShowAllFiles left
		// it, and ShowOldSnapshots stays on.
		M2RepoCleaner restarted = new M2RepoCleaner();
		restarted.getMenuBar();
		assertEquals("false", restarted.getModel().getParam("ShowOldVersions"));
		assertEquals("true", restarted.getModel().getParam("ShowOldSnapshots"));
	}

	@Test
	void groupsJoinTheFilesOfOneVersion() throws Exception {
		String dir = REPO + "x/1.0/";
		Stream.of("x-1.0.jar", "x-1.0.jar.sha1", "x-1.0.pom", "x-1.0-sources.jar", "_remote.repositories", "y-2.pom")
				.forEach(name -> file(dir + name, 1));
		FileObject folder = VFS.getManager().resolveFile(home.resolve(dir).toUri());
		assertTrue(ArtifactGroup.isCandidate(folder.resolveFile("x-1.0.jar")));
		// One version folder with a jar, its checksum, pom, sources jar, _remote.repositories and
		// an unrelated pom.
		assertFalse(ArtifactGroup.isCandidate(folder.resolveFile("x-1.0.pom")), "the jar's group lists its pom");
		assertTrue(ArtifactGroup.isCandidate(folder.resolveFile("y-2.pom")), "a pom without jar is listed");
		assertFalse(ArtifactGroup.isCandidate(folder.resolveFile("x-1.0.jar.sha1")));
		assertFalse(ArtifactGroup.isCandidate(folder.resolveFile("_remote.repositories")));
		// The version folder itself is no candidate, only files in it.
		assertFalse(ArtifactGroup.isCandidate(folder));
		assertEquals(Set.of("x-1.0.jar", "x-1.0.jar.sha1", "x-1.0.pom", "x-1.0-sources.jar"),
				names(new ArtifactGroup(folder.resolveFile("x-1.0.jar")).getFiles()));
		// With y-2.pom gone, x's group is the folder's only one, so _remote.repositories joins it;
		// the set checked just before lacked it.
		folder.resolveFile("y-2.pom").delete();
		assertTrue(names(new ArtifactGroup(folder.resolveFile("x-1.0.jar")).getFiles()).contains("_remote.repositories"),
				"_remote.repositories goes with the only group of its folder");
	}

	/**
	 * Writes 100 zero bytes and dates both the file and its parent folder ageInDays back; an
	 * IOException becomes unchecked so the helper can be used in lambdas.
	 */
	private void file(String path, int ageInDays) {
		try {
			Path file = home.resolve(path);
			Files.createDirectories(file.getParent());
			Files.write(file, new byte[100]);
			FileTime time = FileTime.from(Instant.now().minus(ageInDays, ChronoUnit.DAYS));
			Files.setLastModifiedTime(file, time);
			Files.setLastModifiedTime(file.getParent(), time);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Every regular file under the temporary home, as a relative path, leaving out whatever lies
	 * under .M2RepoCleaner.
	 */
	private Set<String> files() throws IOException {
		try (Stream<Path> walk = Files.walk(home)) {
			return walk.filter(Files::isRegularFile).map(p -> home.relativize(p).toString())
					.filter(p -> !p.startsWith(".M2RepoCleaner")).collect(Collectors.toSet());
		}
	}

	private static Set<String> names(List<FileObject> files) {
		return files.stream().map(f -> f.getName().getBaseName()).collect(Collectors.toSet());
	}

	private static Set<String> shown(AdvancedTable<ArtifactGroup> table) {
		return table.getVisibleElements().stream().map(g -> g.getFile().getName().getBaseName()).collect(Collectors.toSet());
	}

	@SuppressWarnings("unchecked")
	private static AdvancedTable<ArtifactGroup> findTable(Component c) {
		if (c instanceof AdvancedTable) {
			return (AdvancedTable<ArtifactGroup>) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				AdvancedTable<ArtifactGroup> table = findTable(child);
				if (table != null) {
					return table;
				}
			}
		}
		return null;
	}

	/**
	 * Polls the condition on the event thread every 50 ms, failing with "timed out" once 10
	 * seconds have passed without it holding.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		AtomicBoolean met = new AtomicBoolean();
		while (true) {
			SwingUtilities.invokeAndWait(() -> met.set(condition.getAsBoolean()));
			if (met.get()) {
				return;
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
