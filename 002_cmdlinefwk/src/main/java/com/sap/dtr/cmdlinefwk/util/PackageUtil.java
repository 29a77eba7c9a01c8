package com.sap.dtr.cmdlinefwk.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PackageUtil
{
	/**
	 * <p>Returns a <code>String</code> array which contains the names of the files
	 * in the requested package, resolved with the class loader of this
	 * {@link PackageUtil} class.
	 * </p>
	 * 
	 * <P>The package is first looked up as a directory in the file system, then
	 * as an entry of a JAR file, and finally through an Eclipse OSGi bundle
	 * connection, if that class is available.
	 * </P>
	 *
	 * @param packageName The package name for which the file list
	 * 					  should be determined
	 * @return 	The details of the file list as an array of Strings, or null if
	 * 			the package location is of an unsupported kind
	 * @throws RuntimeException if the package cannot be resolved or its files
	 * 			cannot be listed
	 */
	public static String[] listFiles(String packageName)
	{
		// ClassLoader.getResource takes names without a leading slash.
		if (packageName.startsWith("/"))
		{
			packageName = packageName.substring(1);
		}
		// Turns "com.sap.dtr" into "com/sap/dtr".
		packageName = packageName.replace('.', '/');

		URL packageURL = PackageUtil.class.getClassLoader().getResource(packageName);		
		if (packageURL == null)
		{
			throw new RuntimeException("Failed to obtain URL for the resource : " + packageName +
				   ". Check if the JAR has been packaged with folders");
		}
		else
		{
			// Try the package as a directory in the file system
			try
			{
				// new File(URI) throws for anything but a file: URL, and the catch below sends
				// those on to the connection lookup.
				File packageDir = new File(new URI(packageURL.toString()));
				if (packageDir.exists())
				{
					// Unlike the JAR lookup, this also returns the names of sub-directories.
					return packageDir.list();
				}
			}
			catch (Exception e)
			{
				// Not a file URL; fall through to the connection based lookup
			}
		}
				
		// Try the package through its URL connection
		try
		{
			URLConnection urlConnection = packageURL.openConnection();
			// With caching off, getJarFile hands back a JarFile that can be closed afterwards
			// without closing a cached one. setDefaultUseCaches also changes the default for
			// URLConnections created later.
			urlConnection.setUseCaches(false);
			urlConnection.setDefaultUseCaches(false);
			if (urlConnection instanceof JarURLConnection)
			{
				return listFilesInJaredPackage((JarURLConnection) urlConnection);
			}
			else
			{
				// Try an Eclipse OSGi bundle connection
				try {
					// The class is loaded by name, so no compile-time dependency on OSGi is
					// needed. Without it the result is null.
					Class clazz = Class.forName("org.eclipse.osgi.framework.internal.core.BundleURLConnection");
					if (!clazz.isInstance(urlConnection))
					{
						return null;
					}
					else 
					{
						return listFilesInEclipseBundle(clazz, urlConnection);					
					}
				}
				catch (ClassNotFoundException e) // Bundle connection class not available
				{
					return null;
				}
			}			
		}
		catch (IOException e)
		{
			throw new RuntimeException("Failed to list the files in the jar", e);
		}		
	}

	private static String[] listFilesInJaredPackage(JarURLConnection urlConnection) throws IOException
	{
		String packageEntry = urlConnection.getEntryName();
		if (packageEntry.endsWith("/"))
		{
			// The trailing slash is dropped so the separator sits exactly at index
			// packageEntry.length().
			packageEntry = packageEntry.substring(0, packageEntry.length() - 1);
		}
		JarFile jarFile = urlConnection.getJarFile();
		try
		{
			Enumeration e = jarFile.entries();
			List files = new ArrayList();
			while (e.hasMoreElements())
			{
				JarEntry entry = (JarEntry) e.nextElement();
				String entryName = entry.getName();
				// Only files directly inside the package, not in sub-packages
				if (!(entry.isDirectory()) && entryName.startsWith(packageEntry) && 
					entryName.lastIndexOf('/') == packageEntry.length())
				{
					String fileName = entryName.substring(packageEntry.length() + 1);
					files.add(fileName);
				}
			}
			// An empty array is returned when the package has no direct files.
			return (String[]) files.toArray(new String[files.size()]);
		}				
		finally
		{
			// Close the jar file
			if (jarFile != null)
			{
				jarFile.close();
			}
		}		
	}
	
	private static String[] listFilesInEclipseBundle(Class bundleURLConnectionClazz,
													 URLConnection urlConnection) throws IOException
	{
		try 
		{
			// The call goes through reflection on the class passed in, and any failure is rethrown
			// as a RuntimeException.
			Method getLocalURLMethod = bundleURLConnectionClazz.getMethod("getLocalURL", (Class[]) null);
			Object object = getLocalURLMethod.invoke(urlConnection, (Object[]) null);
			if (!(object instanceof URL))
			{
				return null;
			}
			URLConnection localURLConnection = ((URL) object).openConnection();
			// Only bundles backed by a JAR are listed; any other local form gives null.
			if (!(localURLConnection instanceof JarURLConnection))
			{
				return null;
			}
			return listFilesInJaredPackage((JarURLConnection) localURLConnection);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Could not get the list of files from the BundleURLConnection class", e);
		}
	}
}
