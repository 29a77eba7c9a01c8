/*
 * Implements the search console command: it asks the server for every resource below a folder at
 * infinite depth, filters the returned resources by path and name regular expressions and,
 * optionally, by the repository each was created in, and prints the hits as a sorted property
 * table. runCommand builds the property lists and picks either a plain PROPFIND or an
 * expand-property report. The multistatus body is then fed through ToplevelCallbackResponseParser
 * into a SearchProcessor, which collects the hits. The setters must run before runCommand, because
 * runCommand reads and rewrites the fields they fill. allowedRepIDs, filled in runCommand, is read
 * later by SearchProcessor.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.console.ExpandedProperty;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.IResourceProcessor;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.AliasOptionSpec;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.commands.values.AliasSetValue;
import com.sap.dtr.console.deltav.CallbackMultistatusResponseParser;
import com.sap.dtr.console.deltav.ExpandPropertyReportRequest;
import com.sap.dtr.console.deltav.HttpRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.formatters.ColumnFormattingTableModel;
import com.sap.dtr.console.formatters.FullXcmPathFormatter;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.formatters.SortedTableModel;
import com.sap.dtr.console.formatters.XcmDeletedValueFormatter;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class Search extends JDavCommand {

	private static Messages searchMessages = new Messages("com.sap.dtr.console.commands.searchmessages");
	private static Messages messages = new Messages("com.sap.dtr.console.commands.messages");

	// setting variables
	private Path searchFolder;
	private String pathRegexp;
	private String nameRegexp;
	private boolean includeDeletions = false;
	private String properties[] = null;
	private String aliases[];
	private String createdIn[];

	/**
	 * Repository ids a hit must come from. Null means no origin filter. A non-null empty set, left
	 * when no createdIn name resolves to a session, rejects every resource.
	 */
	private Set allowedRepIDs = null;

	public void setSearchFolder(final String searchFolder) {
		this.searchFolder = new Path(searchFolder);
	}
	public void setNameRegexp(final String nameRegexp) {
		this.nameRegexp = nameRegexp;
	}
	public void setPathRegexp(final String pathRegexp) {
		this.pathRegexp = pathRegexp;
	}
	public void setIncludeDeletions (final boolean includeDeletions) {
		this.includeDeletions = includeDeletions;
	}
	public void setProps (final String[] properties) {
		this.properties = properties;
	}
	public void setCreatedIn (final String[] createdIn) {
		this.createdIn = createdIn;
	}
	public void setAlias (final String[] aliases) {
		this.aliases = aliases;
	}

	protected void runCommand() throws Exception {
		final HttpRequest req;
		boolean expanded = false;
		// Session names that SessionManager does not know are skipped without notice. Each known
		// session adds the repository id read from its root path.
		if ((createdIn != null) && (createdIn.length > 0)) {
			allowedRepIDs = new HashSet();
			for (int j = 0; j < createdIn.length; j++) {
				Session actSession = SessionManager.getInstance().getSession(createdIn[j]);
				if (actSession != null) {
					final String repID = new Propfinder(actSession).propfind(new Path("/"), PropertyName.XCM_repositoryid);
					allowedRepIDs.add(repID);
				}
			}
		}
		// customPnl holds the properties shown as extra columns. pnl holds those requested only
		// for the filters, and gets customPnl appended at the end.
		final PropertyNamesList customPnl = new PropertyNamesList();
		final PropertyNamesList pnl = new PropertyNamesList();
		// Deletions need the path and workspace properties, the XCM_deleted column and the
		// showDeleted query. The query is appended to the string form of the absolute folder path,
		// so the folder becomes that path plus ?showDeleted=true.
		if (includeDeletions) {
			pnl.add(PropertyName.XCM_path).add(PropertyName.DAV_workspace);
			searchFolder = new Path (
					getSession().createAbsolutePath(searchFolder).toString() + "?showDeleted=true");
			customPnl.add(PropertyName.XCM_deleted);
		}
		// The origin filter reads the creator workspace inside the checked-in version, so that
		// property has to be expanded, which in turn forces the expand-property report.
		if (allowedRepIDs != null) {
			pnl.addExpanded(PropertyName.DAV_checked_in,
					new PropertyNamesList().add(PropertyName.XCM_creator_workspace));
			expanded = true;
		}
		if (properties != null) {
			Map aliasMap = new AliasSetValue(aliases).getAliasMap();
			for (int i = 0; i < properties.length; i++) {
				// A property written as a@b@c is built from the inside out: c forms the innermost
				// list, b is expanded to hold it, and a is added to customPnl expanded to hold b.
				// For a@b the loop does not run and a is expanded directly to [b]. Each name is
				// resolved through the alias map.
				String[] split = properties[i].split("@");
				if (split.length > 1) {
					expanded = true;
					PropertyNamesList currentList = new PropertyNamesList().add(
							PropertyName.getByQName(split[split.length-1], aliasMap));
					PropertyNamesList previousList = currentList;
					// level > 0
					for (int j = split.length - 2; j > 0; j--) {
						currentList = new PropertyNamesList().addExpanded(
								PropertyName.getByQName(split[j], aliasMap), previousList);
						previousList = currentList;
					}
					// level = 0
					customPnl.addExpanded(PropertyName.getByQName(split[0], aliasMap), currentList);
				}
				else {
					customPnl.add(PropertyName.getByQName(split[0], aliasMap));
				}
			}
		}
		pnl.addAll(customPnl);
		// send a propfind or, for expanded properties, an expand-property report request
		if (!expanded) {
			req = new PropfindRequest(getSession(), searchFolder, "infinite", pnl);
		}
		else {
			req = new ExpandPropertyReportRequest(getSession(), searchFolder, "infinite", pnl);
		}
		req.execute(new FailOnAllResponsesAdapter(){
			public void process_207_MultiStatus(final MultiStatusResponse response){
				try {
					// The processor gets a clone of the session for its own propfinds while the
					// response is being parsed.
					SearchProcessor proc = new SearchProcessor(pathRegexp, nameRegexp,
							(Session)getSession().clone());
					new ToplevelCallbackResponseParser(getSession(), proc).parse(response.getBody());

					// process the search result
					IResource[] res = proc.getSearchResult();
					if (res.length == 0) {
						writer.println(searchMessages.getString("Search.FoundNoResources"));
					}
					else {
						// Deleted-state values get their own formatter, and the printed rows are
						// sorted on column 0.
						ITableModel rtm = new ResourcePropertiesTableModel(res, new FullXcmPathFormatter(), true, null, null);
						final ColumnFormattingTableModel ctm = new ColumnFormattingTableModel(rtm);
						ctm.addColumnFormatter(PropertyName.XCM_deleted.toString(), new XcmDeletedValueFormatter());
						writer.print(new SortedTableModel(ctm,0));
					}
				} catch (IOException e) {
					// Failures here are only printed, and no table is written.
					e.printStackTrace();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Passes to the processor only resources that close at parsing depth 1, so resources nested
	 * inside expanded properties are never reported as hits on their own.
	 */
	private class ToplevelCallbackResponseParser extends CallbackMultistatusResponseParser {

        public ToplevelCallbackResponseParser(Session session, IResourceProcessor processor) {
            super (session, processor);
        }

        protected void endResource( final Path resourcePath ) {
            if (parsingDepth == 1) {
                processor.processResource( (Resource) pathToResource.get(resourcePath) );
            }
            parsingDepth--;
            // Once the depth is back at 0, the path-to-resource map is emptied before the next
            // top-level resource starts.
            if ( parsingDepth == 0 ) pathToResource.clear();
        }
	}

	/**
	 * Decides for each top-level resource whether it is a hit, and keeps the hits in the order
	 * they arrive.
	 */
	private class SearchProcessor implements IResourceProcessor {

		private List searchResult = new LinkedList(); // the search result
		private String pathRegexp; // the path regexp
		private String nameRegexp; // the name regexp
		private Map workspace2RepID = new Hashtable(); // the map for the workspace to repository id
		private Map repID2Session = new Hashtable(); // the map for the repository id to session id
		private String localRepID;
		private Propfinder propfinder;

		public SearchProcessor (final String pathRegexp, final String nameRegexp, 
				final Session sessionForPropfinds) throws IOException {
			this.pathRegexp = pathRegexp;
			this.nameRegexp = nameRegexp;
			Path rootPath = new Path ("/");
			// The propfinder and the local repository id are set up only when the origin filter is
			// active, and processResource uses them only in that case.
			if (allowedRepIDs != null) {
				propfinder = new Propfinder (sessionForPropfinds);
				localRepID = propfinder.propfind(rootPath, PropertyName.XCM_repositoryid);
				repID2Session.put(localRepID, sessionForPropfinds.getID());
			}
		}

		public void processResource(Resource resource) {
			try {
				String repID = null;
				// Origin check: a resource without an expanded checked-in version is dropped.
				if (allowedRepIDs != null) {
					Resource checkedIn = expandToResource(resource, PropertyName.DAV_checked_in);
					if (checkedIn == null)
						return;
					String creatorWorkspace = checkedIn.getProperty(
							PropertyName.XCM_creator_workspace).getValueAsString();
					// A leading /dtr is cut off before the lookup, so /dtr/ws/a/b becomes /ws/a/b.
					if (creatorWorkspace.startsWith("/dtr")) 
						creatorWorkspace = creatorWorkspace.substring(4);
					repID = (String) workspace2RepID.get(creatorWorkspace);
					// When no id is known, a workspace path containing /knownws/ is asked for its
					// owner repository id, and any other workspace gets the local repository id.
					if (repID == null) {
						// known workspaces carry the repository id of their owner
						if (creatorWorkspace.indexOf("/knownws/") >= 0) {
							repID = propfinder.propfind(new Path(creatorWorkspace), PropertyName.XCM_workspace_owner_repositoryid);
						}
						else {
							repID = localRepID;			
						}
					}
				}
				// String.matches needs the whole text to match. pathRegexp is tested against the
				// parent path and nameRegexp against the last segment, so for /ws/dir/x.dcdef the
				// name regexp \.dcdef fails while .*\.dcdef succeeds.
				if (allowedRepIDs == null || 
						(repID != null && allowedRepIDs.contains(repID))) {
					Path path = new Path(new FullXcmPathFormatter().formatPath(resource));
					try {
						if ((pathRegexp == null || path.getParent().toString().matches(pathRegexp)) &&
								(nameRegexp == null || path.getName().matches(nameRegexp)) ) 
							searchResult.add(resource);
					}
					catch(PatternSyntaxException e) {
						// An invalid pattern is rethrown as a CommandLineException carrying the
						// pattern error text, instead of being printed like the failures below.
						throw new CommandLineException(MessageFormat.format(messages.getString("InvalidRegularExpressionException.InvalidRegularExpression_Exception"), e.toString()), e);      
					}
				}
			} catch (ResponseParsingException e) {
				// Parsing and IO failures for one resource are printed, and that resource is left
				// out.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the hits in arrival order, or an empty array when nothing matched.
		 */
		public IResource[] getSearchResult() {
			return (IResource[]) searchResult.toArray(new IResource[0]);
		}
	}

	/**
	 * Returns the first resource held in the expanded property pn of res. Returns null when res is
	 * null, the property is absent or not expanded, or it holds no resources.
	 */
	public Resource expandToResource(Resource res, PropertyName pn) {
		if(res != null) {
			Property property = res.getProperty(pn);        	
			if(property != null && property instanceof ExpandedProperty) {
				Resource[] ret = ((ExpandedProperty)property).getValueAsResources();
				if(ret != null && ret.length > 0)
					return ret[0];
			}
		}
		return null;
	}

	/**
	 * Declares the search command with a required searchFolder, an optional nameRegexp and its
	 * options. Each option and argument name corresponds to a setter here, e.g. props to setProps
	 * and createdIn to setCreatedIn.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("search", Search.class);
		commandSpec.setShortDescription(searchMessages.getString("Search.CommandShortDescription"));
		commandSpec.addOption(new AliasOptionSpec(false));
		// The props description is given a sample value of the form alias1:name1,alias2:name2,...,
		// built from the Search.Alias and Search.Name strings.
		commandSpec.addOption(new StringArrayOptionSpec("props", "p", false, 
				MessageFormat.format(searchMessages.getString("Search.Props_OptionDescription"),
						searchMessages.getString("Search.Alias")+"1:"+searchMessages.getString("Search.Name")+"1,"+
						searchMessages.getString("Search.Alias")+"2:"+searchMessages.getString("Search.Name")+"2,...")));
		commandSpec.addOption(new BooleanOptionSpec("includeDeletions", "id", false,
				searchMessages.getString("Search.IncludeDeletions_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("pathRegexp", "r", false,
				searchMessages.getString("Search.PathRegexp_OptionDescription")));
		commandSpec.addOption(new StringArrayOptionSpec("createdIn", "ci", false,
				searchMessages.getString("Search.CreatedIn_OptionDescription")));
		commandSpec.addArgument(new ArgumentSpec("searchFolder", true,
				searchMessages.getString("Search.SearchFolder_ArgumentDescription")));
		commandSpec.addArgument(new ArgumentSpec("nameRegexp",false,
				searchMessages.getString("Search.NameRegexp_ArgumentDescription")));

		// examples
		commandSpec.addExample(new ExampleSpec(MessageFormat.format(searchMessages.getString(
		"Search.SearchFilesInWorkspace_ExampleTitle"), ".dcdef"), 
		"search /ws/dir/wsp \\.dcdef", 
		MessageFormat.format(searchMessages.getString("Search.SearchFilesInWorkspace_ExampleDescription"),
				".dcdef","/ws/dir/wsp")));
		commandSpec.addExample(new ExampleSpec(MessageFormat.format(searchMessages.getString(
		"Search.SearchFilesInWorkspaceAndShowOwner_ExampleTitle"), ".dcdef"), 
		"search -p DAV:owner /ws/dir/wsp \\.dcdef", 
		MessageFormat.format(searchMessages.getString("Search.SearchFilesInWorkspaceAndShowOwner_ExampleDescription"),
				".dcdef","/ws/dir/wsp", ".dcdef", "DAV:owner")));
		commandSpec.addExample(new ExampleSpec(MessageFormat.format(searchMessages.getString(
		"Search.SearchFilesInWorkspaceIncludingDeletions_ExampleTitle"), ".dcdef"), 
		"search -id /ws/dir/wsp \\.dcdef", 
		MessageFormat.format(
				searchMessages.getString("Search.SearchFilesInWorkspaceIncludingDeletions_ExampleDescription"),
				".dcdef","/ws/dir/wsp")));
		return commandSpec;
	}
}
