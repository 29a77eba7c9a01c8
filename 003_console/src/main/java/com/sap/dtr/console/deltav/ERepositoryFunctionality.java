/*
 * Holds a fixed set of RepositoryFunctionality constants, each built from a name string and, for
 * most, an array of further strings. Nothing here computes or checks anything; the values are
 * referenced by their constant names. The //$NON-NLS-n$ markers tell Eclipse string
 * externalization to leave the n-th string literal on a line untranslated. When adding or removing
 * an array entry, keep the markers in step with the literal count.
 */
package com.sap.dtr.console.deltav;

/**
 * Enumeration of all repository functionality that is statically available.
 */
public class ERepositoryFunctionality
{
	/**
	 * The five names in its list are matched by five NON-NLS markers on the same line.
	 */
	public static final RepositoryFunctionality ADMIN_OPERATIONS = new RepositoryFunctionality("admin-operations", //$NON-NLS-1$
		new String[] { "close-workspace", "reopen-workspace", "force-reopen-workspace", "delete-workspace", "garbage-collection" }); //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
	/**
	 * The versionsetgroup-support literal also appears in the backpropagation, integrate and
	 * workspace-query-report constants. Each occurrence is a separate literal, so editing one
	 * leaves the others unchanged.
	 */
	public static final RepositoryFunctionality ACTIVITY_QUERY_REPORT = new RepositoryFunctionality("activity-query-report", //$NON-NLS-1$
		new String[] { "contains-files", "activity-set", "versionsetgroup-support", "empty-dead-property" }); //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
	public static final RepositoryFunctionality AUTOMATIC_COLLISION_RESOLUTION = new RepositoryFunctionality("automatic-collision-resolution", //$NON-NLS-1$
		new String[] { "on-integrate-between-deletion-versions", "on-integrate-between-versions-with-the-same-content" }); //$NON-NLS-2$ //$NON-NLS-1$
	/**
	 * Built from a name only, with no string list, like fusion, multi-expand-property-report and
	 * revert.
	 */
	public static final RepositoryFunctionality BASELINE = new RepositoryFunctionality("baseline"); //$NON-NLS-1$
	public static final RepositoryFunctionality BACKPROPAGATION = new RepositoryFunctionality("backpropagation", //$NON-NLS-1$
		new String[] { "versionsetgroup-support" }); //$NON-NLS-1$
	public static final RepositoryFunctionality CHECK_OUT = new RepositoryFunctionality("check-out", //$NON-NLS-1$
		new String[] { "checked-out" }); //$NON-NLS-1$
	public static final RepositoryFunctionality EXPORT = new RepositoryFunctionality("export", //$NON-NLS-1$
		new String[] { "request-body" }); //$NON-NLS-1$
	public static final RepositoryFunctionality FUSION = new RepositoryFunctionality("fusion"); //$NON-NLS-1$
	public static final RepositoryFunctionality INTEGRATE = new RepositoryFunctionality("integrate", //$NON-NLS-1$
		new String[] { "versionsetgroup-support", "preview-only" }); //$NON-NLS-2$ //$NON-NLS-1$
	public static final RepositoryFunctionality INTEGRATION_REPORT = new RepositoryFunctionality("integration-report", //$NON-NLS-1$
		new String[] { "not-integrated-in-ws" }); //$NON-NLS-1$
	public static final RepositoryFunctionality LIST_ACTIVE_VERSIONS_REPORT = new RepositoryFunctionality("list-active-versions-report", //$NON-NLS-1$
		new String[] { "changed-versions-only", "with-content" }); //$NON-NLS-2$ //$NON-NLS-1$
	public static final RepositoryFunctionality LIST_COLLECTION_REPORT = new RepositoryFunctionality("list-collection-report", //$NON-NLS-1$
		new String[] { "end-of-response-resource", "isn", "patterns", "hide-folders", "file-version-sync" }); //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
	/**
	 * The constant is called MACRO but its name string is macros, so anything matching on the
	 * string has to use the plural form.
	 */
	public static final RepositoryFunctionality MACRO = new RepositoryFunctionality("macros", //$NON-NLS-1$
		new String[] { "preview", "propagation-list-support" }); //$NON-NLS-2$ //$NON-NLS-1$
	/**
	 * Its list repeats its own name string as the only entry.
	 */
	public static final RepositoryFunctionality MKVSGROUP = new RepositoryFunctionality("mkvsgroup", //$NON-NLS-1$
		new String[] { "mkvsgroup" }); //$NON-NLS-1$
	public static final RepositoryFunctionality MULTI_EXPAND_PROPERTY_REPORT = new RepositoryFunctionality("multi-expand-property-report"); //$NON-NLS-1$
	/**
	 * Unlike every other name here, this one carries an XCM: prefix.
	 */
	public static final RepositoryFunctionality NAME_SERVER_CONFIG = new RepositoryFunctionality("XCM:name-server-config", //$NON-NLS-1$
		new String[] { "readable" }); //$NON-NLS-1$
	public static final RepositoryFunctionality PROPAGATION_LIST = new RepositoryFunctionality("propagation-list", //$NON-NLS-1$
		new String[] { "not-integrated-on-close" }); //$NON-NLS-1$
	public static final RepositoryFunctionality REVERT = new RepositoryFunctionality("revert"); //$NON-NLS-1$
	public static final RepositoryFunctionality VERSION_TREE_REPORT = new RepositoryFunctionality("version-tree-report", //$NON-NLS-1$
		new String[] { "include-equals" }); //$NON-NLS-1$
	public static final RepositoryFunctionality WORKSPACE_QUERY_REPORT = new RepositoryFunctionality("workspace-query-report", //$NON-NLS-1$
		new String[] { "versionsetgroup-support" }); //$NON-NLS-1$
	public static final RepositoryFunctionality WORKING_RESOURCE = new RepositoryFunctionality("working-resource", //$NON-NLS-1$
		new String[] { "base-version" }); //$NON-NLS-1$
}
