/*
 * Implements the console's where command, which lists the workspaces in each repository session
 * that contain the given versions or any of their successors. Start versions come from the
 * versions and vcrs options, from the version sets of activities, and from activities found inside
 * groups. Each start version is reduced to a branch id and its lowest sequence number. For each
 * start branch, findSuccessors follows the predecessor relation through repeated SQL searches in
 * every session, and findWorkspacesContainingSuccessorsOnBranch turns the resulting branch map
 * into workspace paths. The workspace sets are intersected across start branches and printed one
 * per line.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;

public class Where extends JDavCommand {
	
	/**
	 * Resource bundle that getCommandLineSpec reads the help texts from.
	 */
	private static Messages whereMessages = new Messages("com.sap.dtr.console.commands.wheremessages");
	
	/**
	 * Input sets filled by the option setters, so repeated paths or session ids collapse into one
	 * entry. runCommand also adds to versionPathes and activityPathes while it resolves groups,
	 * activities and vcrs.
	 */
	private Set versionPathes = new HashSet();
	private Set activityPathes = new HashSet();
	private Set groupPathes = new HashSet();	
	private Set vcrPathes = new HashSet();
	private Set sessionIDs = new HashSet();
	
	/**
	 * Pieces of the successor query that createStmt joins; $BRIDS, $BRID and $SEQNO are
	 * placeholders. Ordering by SUCCESSORSEQNO makes the lowest successor of a branch come first,
	 * so addIfPredecessorOnBranch rejects later rows for the same branch.
	 */
	private static String findSuccessorsMain = "select SUCCESSORBRID, SUCCESSORSEQNO from PVC_VERRELATION where";
	private static String findSuccessorsOnlyBrid = " PREDECESSORBRID in ($BRIDS)";
	private static String findSuccessorsBridPart = " (PREDECESSORBRID = $BRID";
	private static String findSuccessorsSeqNoPart =  " and  PREDECESSORSEQNO >= $SEQNO)";
	private static String findSuccessorsEnd = " order by SUCCESSORSEQNO";	
	
	/**
	 * Workspace query: selects the path of each development-line version set that holds a version
	 * whose branch and branch sequence number match the conditions createStmt appends.
	 */
	private static String findWorkspacesMain = "select ws_r.PATHURI || ws_r.OBJNAME as \"a\" from PVC_VSETELEMENT vse join PVC_VERSION v on (v.VERSIONID=vse.VERSIONID) join PVC_DEVLINE dev on (dev.versionsetid=vse.versionsetid) join DAV_RESOURCE ws_r on (ws_r.RESOURCEID=vse.VERSIONSETID) where";
	private static String findWorkspacesOnlyBrid = " v.BRANCHID in ($BRIDS)";
	private static String findWorkspacesBridPart = " (v.BRANCHID = $BRID";
	private static String findWorkspacesSeqNoPart =  " and  v.BRANCHSEQNO >= $SEQNO)";
	
	private Propfinder pf;
	
	public void setVersions(String[] versions) {
		for(int i = 0; i < versions.length; i++) {
			versionPathes.add(new Path(versions[i]));
		}
	}
	
	public void setVcrs(String[] vcrs) {
		for(int i = 0; i < vcrs.length; i++) {
			vcrPathes.add(new Path(vcrs[i]));
		}
	}	
	
	public void setGroups(String[] groups) {
		for(int i = 0; i < groups.length; i++) {
			groupPathes.add(new Path(groups[i]));
		}		
	}
	
	public void setSessions(String[] sess) {
		for(int i = 0; i < sess.length; i++) {
			sessionIDs.add(sess[i]);
		}		
	}	
	
	public void setActivities(String[] activities) {
		for(int i = 0; i < activities.length; i++) {
			// Activity arguments are turned into their full path through ActivityValue before they
			// are stored.
			activityPathes.add(new Path(new ActivityValue(activities[i]).getFullPath()));
		}		
	}
	
	// Branches with a sequence number above 1 get a branch/seqno condition each;
	// branches starting at the root version are collected into one "in (...)" condition.
	private static String createStmt(Map branchID2SeqNo, String mainStatement, String addOnOnlyBrid, String addOnBridPart, String addOnSeqNoPart, String endPart) {
		boolean noWherePartUpToKnow = true;
		boolean onlySeqno1 = true;				
		StringBuffer ret = new StringBuffer(mainStatement);		
		StringBuffer branchRootVersions = new StringBuffer();
		Iterator it = branchID2SeqNo.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry actEntry = (Map.Entry) it.next();
			String brid = (String) actEntry.getKey();
			Integer seqNo = (Integer) actEntry.getValue();
			// Example: {A=1, B=5} yields main + " (PREDECESSORBRID = hextoraw('B') and
			// PREDECESSORSEQNO >= 5) OR PREDECESSORBRID in (hextoraw('A'))". Ranged parts follow
			// the map's iteration order, and the in-list always comes last.
			if(seqNo.intValue() > 1) {
				ret.append(noWherePartUpToKnow ? "" : " OR");
				noWherePartUpToKnow = false;
				// quoteReplacement stops a $ or backslash in the literal from being read by
				// replaceAll as a group reference.
				ret.append(addOnBridPart.replaceAll("\\$BRID", Matcher.quoteReplacement(hexToRawLiteral(brid))));
				ret.append(addOnSeqNoPart.replaceAll("\\$SEQNO", seqNo.toString()));
			} else {
				branchRootVersions.append(onlySeqno1 ? "" : ", ");
				onlySeqno1 = false;
				branchRootVersions.append(hexToRawLiteral(brid));				
			}
			
		}
		// The in-list is added only when at least one branch had sequence number 1 or less. The
		// calls here always pass a map with at least one entry, so the statement never ends right
		// after "where".
		if(!onlySeqno1) {
			ret.append(noWherePartUpToKnow ? "" : " OR");
			noWherePartUpToKnow = false;
			ret.append(addOnOnlyBrid.replaceAll("\\$BRIDS", Matcher.quoteReplacement(branchRootVersions.toString())));
		}
		
		if(endPart != null) {
			ret.append(endPart);			
		}
		
		return ret.toString();
	}
	
	private static String hexToRawLiteral(String brid) {
		// Wraps the branch id in a hextoraw('...') SQL call and doubles single quotes, so the id
		// cannot end the string literal.
		return "hextoraw('" + brid.replace("'", "''") + "')";
	}

	@Override
	protected void runCommand() throws IOException, ResponseParsingException {
		// All property lookups go through the current session; only the SQL searches below are run
		// against each chosen session.
		pf = new Propfinder(getSession());
		Set sessions = new HashSet();
		// Without the sessions option, only the current session is searched.
		if(sessionIDs.isEmpty()) {
			sessions.add(getSession());
		} else {
			Iterator sessionIt = sessionIDs.iterator();
			while(sessionIt.hasNext()) {		
				sessions.add(application.getSessionManager().getSession((String) sessionIt.next()));
			}
		}
		Resource[] r = null;		
		// Groups are resolved first because they add activities, which the next loop then turns
		// into versions.
		Iterator groupIt = groupPathes.iterator();
		while(groupIt.hasNext()) {			
			r = pf.propfind((Path) groupIt.next(), "infinity", new PropertyNamesList().add(PropertyName.XCM_element_set).add(PropertyName.XCM_element).add(PropertyName.XCM_resource_type));
			for(int i = 0; i < r.length; i++) {				
				// Only group elements are used, and their XCM element (an activity path) is taken
				// only when its status is 200 OK.
				if(r[i].getXcmType().getValueAsString().equals("VERSIONSET_GROUP_ELEMENT")) {
					Property p = r[i].getProperty(PropertyName.XCM_element);
					if(p.getDeltaVStatus().is_200_OK()) {
						activityPathes.add(p.getValueAsPath());
					}					
				}
			}
		}
		
		Iterator actIt = activityPathes.iterator();
		while(actIt.hasNext()) {			
			r = pf.propfind((Path) actIt.next(), "0", new PropertyNamesList().add(PropertyName.XCM_version_set));
			if((r != null) && (r.length > 0)) {
				Path[] paths = r[0].getProperty(PropertyName.XCM_version_set).getValueAsPaths();
				for(int i = 0; i < paths.length; i++) {
					String type = pf.propfind(paths[i], PropertyName.DAV_resourcetype);
					// Members of the activity's version set that are collections are skipped;
					// every other member is added as a version.
					if(!("<DAV:collection></DAV:collection>".equals(type))) {
						versionPathes.add(paths[i]);	
					}				
				}
			}
		}
		
		if(!vcrPathes.isEmpty()) {
			Iterator vcrIt = vcrPathes.iterator();
			while(vcrIt.hasNext()) {
				// A version-controlled resource stands for the version currently checked in, which
				// is read from DAV:checked-in.
				versionPathes.add(pf.propfindHref((Path) vcrIt.next(), PropertyName.DAV_checked_in).getPath());
			}				
		}
		
		// Each start branch is handled on its own and the results are intersected, so a workspace
		// is listed only if it holds a successor of every given version. With no versions the set
		// stays empty and nothing is printed.
		Map initialBranch2Seqno = getBranch2Seqno(versionPathes);
		Set allWorkspaces = new HashSet();
		boolean firstBranch = true;
		Iterator branchIterator = initialBranch2Seqno.entrySet().iterator();
		while(branchIterator.hasNext()) {
			Map.Entry actEntry = (Map.Entry) branchIterator.next();
			Map actSucccessors = findSuccessors(sessions, (String) actEntry.getKey(), (Integer) actEntry.getValue());
			if(firstBranch) {
				firstBranch = false;
				allWorkspaces = findWorkspacesContainingSuccessorsOnBranch(sessions, actSucccessors);
			} else {
				// retainAll keeps the TreeSet from the first branch, so the output is sorted by
				// "session: path".
				allWorkspaces.retainAll(findWorkspacesContainingSuccessorsOnBranch(sessions, actSucccessors));
			}
		}
		
		Iterator i = allWorkspaces.iterator();
		while(i.hasNext()) {
			writer.println(i.next().toString());
		}
	}
	
	/**
	 * Maps each version's branch id to its lowest sequence number, read from version names of the
	 * form branch_seqno; for example "ABC_7" and "ABC_3" give {ABC=3}. When the propfind for a
	 * version fails with an IO or parsing error, the stack trace is printed and that version is
	 * skipped.
	 */
	public Map getBranch2Seqno(Set vPathes) {
		Map ret = new HashMap();
	
		Iterator versionsIt = vPathes.iterator();
		while(versionsIt.hasNext()) {
			try {
				String versionName = pf.propfind((Path) versionsIt.next(), PropertyName.DAV_version_name);
				String[] parts = versionName.split("_");
				addIfPredecessorOnBranch(ret, parts[0], Integer.parseInt(parts[1]));
			}
			catch (ResponseParsingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		return ret;
	}
	
	/**
	 * Runs the workspace query once per session and prefixes each path with the session id, so
	 * equal paths from different repositories stay separate in the sorted result.
	 */
	public static Set findWorkspacesContainingSuccessorsOnBranch(Set sesssions, Map branch2Seqno) throws IOException {
		Set setOfPathes = new TreeSet();		
		Iterator sessionsIt = sesssions.iterator();
		while(sessionsIt.hasNext()) {
			Session actSession = (Session) sessionsIt.next();			
			ITableModel m = SqlSearch.search(actSession, createStmt(branch2Seqno, findWorkspacesMain, findWorkspacesOnlyBrid, findWorkspacesBridPart, findWorkspacesSeqNoPart, null));
			int j = 0;
			while (j < m.getRowCount()) {						
				setOfPathes.add(actSession.getID() + ": " + m.getValue(j++, 0));
			}		
		}
		return setOfPathes;
	}
		
	
	/**
	 * Builds the closure of successors from branchId at minSeqNo. Each round queries the
	 * successors of the branches that were just improved. A branch is queued again only when
	 * addIfPredecessorOnBranch records a lower sequence number for it, so the loop ends once a
	 * round adds nothing.
	 */
	public static Map findSuccessors(Set sesssions, String branchId, Integer minSeqNo) throws IOException {
		Map ret = new HashMap();
		ret.put(branchId, minSeqNo);
		Iterator sessionsIt = sesssions.iterator();
		while(sessionsIt.hasNext()) {
			// Each session starts from everything found so far, including branches discovered in
			// earlier sessions, so successors that cross repositories are followed.
			SortedMap toBeProcessedBranchID2SeqNo = new TreeMap(ret);
			Session actSession = (Session) sessionsIt.next();
			
			while(!toBeProcessedBranchID2SeqNo.isEmpty()) {
				ITableModel m = SqlSearch.search(actSession, createStmt(toBeProcessedBranchID2SeqNo, findSuccessorsMain, findSuccessorsOnlyBrid, findSuccessorsBridPart, findSuccessorsSeqNoPart, findSuccessorsEnd));
				toBeProcessedBranchID2SeqNo.clear();
				for(int i = 0; i < m.getRowCount(); i++) {
				
					String nextBrid = m.getValue(i, "XCM:SUCCESSORBRID");
					Integer nextSeq = new Integer(m.getValue(i, "XCM:SUCCESSORSEQNO"));
					if(addIfPredecessorOnBranch(ret, nextBrid, nextSeq)) {
						toBeProcessedBranchID2SeqNo.put(nextBrid, nextSeq);
					}
				}
			}	
		}
		
		return ret;
	}
	
	
	/**
	 * Stores seqno for branch unless an equal or lower number is already there, and returns true
	 * when the map changed. For example, with {B=5} a seqno of 3 replaces the entry and returns
	 * true, while 5 or 7 returns false.
	 */
	public static boolean addIfPredecessorOnBranch(Map branch2Seqno, String branch, int seqno) {
		boolean added = true;
		Integer actValue = (Integer)branch2Seqno.get(branch);
		if((actValue != null) && ((actValue.intValue() <= seqno))) {
			added = false;			
		} else {	
			branch2Seqno.put(branch, new Integer(seqno));
		}
		return added;
	}
	
	/**
	 * Describes the command: five optional string-array options, with -a and -g as short forms for
	 * activities and groups, plus one example that searches three sessions.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("where", Where.class);		
		commandSpec.setShortDescription(whereMessages.getString("Where.CommandShortDescription"));
		commandSpec.setDescription(whereMessages.getString("Where.CommandDescription"));
		
		commandSpec.addOption(new StringArrayOptionSpec("versions", false, whereMessages.getString("Where.Versions_OptionDescription")));
		commandSpec.addOption(new StringArrayOptionSpec("vcrs", false, whereMessages.getString("Where.Vcrs_OptionDescription")));
		commandSpec.addOption(new StringArrayOptionSpec("activities", "a", false, whereMessages.getString("Where.Activities_OptionDescription")));
		commandSpec.addOption(new StringArrayOptionSpec("groups", "g", false, whereMessages.getString("Where.Groupd_OptionDescription")));
		commandSpec.addOption(new StringArrayOptionSpec("sessions", false, whereMessages.getString("Where.Sessions_OptionDescription")));
		
		commandSpec.addExample(new ExampleSpec(
			whereMessages.getString("Where.SearchCodelinesInWhichACertainVersionOrOneOfItsSuccessorsIsContainedMultipleDtrs_ExampleTitle"),
			"where -sessions dtr2100,dtr2000,dtr6000 -vcrs /ws/DIPFIX/.../Session.java",
			MessageFormat.format(
				whereMessages.getString("Where.SearchCodelinesInWhichACertainVersionOrOneOfItsSuccessorsIsContainedMultipleDtrs_ExampleDescription"),
				new Object[]{
					"dtr2100", "dtr2000", "dtr6000", "Session.java", "DIPFIX"	
				}
			)
		)
		);
		return commandSpec;		
	}
	
}
