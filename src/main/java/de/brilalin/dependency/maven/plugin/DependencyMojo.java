/*
 * Maven goal "save", bound by default to the initialize phase, records the version of each
 * dependency declared directly in the project model. createVersionProperties builds keys prefixed
 * with "dependency." mapped to versions, gernerateOutputFile picks the target path, and execute
 * replaces any existing file with a pretty-printed JSON form. Failures while writing surface as a
 * MojoExecutionException.
 */
package de.brilalin.dependency.maven.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "save", defaultPhase = LifecyclePhase.INITIALIZE)
public class DependencyMojo extends AbstractMojo {

	@Parameter(defaultValue = "${project}", readonly = true, required = true)
	private MavenProject project;

	/**
	 * A relative value is resolved against the project base directory, not the working directory.
	 */
	@Parameter(defaultValue="${project.build.outputDirectory}/dependencies.properties")
	private String dependencyPropertiesOutputFilePath;

	private static final String PROPERTY_PREFIX = "dependency.";

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		Properties versionProperties = createVersionProperties(project.getDependencies());
		File propertiesFile = gernerateOutputFile(project.getBasedir(),dependencyPropertiesOutputFilePath);
		if(propertiesFile.exists()) {
			getLog().debug(propertiesFile.getAbsolutePath() + " already exists.. Deleting old version.");
			propertiesFile.delete();
		}
		try {
			// Missing parent directories are created, so a clean build without an output directory
			// can still write the file.
			Files.createParentDirs(propertiesFile);
			// The platform default charset is used, so the bytes written can differ between build
			// machines.
			Writer outputWriter = new OutputStreamWriter(new FileOutputStream(propertiesFile), Charset.defaultCharset());
			// the properties are written as pretty-printed JSON
			ObjectMapper mapper = new ObjectMapper();
			mapper.writerWithDefaultPrettyPrinter().writeValue(outputWriter, versionProperties);
			outputWriter.close();
		} catch (Exception e) {
			throw new MojoExecutionException("Failed to execute dependency-maven-plugin", e);

		}

	}

	private static Properties createVersionProperties(List<Dependency> dependencies) {
		Properties properties = new Properties();
		for (Dependency dependency : dependencies) {
			// Keys that collide overwrite each other, so the later dependency's version wins.
			properties.put(createPropertiesKey(dependency), dependency.getVersion());
		}
		return properties;
	}

	private static String createPropertiesKey(Dependency dependency) {
		// The management key joins groupId, artifactId and type (plus classifier when set) with
		// colons, so org.example:lib:jar becomes dependency.org.example.lib.jar.
		return PROPERTY_PREFIX + dependency.getManagementKey().replaceAll(":", ".");
	}
	
	// an absolute path is used as is, a relative one is resolved against the base directory
	private static File gernerateOutputFile (File baseFile,String pathName) {
		File file = new File(baseFile,pathName);
		File current = new File(pathName);
		
		if(current.isAbsolute()) {
			return current;
		}
		
		return file;
	}
}
