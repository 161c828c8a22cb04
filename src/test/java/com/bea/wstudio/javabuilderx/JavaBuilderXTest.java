/*
 * Checks that a project whose build spec holds only the JavaBuilderX builder gets its sources
 * compiled on full and incremental builds. It also checks that the builder calls every
 * SubBuilder's preBuild before compiling and postBuild after. The builder creates the SubBuilder
 * instances itself, so they report through the static calls list and read the static failing
 * switch.
 */
package com.bea.wstudio.javabuilderx;

import static org.eclipse.core.resources.IncrementalProjectBuilder.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.jdt.core.*;
import org.junit.jupiter.api.Test;

public class JavaBuilderXTest {

	/**
	 * Each entry holds the hook, the delta's resource or null, and whether bin/First.class existed
	 * then, for example "pre P/hooks true".
	 */
	static final List<String> calls = new ArrayList<>();
	static boolean failing;

	/** Contributed twice by fragment.xml. */
	public static class SubBuilder {
		public void preBuild(IProject project, IResourceDelta delta, IProgressMonitor monitor) {
			record("pre", project, delta);
			// In throwingHookIsOnlyLogged, the second pre hook and both post hooks still run after
			// this throw, and First.class is still written.
			if (failing)
				throw new IllegalStateException();
		}

		public void postBuild(IProject project, IResourceDelta delta, IProgressMonitor monitor) {
			record("post", project, delta);
		}

		private void record(String hook, IProject project, IResourceDelta delta) {
			calls.add(hook + " " + (delta == null ? null : delta.getResource()) + " " + project.getFile("bin/First.class").exists());
		}
	}

	/** A Java project built only by JavaBuilderX, after a full build of its one source. */
	private IProject create(String name) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription settings = workspace.getDescription();
		// With auto-build off, only the explicit build calls run the builder, so calls records
		// just their hooks.
		settings.setAutoBuilding(false);
		workspace.setDescription(settings);
		IProject project = workspace.getRoot().getProject(name);
		IProjectDescription description = workspace.newProjectDescription(name);
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		ICommand command = description.newCommand();
		command.setBuilderName("com.bea.wstudio.javabuilderx.builder");
		// No JDT builder is added, so any compiled class must come from JavaBuilderX.
		description.setBuildSpec(new ICommand[] { command });
		project.create(description, null);
		project.open(null);
		// The project root is the source folder, and the running JRE's jrt-fs.jar supplies the
		// system classes.
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath()),
			JavaCore.newLibraryEntry(new Path(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null) }, null);
		project.getFile("First.java").create("class First {}".getBytes(), true, false, null);
		// Clears entries left by earlier tests, because calls is static.
		calls.clear();
		project.build(FULL_BUILD, null);
		return project;
	}

	private void changeAndBuild(IProject project) throws CoreException {
		project.getFile("First.java").setContents("class First {} class Second {}".getBytes(), true, false, null);
		project.build(INCREMENTAL_BUILD, null);
	}

	@Test
	public void compilesOnFullAndIncrementalBuilds() throws CoreException {
		IProject project = create("compile");
		assertTrue(project.getFile("bin/First.class").exists());
		changeAndBuild(project);
		assertTrue(project.getFile("bin/Second.class").exists());
	}

	@Test
	public void callsHooksAroundTheJavaBuild() throws CoreException {
		changeAndBuild(create("hooks"));
		// Each hook appears twice because of the two contributions. The full build passes a null
		// delta, and First.class appears between pre and post; the incremental build passes the
		// project's delta.
		assertEquals(List.of("pre null false", "pre null false", "post null true", "post null true",
			"pre P/hooks true", "pre P/hooks true", "post P/hooks true", "post P/hooks true"), calls);
	}

	@Test
	public void throwingHookIsOnlyLogged() throws CoreException {
		failing = true;
		create("failing");
		failing = false;
		assertEquals(List.of("pre null false", "pre null false", "post null true", "post null true"), calls);
	}
}
