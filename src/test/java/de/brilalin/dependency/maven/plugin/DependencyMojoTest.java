/*
 * Tests that DependencyMojo writes the project's dependencies as a flat JSON object. Each key is
 * "dependency." plus groupId, artifactId and type, joined by dots, with the classifier appended
 * when present, and each value is the version. The execute helper builds a MavenProject in a
 * temporary folder, fills the mojo's fields reflectively and runs it; the three tests then read
 * back the file or check the failure.
 */
package de.brilalin.dependency.maven.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DependencyMojoTest {

	/**
	 * A fresh directory for each test; pom.xml is placed there, so it is also the project's base
	 * directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savesEveryDependencyToAnAbsolutePathInANewFolder() throws Exception {
		File output = new File(folder.getRoot(), "out/nested/deps.json");
		// Neither out nor nested exists yet. The coordinate com.example:lib:1.0:jar:tests becomes
		// the key dependency.com.example.lib.jar.tests; the two coordinates with an empty
		// classifier get no suffix.
		execute(output.getAbsolutePath(), "junit:junit:4.13.2:jar:", "com.example:lib:1.0:jar:tests", "com.example:app:2.1:war:");
		Map<String, String> expected = new HashMap<>();
		expected.put("dependency.junit.junit.jar", "4.13.2");
		expected.put("dependency.com.example.lib.jar.tests", "1.0");
		expected.put("dependency.com.example.app.war", "2.1");
		assertEquals(expected, new ObjectMapper().readValue(output, Map.class));
	}

	@Test
	public void replacesAnOlderFileAtAPathRelativeToTheBaseDirectory() throws Exception {
		execute("classes/deps.json", "junit:junit:4.13.2:jar:");
		// Same path again: the expected map holds only the slf4j entry, so the file is
		// overwritten, not merged.
		execute("classes/deps.json", "org.slf4j:slf4j-api:2.0.0:jar:");
		Map<String, String> expected = new HashMap<>();
		expected.put("dependency.org.slf4j.slf4j-api.jar", "2.0.0");
		assertEquals(expected, new ObjectMapper().readValue(new File(folder.getRoot(), "classes/deps.json"), Map.class));
	}

	@Test
	public void failsWhenThePathRunsThroughARegularFile() throws Exception {
		// A regular file cannot contain v.json, so writing beneath it must fail.
		folder.newFile("pom.xml");
		try {
			execute("pom.xml/v.json");
			// fail() throws AssertionError, which the catch below does not swallow.
			fail();
		} catch (MojoExecutionException e) {
			assertEquals("Failed to execute dependency-maven-plugin", e.getMessage());
		}
	}

	// each coordinate is groupId:artifactId:version:type:classifier; the fields are set the way Maven injects them
	private void execute(String path, String... coordinates) throws Exception {
		MavenProject project = new MavenProject();
		// The pom's parent, the temporary root, is where a relative output path like
		// classes/deps.json ends up.
		project.setFile(new File(folder.getRoot(), "pom.xml"));
		for (String coordinate : coordinates) {
			// The limit -1 keeps the trailing empty field, so "junit:junit:4.13.2:jar:" still
			// yields five parts and parts[4] exists.
			String[] parts = coordinate.split(":", -1);
			Dependency dependency = new Dependency();
			dependency.setGroupId(parts[0]);
			dependency.setArtifactId(parts[1]);
			dependency.setVersion(parts[2]);
			dependency.setType(parts[3]);
			dependency.setClassifier(parts[4].isEmpty() ? null : parts[4]);
			project.getDependencies().add(dependency);
		}
		DependencyMojo mojo = new DependencyMojo();
		// setAccessible lets these fields be filled whatever their visibility.
		Field projectField = DependencyMojo.class.getDeclaredField("project");
		projectField.setAccessible(true);
		projectField.set(mojo, project);
		Field pathField = DependencyMojo.class.getDeclaredField("dependencyPropertiesOutputFilePath");
		pathField.setAccessible(true);
		pathField.set(mojo, path);
		mojo.execute();
	}
}
