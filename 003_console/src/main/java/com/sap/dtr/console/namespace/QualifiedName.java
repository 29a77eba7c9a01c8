package com.sap.dtr.console.namespace;

import com.sap.dtr.cmdlinefwk.CommandLineException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Map;

// NOTE: QualifiedName must be abstract!!!
abstract class QualifiedName {

	protected final Namespace namespace;
	protected final String name;

	
	/**
	 * Fills each public field whose declared type is exactly the subclass. The field name is split
	 * at its first underscore: prefix "DAV" selects Namespace.DAV, any other prefix selects XCM.
	 * The remainder, with underscores turned into hyphens, is the local name. Example:
	 * XCM_name_conflict gives XCM and "name-conflict".
	 */
	protected static void assignQualifiedNameFieldValues(Class subclass) {
		try {
			Field[] fields = subclass.getFields();
			for (int i=0; i < fields.length; i++){
				Field field = fields[i];
				if (field.getType().equals(subclass)) {
					String fieldName = field.getName();
					// A matching field needs an underscore; without one, substring throws and the
					// subclass fails to initialise.
					int separator = fieldName.indexOf('_');
					String prefix = fieldName.substring(0, separator);
					Namespace namespace = null;
					if(prefix.equals("DAV")){
						namespace = Namespace.DAV;
					}else {
						namespace = Namespace.XCM;
					} 
					String localName = fieldName.substring(separator + 1);
					String originalName = localName.replace('_', '-');
					// The subclass needs a public (Namespace, String) constructor; otherwise
					// NoSuchMethodException is rethrown.
					Constructor constructor = subclass.getConstructor(new Class[]{Namespace.class, String.class});
					constructor.newInstance(new Object[]{namespace, originalName});
					Object qualifiedName = constructor.newInstance(new Object[]{namespace, originalName});
					field.set(null, qualifiedName);
				}
			}
		} catch (IllegalArgumentException e) {
			// Reflection failures are rethrown unchecked so they surface from the static
			// initialiser.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a new property name according to the QName syntax.
	 * If a colon is present in the given name, the substring before the colon
	 * is resolved to a namespace which becomes the namespace of the returned QualifiedName.
	 * The substring after the colon becomes the name of the returned QualifiedName.
	 * If no colon is present, the namespace is treated as DAV and the name is returned as is.
	 * @param qName 
	 * @param aliasMap Mapping of namespace prefixes to namespaces, or <tt>null</tt> if no mapping is given.
	 * @return Returns a new QualifiedName initialized with the given parameters.
	 */
	public static com.sap.dtr.console.namespace.PropertyName getByQName(String qName, Map aliasMap) {
		Namespace namespace;
		final String name;
		// Splits at the first colon, so "XCM:a:b" gives alias XCM and name "a:b". Built-in aliases
		// take precedence over aliasMap.
		int index = qName.indexOf(':');
		if (index != -1) {
			String alias = qName.substring(0,index);
			name = qName.substring(index+1);
			namespace = Namespace.getByAlias(alias);
			if (namespace == null && aliasMap != null) {
				namespace = (Namespace) aliasMap.get(alias);
			}
			// An unknown alias is an error rather than a fallback to DAV.
			if(namespace == null) {
				throw new CommandLineException(MessageFormat.format(Messages.getString("QualifiedName.NamespaceAliasNotBoundToNamespace"), //$NON-NLS-1$
				                                                    new String[] {alias}));        		
			}
		} else {
			namespace = Namespace.DAV;
			name = qName;
		}
		return new com.sap.dtr.console.namespace.PropertyName(namespace, name);
	}
	
	public static com.sap.dtr.console.namespace.PropertyName getByQName(String qName) {
		return getByQName(qName, null);
	}

	protected QualifiedName(Namespace namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final Namespace getNamespace() {
		return namespace;
	}

	/**
	 * Uses the alias, not the URI: DAV with "displayname" gives "DAV:displayname".
	 */
	public final String qName() {
		return namespace.getAlias() + ":" + name;
	}

	public final boolean equals(Object otherName) {
		QualifiedName other = (QualifiedName) otherName;
		return namespace.equals(other.namespace) && name.equals(other.name);
	}

	public final boolean equals(Namespace namespace, String name) {
		return this.namespace.equals(namespace) && this.name.equals(name);
	}

	/**
	 * Combines URI and name, the same two parts equals compares, so equal names hash alike.
	 */
	public final int hashCode() {
		return (namespace.getNamespace() + name).hashCode();
	}

	public final String toString() {
		return qName();
	}
}
