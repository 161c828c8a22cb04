/*
 * Extends the JDT Java builder so that sub-builders contributed through an extension point run
 * around each build. checkInit creates the sub-builders on first use and looks up their preBuild
 * and postBuild methods by reflection. build then calls each preBuild, then the inherited Java
 * build, then each postBuild. The extension elements and methods are static and shared by all
 * instances, while each instance holds its own sub-builder objects, matched to the methods by
 * array position.
 */
package com.bea.wstudio.javabuilderx;

import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.internal.core.builder.JavaBuilder;

public class JavaBuilderX extends JavaBuilder {

	private static IConfigurationElement[] mSubBuildersElements;
	private static Method[] mPreBuildMethods;
	private static Method[] mPostBuildMethods;
	private Object[] mSubBuilders;
	
	private static final String PRE_BUILD_METHOD = "preBuild";
	private static final String POST_BUILD_METHOD = "postBuild";
	/**
	 * Exact parameter list each sub-builder's preBuild and postBuild must declare.
	 */
	private static final Class[] METHOD_PARAMS = new Class[]{
		IProject.class,
		IResourceDelta.class,
		IProgressMonitor.class
	};
	
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		checkInit();
		IProject project = getProject();
		
		// A full build has no delta to hand to the sub-builders
		IResourceDelta delta = (kind == FULL_BUILD) ? null : getDelta(project);
		
		for (int i = 0; i < mPreBuildMethods.length; i++)
		{
			try {
				// Any failure is printed and skipped, so one sub-builder cannot stop the others or
				// the Java build.
				mPreBuildMethods[i].invoke(mSubBuilders[i], project, delta, monitor);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		
		IProject[] result = super.build(kind, args, monitor);
		
		for (int i = 0; i < mPostBuildMethods.length; i++)
		{
			try {
				mPostBuildMethods[i].invoke(mSubBuilders[i], project, delta, monitor);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	private void checkInit() {
		// Initialization runs once per builder instance.
		if (mSubBuilders != null)
			return;
		if (mSubBuildersElements == null) {
			mSubBuildersElements = Platform.getExtensionRegistry().getConfigurationElementsFor("com.m7.nitrox.javabuilderx");
		}
		mSubBuilders = new Object[mSubBuildersElements.length];
		for (int i = 0; i < mSubBuilders.length; i++) {
			try {
				mSubBuilders[i] = mSubBuildersElements[i].createExecutableExtension("class");
			} catch (CoreException e) {
				e.printStackTrace();
				// One failed instantiation discards every sub-builder, so this instance runs no
				// hooks.
				mSubBuilders = new Object[0];
				break;
			}
		}
		if (mPreBuildMethods == null) {
			mPreBuildMethods = new Method[mSubBuilders.length];
			mPostBuildMethods = new Method[mSubBuilders.length];
			for (int i = 0; i < mSubBuilders.length; i++) {
				try {
					// getDeclaredMethod finds only methods declared by the class itself, not
					// inherited ones.
					mPreBuildMethods[i] = mSubBuilders[i].getClass().getDeclaredMethod(PRE_BUILD_METHOD , METHOD_PARAMS);
					mPostBuildMethods[i] = mSubBuilders[i].getClass().getDeclaredMethod(POST_BUILD_METHOD, METHOD_PARAMS);
				} catch (Exception e) {
					e.printStackTrace();
					// A missing method disables all hooks; the arrays are static and now non-null,
					// so the lookup is not retried.
					mPreBuildMethods = mPostBuildMethods = new Method[0];
					return;
				}
			}
		}
	}
}
