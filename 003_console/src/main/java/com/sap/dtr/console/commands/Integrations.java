/*
 * Lists the integrations recorded in a workspace, each with an ISN and a source version set,
 * either as a filtered table sorted by ISN or as an indented tree that expands propagation lists
 * and baselines into the integrations of their base workspaces. The option setters fill the fields
 * first. runCommand then checks that only one kind of range was given, turns a month, week, day or
 * lastN option into a date or ISN range, fetches the matching integrations through
 * getIntegrations, filters them by creator if asked and prints them. In expand mode runCommand
 * calls printIntegratedVs instead; it recurses through getIntegratedVersionSets and, for base
 * workspaces known only by ID, through findWorkspaceSession, which searches the sessions chosen
 * with setSessions. Maps passed down the recursion cache lists and propagation lists for one run,
 * while a static map caches workspaces found by ID and is cleared at each run.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.IApplicationAwareCommand;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.MultiStatusResponseAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.TimeRange;
import com.sap.dtr.console.deltav.IntegrationReportRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.formatters.ColumnAligningTableModel;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements Integrations command.
 *
 */
public class Integrations extends JDavCommand implements IApplicationAwareCommand {

    /**
     * Path prefix of a source version set that is a baseline; getIntegratedVersionSets treats such
     * a set as covering ISN 0 up to the baseline's own ISN.
     */
    private static final String BASELINE = "/baseline/";
    /**
     * Path prefix of a source version set that is a propagation list; its covered ISN range is
     * read from its creation history or integration set by fromTo.
     */
    private static final String PROP = "/prop/";
    /**
     * Prefix combined with a workspace ID to fetch that workspace by ID from another session in
     * findWorkspaceSession.
     */
    private static final String NONVRESBYID = "/nonvresbyid/";
    /**
     * Prefix of a base workspace path that the current session cannot resolve directly; the text
     * after it is used as the workspace ID to look up in other sessions.
     */
    private static final String KNOWNWS = "/knownws/";
	/**
	 * Message bundle for every user-visible text of this command: errors, headers, option
	 * descriptions and examples.
	 */
	private static Messages integrationsMessages = new Messages("com.sap.dtr.console.commands.integrationsmessages");
	static String spaces = "                                                                ";
	
	/**
	 * fromTo accepts a creation history only when it is exactly history_begin, a number,
	 * history_middle, a number and history_end; for example begin + "3" + middle + "9" + end
	 * yields {3, 9}.
	 */
	static final String history_begin = "<x:command><x:name>AddIsnRange</x:name><x:isnFrom>";

	static final String history_middle = "</x:isnFrom><x:isnTo>";
	
	static final String history_end = "</x:isnTo></x:command>";
	
	/**
	 * Properties fetched for a propagation list: its base workspace, plus the creation history and
	 * integration set that fromTo reads to get its ISN range.
	 */
	static final PropertyNamesList propListProps = new PropertyNamesList().add(PropertyName.XCM_oid).add(PropertyName.DAV_workspace).add(PropertyName.XCM_creation_history).add(PropertyName.XCM_integration_set);
	/**
	 * Properties fetched for a baseline; its base workspace and its ISN, which becomes the upper
	 * bound of the range it covers.
	 */
	static final PropertyNamesList baselineProps = new PropertyNamesList().add(PropertyName.XCM_oid).add(PropertyName.DAV_workspace).add(PropertyName.XCM_isn);
    /**
     * Properties for the unfiltered integration fetch in expand mode, and for workspaces fetched
     * in findWorkspaceSession, which reads XCM_path from them.
     */
    static final PropertyNamesList vSetsProps = new PropertyNamesList().add(PropertyName.XCM_source_vset).add(PropertyName.XCM_isn).add(PropertyName.XCM_oid).add(PropertyName.DAV_getlastmodified).add(PropertyName.DAV_creator_displayname).add(PropertyName.XCM_resource_type).add(PropertyName.XCM_path).add(PropertyName.DAV_displayname);

	private String workspace;
	private String user;
	private String notIntegratedInto;
	private Path folderPath;
	private Date fromDate;
	private Date toDate;
	/**
	 * -1 means no bound was given; validateInputParams counts a range as set when either bound
	 * differs from -1, and the report request receives -1 for an open bound.
	 */
	private int fromISN = -1;
	private int toISN = -1;
	private Path[] sourceVersionsSets;
	private int[] isnSets;
	private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Tried first by setFromDate and setToDate; it expects an ISO 8601 timestamp with a numeric
	 * zone offset.
	 */
	private DateFormat df = new SimpleDateFormat(ISO_8601_DATE_FORMAT);
	/**
	 * -1 marks these relative-range options as not given; runCommand only converts values above
	 * -1, so 0 is a valid count.
	 */
	private int month = -1;
	private int week = -1;
	private int day = -1;
	private int lastN = -1;
	private boolean releasedOnly = false;
	private boolean unreleasedOnly = false;
    private boolean expandProplists = false;
	/**
	 * Result of the last runCommand in table mode; read by getInt, and left unset in expand mode.
	 */
	private IResource[] integrations = null;
    /**
     * IDs of the sessions that findWorkspaceSession searches; null means it searches none and only
     * the cache is consulted.
     */
    private String[] sessionIDs;
	
    /** sets session IDs array; "@all" selects all known sessions */
    public void setSessions(String[] sess) {
        // "@all" counts only as the sole element; any other array, including one that contains
        // "@all" among other IDs, is stored as given.
        if(sess!=null && sess.length==1 && sess[0].equals("@all")) {
            Session[] s = SessionManager.getInstance().getSessions();
            sessionIDs = new String[s.length];
            for(int i=0;i<s.length;i++)
                sessionIDs[i] = s[i].getID();
        } else
            sessionIDs = sess;
    }
    
	/**
	 * sets current workspace value
	 * @param workspace
	 */
	public void setWorkspace(String workspace){
		this.workspace = workspace;
	}
	
	/**
	 * sets current user value
	 * @param user
	 */
	public void setUser(String user){
		this.user = user;
	}
	
	/**
	 * sets first ISN value
	 * @param fromISN
	 */
	public void setFromISN(String fromISN){
		// The ISN and count setters use Integer.parseInt, so a non-numeric value throws
		// NumberFormatException while the options are being applied.
		this.fromISN = Integer.parseInt(fromISN);
	}
	
	/**
	 * Upper ISN bound; parsed the same way as setFromISN.
	 */
	public void setToISN(String toISN){
		this.toISN = Integer.parseInt(toISN);
	}
	
	/**
	 * sets Not Integrated into Workspace value
	 * @param notIntegratedInto
	 */
	public void setNotIntegratedInto(String notIntegratedInto){
		this.notIntegratedInto = notIntegratedInto;
	}
	
	/**
	 * sets FolderPath value
	 * @param folderPath
	 */
	public void setFolderPath(Path folderPath){
		this.folderPath = folderPath;
	}
	
	/**
	 * sets lower bound of the date range
	 * @param fromDate
	 */
	public void setFromDate(String fromDate){
		// Tries the ISO 8601 pattern first, then the default locale date-time format; if both
		// fail, the second parser's message becomes a CommandLineException.
		try{
			this.fromDate = df.parse(fromDate);
		}catch(ParseException e){
			DateFormat ndf = DateFormat.getDateTimeInstance();
			try{
				this.fromDate = ndf.parse(fromDate);
			}catch(ParseException ex){
				throw new CommandLineException(ex.getMessage());
			}
		}
	}
	
	/**
	 * Same two-step parsing as setFromDate, for the upper bound of the date range.
	 */
	public void setToDate(String toDate) {
		try{
			this.toDate = df.parse(toDate);
		}catch(ParseException e){
			DateFormat ndf = DateFormat.getDateTimeInstance();
			try{
				this.toDate = ndf.parse(toDate);
			}catch(ParseException ex){
				throw new CommandLineException(ex.getMessage());
			}
		}
	}
	
	/**
	 * sets Source Version Sets
	 * @param sourceVersionSetsStringList
	 */
	public void setSourceVersionSets(String[] sourceVersionSetsStringList){
		// Expects a non-null array; each string becomes one Path, in the same order.
		sourceVersionsSets = new Path[sourceVersionSetsStringList.length];
		for(int i=0; i<sourceVersionSetsStringList.length; i++){
			sourceVersionsSets[i] = new Path(sourceVersionSetsStringList[i]);
		}
	}
	
	/**
	 * sets ISNSets
	 * @param isnSetsStringList
	 */
	public void setIsnSets(String[] isnSetsStringList){
		// Expects a non-null array of numeric strings; each one is parsed into the ISN at the same
		// index.
		isnSets = new int[isnSetsStringList.length];
		for(int i=0; i<isnSetsStringList.length; i++){
			isnSets[i] = Integer.parseInt(isnSetsStringList[i]);
		}
	}
	
	/**
	 * sets month value
	 * @param month
	 */
	public void setMonth(String month){
		this.month = Integer.parseInt(month);
	}
	
	/**
	 * sets week value
	 * @param week
	 */
	public void setWeek(String week){
		this.week = Integer.parseInt(week);
	}
	
	/**
	 * sets day value
	 * @param day
	 */
	public void setDay(String day){
		this.day = Integer.parseInt(day);
	}
	
	/**
	 * sets lastN value
	 * @param lastN
	 */
	public void setLastN(String lastN){
		this.lastN = Integer.parseInt(lastN);
	}
	
	/**
	 * sets Released value
	 * @param releasedOnly
	 */
	public void setReleased(boolean releasedOnly){
		this.releasedOnly = releasedOnly;
	}
	
	/**
	 * sets Unreleased value
	 * @param unreleasedOnly
	 */
	public void setUnreleased(boolean unreleasedOnly){
		this.unreleasedOnly = unreleasedOnly;
	}

	/**
	 * sets expandPropLists value
	 * @param expandProplists
	 */
	public void setExpandPropLists(boolean expandProplists) {
		this.expandProplists = expandProplists;
	}
	
	/**
	 * returns a comma-separated list of integrations paths
	 * @return integrations paths
	 */
	public String getInt(){
		// Joins the integration paths with commas and no spaces, e.g. paths /a and /b give
		// "/a,/b"; an unset or empty result gives "". Its name matches the variable "int" that
		// getCommandLineSpec registers through updatesVariable.
		String integrationsStr = "";
		if(integrations != null && integrations.length > 0){
			integrationsStr = integrations[0].getPath().toString();
			for(int i=1; i<integrations.length; i++){
				integrationsStr += "," + integrations[i].getPath().toString();
			}
		}
		return integrationsStr;
	}
	
	/**
	 * validates input parameters
	 */
	private void validateInputParams(){
		// Checks the pairs in a fixed order and throws for the first conflict found, so only one
		// message appears even when several options clash. In effect at most one of ISN range,
		// date range, month, week, day and lastN may be given, and released excludes unreleased.
		// For example, -month 2 -fromISN 5 fails with the month/ISN-range message. The expand and
		// sessions options are not checked here.
		if((fromISN != -1 || toISN != -1) && (fromDate != null || toDate != null)){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyIsnRangeAndDateRange_Exception"), new Object[]{"fromISN", "toISN", "fromDate", "toDate"}));
		}else if((month != -1 && (fromISN != -1 || toISN != -1))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyMonthAndIsnRange_Exception"), new Object[]{"month", "fromISN", "toISN"}));
		}else if((month != -1 && (fromDate != null || toDate != null))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyMonthAndDateRange_Exception"), new Object[]{"month", "fromDate", "toDate"}));
		}else if((week != -1 && (fromISN != -1 || toISN != -1))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyWeekAndIsnRange_Exception"), new Object[]{"week", "fromISN", "toISN"}));
		}else if((week != -1 && (fromDate != null || toDate != null))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyWeekAndDateRange_Exception"), new Object[]{"week", "fromDate", "toDate"}));
		}else if((week != -1 && (month != -1))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyWeekAndMonth_Exception"), new Object[]{"week", "month"}));
		}else if((day != -1 && (fromISN != -1 || toISN != -1))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyDayAndIsnRange_Exception"), new Object[]{"day", "fromISN", "toISN"}));
		}else if((day != -1  && (fromDate != null || toDate != null))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyDayAndDateRange_Exception"), new Object[]{"day", "fromDate", "toDate"}));
		}else if((day != -1  && (month != -1))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyDayAndMonth_Exception"), new Object[]{"day", "month"}));
		}else if((day != -1  && (week != -1))){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyDayAndWeek_Exception"), new Object[]{"day", "week"}));
		}else if((lastN != -1) && (fromISN != -1 || toISN != -1)){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyLastIsnAndIsnRange_Exception"), new Object[]{"lastN", "fromISN", "toISN"}));
		}else if((lastN != -1) && (fromDate != null || toDate != null)){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyLastIsnAndDateRange_Exception"), new Object[]{"lastN", "fromDate", "toDate"}));
		}else if((lastN != -1) && (month != -1)){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyLastIsnAndMonth_Exception"), new Object[]{"lastN", "month"}));
		}else if((lastN != -1) && (week != -1)){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyLastIsnAndWeek_Exception"), new Object[]{"lastN", "week"}));
		}else if((lastN != -1) && (day != -1)){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyLastIsnAndDay_Exception"), new Object[]{"lastN", "day"}));
		}else if((releasedOnly && unreleasedOnly)){
			throw new CommandLineException(MessageFormat.format(integrationsMessages.getString("Integrations.CannotSpecifyReleasedAndUnreleased_Exception"), new Object[]{"released", "unreleased"}));
		}
	}

	/**
	 * Prints a header for the workspace and ISN range, then every version set integrated in that
	 * range. Each propagation list or baseline is replaced by a recursive listing of its base
	 * workspace over the ISN range it covers, indented two more spaces. printedVs holds
	 * "sessionID:path" keys, so a set reachable along several routes is printed once, and
	 * recursion stops when it returns to a set already printed. The two maps are the per-run
	 * caches used by getIntegratedVersionSets.
	 */
	void printIntegratedVs(String offset, Session s, Path workspace, int from, int to, Set printedVs, Map integratedVSetsByWorkspace, Map proplistsByPath) throws IOException {
	    List ints = getIntegratedVersionSets(s, workspace, from, to, integratedVSetsByWorkspace, proplistsByPath);
	    // Counts positions within the returned sublist, so #0 is the entry at ISN `from` (or ISN 0
	    // when from is -1), not an absolute ISN.
	    int i = 0;
	    writer.println(offset+"@ "+MessageFormat.format(integrationsMessages.getString("Integrations.Integrations_Into"), new Object[]{new Integer(from), new Integer(to), s.getID(), workspace}));
	    for(Iterator it=ints.iterator();it.hasNext();) {
	        VersionSet vset =  (VersionSet)it.next();
	        // Null entries are gaps padded by getIntegratedVersionSets and are skipped like
	        // repeats; i still advances so later numbers keep their positions.
	        if(vset!=null && !printedVs.contains(s.getID()+":"+vset.path)) {
	            printedVs.add(s.getID()+":"+vset.path);
	            if(vset instanceof PropagationList) {
                    PropagationList proplist = (PropagationList)vset;
                    // fromTo returns -1 when it cannot read the range, so the list is reported as
                    // unresolved instead of recursing with an open range.
                    if(proplist.fromIsn==-1 || proplist.toIsn==-1) {
                        writer.println(offset+vset.path+" (#"+i+"). @ "+MessageFormat.format(integrationsMessages.getString("Integrations.CouldntResolvePropListHistory"), new Object[]{s.getID(), new Integer(proplist.fromIsn), new Integer(proplist.toIsn)}));
                    } else {
                        Path wsPath = proplist.baseWorkspace.path;
                        // A base workspace under the known-workspace prefix belongs to another
                        // session, so it is looked up by ID and the recursion continues in that
                        // session with the workspace's real path.
                        if(wsPath.toString().startsWith(KNOWNWS)) {
                            String id = wsPath.toName().substring(KNOWNWS.length());
                            Resource wsp = (Resource)findWorkspaceSession(s, id);
                            if(wsp!=null) {
                                printIntegratedVs(offset+"  ", wsp.getSession(), wsp.getPath(), proplist.fromIsn, proplist.toIsn, printedVs, integratedVSetsByWorkspace, proplistsByPath);
                            } else {
                                writer.println(offset+vset.path+" (#"+i+"). @ "+MessageFormat.format(integrationsMessages.getString("Integrations.CouldntResolveBaseWorkspace"), new Object[]{wsPath.toString(), s.getID()}));
                            }
                        } else {
                            // The base workspace belongs to the same session, so recursion
                            // continues there with the covered range.
                            printIntegratedVs(offset+"  ", s, proplist.baseWorkspace.path, proplist.fromIsn, proplist.toIsn, printedVs, integratedVSetsByWorkspace, proplistsByPath);
                        }
                    }
                } else {
                    // A plain version set has nothing to expand and is printed with its position.
                    writer.println(offset+vset.path+"(#"+i+")");
                }
            }
	        i++;
        }
    }
	
	/**
	 * Static, so it is shared by every instance; runCommand clears it at the start of each run.
	 */
	private static Map workspacesByID = new HashMap();

    /** looks up the workspace with the given ID in the other configured sessions and caches it */
    private IResource findWorkspaceSession(final Session currSession, final String wspID) throws IOException {
        Resource wsp = (Resource)workspacesByID.get(wspID);
        if(wsp==null && sessionIDs!=null) {
            for(int i=0;i<sessionIDs.length;i++) {
                Session s = application.getSessionManager().getSession(sessionIDs[i]);
                if(s!=null && !s.getID().equals(currSession.getID())) {
                    wsp = (Resource)Resource.fetchResource(s, new Path(NONVRESBYID+wspID), vSetsProps);
                    if(wsp!=null) {
                        String wspPath = wsp.getProperty(PropertyName.XCM_path).getValueAsString();
                        // A known-workspace path means this session also holds only a reference,
                        // so the search moves on to the next session without caching.
                        if(!wspPath.toString().startsWith(KNOWNWS)) {
                            wsp = (Resource)Resource.fetchResource(wsp.getSession(), new Path(wspPath), vSetsProps);
                            workspacesByID.put(wspID, wsp);
                            return wsp;
                        }
                    }
                }
            }
        }
        return wsp;
    }

    @Override
    protected void runCommand() throws IOException, ResponseParsingException {
		// Validation runs before any request, so conflicting options fail without contacting the
		// server.
		validateInputParams();
		// Dropping the static cache keeps lookups from an earlier run, possibly over other
		// sessions, from being reused.
		workspacesByID.clear();
		if(expandProplists) {
		    // Expand mode ignores every filter option: -1 bounds take the whole integration
		    // history of the workspace, and fresh sets and maps start empty caches for this run.
		    printIntegratedVs("", getSession(), new Path(workspace), -1, -1, new HashSet(), new HashMap(), new HashMap());
		    return;
		}
		// At most one of month, week and day can be set and none of them together with a date
		// range, so these conversions never overwrite dates the user supplied.
		if(month > -1){
			TimeRange timeRange = TimeRange.createLastNMonths(month);
			fromDate = timeRange.getFrom();
			toDate = timeRange.getTo();
		}else if(week > -1){
			TimeRange timeRange = TimeRange.createLastNWeeks(week);
			fromDate = timeRange.getFrom();
			toDate = timeRange.getTo();
		}else if(day > -1){
			TimeRange timeRange = TimeRange.createLastNDays(day);
			fromDate = timeRange.getFrom();
			toDate = timeRange.getTo();
		}
		
		// Turns lastN into the inclusive ISN range ending at the workspace's last ISN; e.g. last
		// ISN 20 and lastN 5 give 16..20, while lastN 30 gives -9, clamped to 0.
		if(lastN > -1){
			PropertyNamesList pnl = new PropertyNamesList();
			pnl.add(PropertyName.XCM_last_isn);
			IResource wsp = Resource.fetchResource(getSession(), new Path(workspace), pnl);
			int maxIsn = Integer.valueOf(wsp.getProperty(PropertyName.XCM_last_isn).getValueAsString());
			fromISN = maxIsn - lastN + 1;
			if(fromISN < 0){
				fromISN = 0;
			}
			toISN = maxIsn;
		}
		
		// Properties requested for each integration; the ISN is needed for sorting and the creator
		// display name for the user filter.
		PropertyNamesList pnl = new PropertyNamesList();
		pnl.add(PropertyName.XCM_source_vset).add(PropertyName.XCM_isn).add(PropertyName.DAV_getlastmodified).add(PropertyName.DAV_creator_displayname);
		// notIntegratedInto is resolved against the session and passed as a string, or null when
		// the option was not given.
		integrations = getIntegrations(getSession(), new Path(workspace), fromISN, toISN, fromDate, toDate, notIntegratedInto != null ? resolveSessionRelativePath(notIntegratedInto).toString() : null, folderPath, sourceVersionsSets, isnSets, pnl, releasedOnly, unreleasedOnly);
		
		if(user != null){			
			// The creator filter runs on the client after the report request, over the properties
			// already fetched.
			integrations = Integrations.filterResourcesByCreator(integrations, user);
		}
		
		if (integrations.length > 0) {
			//sort integrations by ISN (desc)
			Arrays.sort(integrations, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					Resource i1 = (Resource)arg0;
					Resource i2 = (Resource)arg1;
					int isn1 = Integer.parseInt((String)i1.getProperty(PropertyName.XCM_isn).getValue());
					int isn2 = Integer.parseInt((String)i2.getProperty(PropertyName.XCM_isn).getValue());
					return isn1 < isn2 ? 1 : -1;
				}
			});
			ITableModel table = new ResourcePropertiesTableModel(integrations);
			ColumnAligningTableModel align = new ColumnAligningTableModel(table);
			// Right-aligns the table column at index 3, the fourth column.
			align.right(3);
			writer.print(align);
		} else {
			// The workspace is shown resolved against the session, as the user would find it.
			writer.println(MessageFormat.format(integrationsMessages.getString("Integrations.FoundNoIntegrations"), new Object[]{resolveSessionRelativePath(workspace)}));
		}
	}

	/**
	 * returns a list of corresponding version sets and proplists
	 * @param session     session instance 
	 * @param workspace   current workspace path (on base session)
	 * @param fromISN     first ISN
	 * @param toISN       last ISN
	 * @param integratedVSetsByWorkspace 
	 * @param proplistsByPath 
	 * @return a list of version sets and proplists
	 * @throws IOException
	 */
	private List getIntegratedVersionSets(Session session, Path workspace, int fromISN, int toISN, Map integratedVSetsByWorkspace, Map proplistsByPath) throws IOException {
	    // Builds, once per session and workspace, a list whose index is the ISN and whose entry is
	    // the source version set integrated at that ISN, and stores it in
	    // integratedVSetsByWorkspace. It then returns the part from fromISN up to but excluding
	    // toISN, with -1 meaning the start or the end; e.g. from 2 to 5 returns ISNs 2, 3 and 4,
	    // and a toISN past the end is clipped. fromISN must not exceed the list size. The base
	    // workspace's ID is fetched lazily, only when a propagation list needs it.
	    String wspID = null;
	    List allIntegs = (List)integratedVSetsByWorkspace.get(session.getID()+":"+workspace);
	    if(allIntegs==null) {
		    // Fetches every integration of the workspace with no filters, since the list is cached
		    // and reused for any later range.
		    IResource[] integs = getIntegrations(session, workspace, -1, -1, null, null, null, null, null, null, vSetsProps, false, false);
		    ArrayList ret = new ArrayList(integs.length+5);
		    for(int i=0;i<integs.length;i++) {
		        int isn = Integer.parseInt((String)integs[i].getProperty(PropertyName.XCM_isn).getValue());
		        Path path = integs[i].getProperty(PropertyName.XCM_source_vset).getValueAsPath();
	            // Propagation lists and baselines are cached by path in proplistsByPath, so each
	            // is fetched only once per run; plain version sets are rebuilt each time.
	            VersionSet vs = (VersionSet)proplistsByPath.get(path);
	            if(vs==null) {
	                if(path.toString().startsWith(PROP)) {
	                    // propagation list
	    		        Resource vset = (Resource)Resource.fetchResource(session, path, propListProps);
	    		        
	    		        Path basePath = vset.getProperty(PropertyName.DAV_workspace).getValueAsPath();
	    		        // A propagation list based on this same workspace is skipped; its ISN slot
	    		        // stays null, or is never added if no later ISN follows.
	    		        if(basePath.equals(workspace))
	    		            continue;  // skip proplists based on this workspace itself
	    		        if(wspID==null)
	    		            wspID = ((Resource)Resource.fetchResource(session, workspace, new PropertyNamesList().add(PropertyName.XCM_oid))).getProperty(PropertyName.XCM_oid).getValueAsString();
	    		        // The base ID lets fromTo pick the integration-set entry of this workspace
	    		        // when the list has no creation history.
	    		        int[] fromTo = fromTo(vset, wspID);
	    		        vs = new PropagationList(session, path, new VersionSet(session, basePath), fromTo[0], fromTo[1]);
                        proplistsByPath.put(path, vs);
	                } else if(path.toString().startsWith(BASELINE)) {
	                    // a baseline
                        Resource vset = (Resource)Resource.fetchResource(session, path, baselineProps);
                        Path basePath = vset.getProperty(PropertyName.DAV_workspace).getValueAsPath();
                        // A baseline covers everything from ISN 0 up to its own ISN in its base
                        // workspace.
                        int[] fromTo = new int[]{0, Integer.parseInt(vset.getProperty(PropertyName.XCM_isn).getValueAsString())};
                        vs = new PropagationList(session, path, new VersionSet(session, basePath), fromTo[0], fromTo[1]);
                        proplistsByPath.put(path, vs);
	                    
	                } else {
	                    vs = new VersionSet(session, path);
	                }
                }
		        // Pads with nulls so the index equals the ISN; e.g. with two entries and ISN 5,
		        // nulls go in at 2, 3 and 4 and the set is added at 5. An ISN below the current
		        // size overwrites that slot instead.
		        while(isn>ret.size())
		            ret.add(null); // pad gaps so the list index matches the ISN
		        if(isn==ret.size())
		            ret.add(vs);
		        else
		            ret.set(isn, vs);
		    }
		    allIntegs = ret;
		    // Keyed by session ID and workspace path, so the same workspace path in two sessions
		    // gets separate lists.
		    integratedVSetsByWorkspace.put(session.getID()+":"+workspace, allIntegs);
	    }

	    return allIntegs.subList(fromISN==-1?0:fromISN,toISN==-1?allIntegs.size():Math.min(toISN, allIntegs.size()));
    }

    /**
	 * returns from/to values by specified PropagationList and base workspace ID
	 * @param propList
	 * @param baseID
	 * @return - return array int[]{-1, -1}; in case if the string is malformed 
	 */
	public static int[] fromTo(Resource propList, String baseID) {
		// Two sources are read. A non-empty creation history must match the begin/middle/end
		// pattern; if it does not, {-1, -1} is returned without trying the integration set. With
		// no history, the first integration-set path starting with "/int/" + baseID + "_" gives
		// {0, number after its first underscore}; e.g. baseID "w1" and "/int/w1_12" give {0, 12}.
		// A bound that is not numeric throws NumberFormatException instead of yielding -1.
		int[] ret = new int[]{-1, -1};
		
		String history = propList.getProperty(PropertyName.XCM_creation_history).getValueAsString();
		if(history != null && history.length() > 0){
			if(history.startsWith(history_begin) && history.endsWith(history_end)){
				int m = history.indexOf(history_middle, history_begin.length());
				if(m>-1){
					ret[0] = Integer.parseInt(history.substring(history_begin.length(), m));
					ret[1] = Integer.parseInt(history.substring( m + history_middle.length(), history.length() - history_end.length()));
				}
			}
		}else{
			Path[] paths = propList.getProperty(PropertyName.XCM_integration_set).getValueAsPaths();
			if(paths != null){
				for (int i = 0; i < paths.length; i++) {
				    String pathStr = paths[i].toString();
				    if(pathStr.startsWith("/int/"+baseID+"_")){
				    	ret[0] = 0;
				    	ret[1] = Integer.parseInt(pathStr.substring(pathStr.indexOf('_') + 1));
				    	break;
				    }
				}
			}
		}
		
		return ret; 
	}
	
	/**
	 * returns list of integrations by specified params
	 * @param session   - session to execute the report request
	 * @param workspace - path of the workspace
	 * @param fromISN   - first ISN
	 * @param toISN     - last ISN
	 * @param fromDate  - lower bound of a time range
	 * @param toDate    - upper bound of a time range
	 * @param notIntegratedInto - path of a workspace
	 * @param folderPath  - folder path restriction
	 * @param sourceVersionsSets  - source version set paths
	 * @param isnSets 	- ISN sets
	 * @param pnl       - list of Property Names to be used for creating integrations
	 * @param releasedOnly - only integrations, created from released versions
	 * @param unreleasedOnly - only integrations, created from unreleased versions
	 * @return - list of integrations
	 * @throws IOException
	 */
	public static Resource[] getIntegrations(Session session, Path workspace, int fromISN, int toISN, Date fromDate, Date toDate, String notIntegratedInto, Path folderPath, Path[] sourceVersionsSets, int[] isnSets, PropertyNamesList pnl, boolean releasedOnly, boolean unreleasedOnly) throws IOException {
			// When both flags are true, released wins, because the checks form an if/else;
			// runCommand prevents that case through validateInputParams.
			IntegrationReportRequest report = new IntegrationReportRequest(session, workspace, fromISN, toISN, fromDate, toDate, notIntegratedInto, folderPath, pnl, sourceVersionsSets, isnSets);
			if(releasedOnly)
				report.releasedOnly();
			else if(unreleasedOnly)
				report.unreleasedOnly();
				
			MultiStatusResponseAdapter adapt = new MultiStatusResponseAdapter();
			// The adapter collects the resources parsed from the report's multistatus response,
			// which are returned as they are.
			report.execute(adapt);
			Resource[] ret = adapt.getResources();
			
			return ret;
	}
	
	/**
	 * Filters the passed array of IResources objects by the specified creator's displayname
	 * @param res - array with IResource objects needed to be filtered
	 * @param user - string with the creator's displayname 
	 * @return array with filtered by user IResource objects
	 */
	public static Resource[] filterResourcesByCreator(IResource[] res, String user){
		// Keeps the resources whose creator display name equals user exactly and case-sensitively,
		// in their original order; no match gives an empty array.
		ArrayList resFilteredByUser = new ArrayList();
		
		String displayname = null;
		for (int i = 0; i < res.length; i++) {
			displayname = res[i].getProperty(PropertyName.DAV_creator_displayname).getValueAsString();
			
			if(displayname.equals(user)){
				resFilteredByUser.add(res[i]);
			}			
		}
		
		// The typed array requires every kept element to be a Resource, although the parameter is
		// declared as IResource.
		return (Resource[]) resFilteredByUser.toArray(new Resource[resFilteredByUser.size()]);
	}
	
	public static ICommandLineSpec getCommandLineSpec(){
		// Registers the command as "integrations" with the short alias "ints"; the framework
		// applies the options through the setters of this class.
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("integrations", "ints", Integrations.class);
		commandSpec.setShortDescription(integrationsMessages.getString("Integrations.CommandShortDescription"));
		
		// The single required argument is the workspace path that runCommand reads from the
		// workspace field.
		commandSpec.addArgument(new ArgumentSpec("workspace", true, integrationsMessages.getString("Integrations.Workspace_ArgumentDescription")));
		
		commandSpec.addOption(new StringOptionSpec("user", "u", false, integrationsMessages.getString("Integrations.User_OptionDescription")));
		// Range options are declared as strings and converted by the setters, so a malformed
		// number is only caught when the setter parses it.
		commandSpec.addOption(new StringOptionSpec("fromISN", false, integrationsMessages.getString("Integrations.FromIsn_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("toISN", false, integrationsMessages.getString("Integrations.ToIsn_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("fromDate", false, integrationsMessages.getString("Integrations.FromDate_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("toDate", false, integrationsMessages.getString("Integrations.ToDate_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("notIntegratedInto", "nII", false, integrationsMessages.getString("Integrations.NotIntegratedTo_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("folderPath", "p", false, integrationsMessages.getString("Integrations.FolderPath_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("month", false, integrationsMessages.getString("Integrations.Month_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("week", false, integrationsMessages.getString("Integrations.Week_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("day", false, integrationsMessages.getString("Integrations.Day_OptionDescription")));
		commandSpec.addOption(new StringOptionSpec("lastN", "n", false, integrationsMessages.getString("Integrations.LastN_OptionDescription")));
		// Released and unreleased are separate flags, so using both together is rejected by
		// validateInputParams, not by the parser.
		commandSpec.addOption(new BooleanOptionSpec("released", "rel", false, integrationsMessages.getString("Integrations.Released_OptionDescription")));
		commandSpec.addOption(new BooleanOptionSpec("unreleased", "unrel", false, integrationsMessages.getString("Integrations.Unreleased_OptionDescription")));
		commandSpec.addOption(new BooleanOptionSpec("expandPropLists", "x", false, integrationsMessages.getString("Integrations.ExpandOption")));
		// Takes a list of session IDs, or "@all" on its own, as handled by setSessions; it matters
		// only in expand mode.
		commandSpec.addOption(new StringArrayOptionSpec("sessions", false, integrationsMessages.getString("Integrations.SessionsOption")));
		// Declares "int" as the variable this command updates, matching the getInt getter.
		commandSpec.updatesVariable("int");
		// Each example pairs a title and description from the bundle with a literal command line
		// whose values are also passed as arguments to the description.
		commandSpec.addExample(new ExampleSpec(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrations_ExampleTitle"), "integrations /ws/dir/wsp", MessageFormat.format(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrations_ExampleDescription"), new Object[]{"/ws/dir/wsp"})));
		commandSpec.addExample(new ExampleSpec(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForUser_ExampleTitle"), "integrations -u Administrator /ws/dir/wsp", MessageFormat.format(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForUser_ExampleDescription"), new Object[]{"/ws/dir/wsp", "Administrator"})));
		commandSpec.addExample(new ExampleSpec(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForIsnRange_ExampleTitle"), "integrations -fromISN 4 -toISN 7 /ws/dir/wsp", MessageFormat.format(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForIsnRange_ExampleDescription"), new Object[]{"4", "7", "/ws/dir/wsp"})));
		commandSpec.addExample(new ExampleSpec(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForTimeRange_ExampleTitle"), "integrations -fromDate 2007-04-19T08:49:37+0200 -toDate 2007-08-21T08:49:37+0200 /ws/dir/wsp", MessageFormat.format(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForTimeRange_ExampleDescription"), new Object[]{"/ws/dir/wsp", "2007-04-19T08:49:37+0200", "2007-08-21T08:49:37+0200"})));
		commandSpec.addExample(new ExampleSpec(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsNotIntegratedInto_ExampleTitle"), "integrations -nII /ws/dir/wsp2 /ws/dir/wsp1", MessageFormat.format(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsNotIntegratedInto_ExampleDescription"), new Object[]{"/ws/dir/wsp1", "/ws/dir/wsp2"})));
		commandSpec.addExample(new ExampleSpec(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForWorkspacesUnderSpecifiedFolder_ExampleTitle"), "integrations -p /dir/subdir /ws/dir/wsp", MessageFormat.format(integrationsMessages.getString("Integrations.ShowWorkspaceIntegrationsForWorkspacesUnderSpecifiedFolder_ExampleDescription"), new Object[]{"/ws/dir/wsp", "/dir/subdir"})));
		
		return commandSpec;
	}
}
