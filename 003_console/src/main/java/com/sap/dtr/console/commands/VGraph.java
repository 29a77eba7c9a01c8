/*
 * Shows the stored version graph of one repository resource as database tables. runCommand reads
 * the resource's XCM_oid property with a depth-0 PROPFIND and checks that it holds only hex
 * digits. It then puts that id into each of six fixed SQL queries and prints one table per query,
 * always in array order. The queries cover versions, version relations, collisions, version set
 * elements, element history and integrations. runCommand reads the resource field, so setResource
 * has to be called before it; getCommandLineSpec declares the "resource" argument under the names
 * "vgraph" and "vg".
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

public class VGraph extends JDavCommand {

  /**
   * Message bundle for the short description, long description, argument description and example
   * text that getCommandLineSpec registers.
   */
  private static Messages vgraphMessages = new Messages("com.sap.dtr.console.commands.vgraphmessages");
  
  /**
   * Repository path of the resource whose graph is printed, wrapped in a Path only when runCommand
   * issues the PROPFIND.
   */
  private String resource;
  
  /**
   * Six queries, run and printed in this order, each filtering on the object id through every "?"
   * placeholder; the collision query is a union of two selects, so it carries two placeholders,
   * and the replaceAll in runCommand fills both. The (+) markers are Oracle-style outer joins, so
   * a row survives when its branch, development line or workspace is missing, and decode then
   * falls back to the known-devline name or the literal 'null'. Positions read as path + name +
   * '.' + branch sequence number, e.g. pathURI "/ws/dir/", objName "wsp", branchSeqNo 3 gives
   * "/ws/dir/wsp.3".
   */
  private String[] sqlStmts = new String[] {
		  
		  // All versions of a DMS object
		  "select 'Version' as TYPE, " +
		  "trim(trim(decode(devline.objName, null, decode(knownDev.objname, null, 'null', knownDev.objname), workspace.pathURI || workspace.objName)) || '.' || v.branchSeqNo) as \"CVersionPosition\", " +
		  "decode(v.objState, 1, 'open', 2, 'closed') as \"CState\", " +
		  "decode(v.isDeleted, 0, 'notDeleted', 1, 'deleted') as \"CIsDeleted\", " +
		  "decode(v.versionType, 1, 'virtual', 2, 'real') as \"CVersionType\", " +
		  "workspace.pathURI || workspace.objName || v_r.pathURI || v_r.objName as \"CFullPath\" " +
		  "from " +
		  "PVC_VERSION v, " +
		  "DAV_RESOURCE v_r, " +
		  "PVC_VERRELATION branch, " +
		  "PVC_VERSIONSET devline, " +
		  "DAV_RESOURCE workspace, " +
		  "PVC_KNOWNDEVLINE knownDev " +
		  "where " +
		  "v.objectID = ? and " +
		  "v.versionID = v_r.resourceID and " +
		  "v.branchID = branch.relationID (+) and " +
		  "branch.ownerVSID = devline.versionSetID (+) and " +
		  "devline.versionSetID = workspace.resourceID (+) and " +
		  "branch.ownerVSID = knownDev.versionSetID (+) " +
		  "order by v.objectid, branch.creationTime, v.creationTime",

		  // All relations of a DMS object
		  "select 'Relation' as TYPE, " +
		      "decode(r.objtype, 1, 'branch', 2, 'merge', 3, 'discard', 4, 'editMerge', 5, 'copyMerge', 6, 'equals') as \"CRelationType\" , " +
		      "trim(decode(predDevline.objName, null, decode(predKnownDev.objname, null, 'null', predKnownDev.objname), predworkspace.pathURI || predworkspace.objName) || '.' || r.predecessorSeqNo) as \"CPredVersionPosition\" , " +
		      "trim(decode(succDevline.objName, null, decode(succKnownDev.objname, null, 'null', succKnownDev.objname), succworkspace.pathURI || succworkspace.objName) || '.' || r.successorSeqNo) as \"CSuccVersionPosition\" , " +
		      "decode(r.objState, 1, 'open', 2, 'closed') as \"CState\" , " +
		      "trim(decode(visRel.relationID, null, 'null', visVS.pathURI || visVS.objName)) as \"CVisibleVersionset\" , " +
		      "r.* from " +
		      "PVC_VERRELATION r, " +
		      "PVC_VERRELATION predBranch, " +
		      "PVC_VERSIONSET predDevline, " +
		      "PVC_VERRELATION succBranch, " +
		      "PVC_VERSIONSET succDevline, " +
		      "DAV_RESOURCE predWorkspace, " +
		      "DAV_RESOURCE succWorkspace, " +
		      "PVC_VISRELATION visRel, " +
		      "DAV_RESOURCE visVS, " +
		      "PVC_KNOWNDEVLINE predKnownDev, " +
		      "PVC_KNOWNDEVLINE succKnownDev " +
		      "where " +
		      "r.objectID = ? and " +
		      "r.predecessorBRID = predBranch.relationID (+) and " +
		      "predBranch.ownerVSID = predDevline.versionSetID (+) and " +
		      "predBranch.ownerVSID = predKnownDev.versionSetID (+) and " +
		      "predDevline.versionSetID = predWorkspace.resourceID (+) and " +
		      "r.successorBRID = succBranch.relationID (+) and " +
		      "succBranch.ownerVSID = succDevline.versionSetID (+) and " +
		      "succDevline.versionSetID = succWorkspace.resourceID (+) and " +
		      "succBranch.ownerVSID = succKnownDev.versionSetID (+) and " +
		      "r.relationID = visRel.relationID (+) and " +
		      "visRel.versionsetid = visVS.resourceID (+) " +
		      "order by r.creationTime",

		  // All collisions of a DMS object, as colliding or as integration version
		  "select 'Conflict' as TYPE, " +
		      "trim(decode(ownerWorkspace.objName, null, 'null', ownerWorkspace.pathURI || ownerWorkspace.objName)) as \"CollisionOwnerName\" , " +
		      "trim(decode(activeWorkspace.objName, null, 'null',  activeWorkspace.pathURI || activeWorkspace.objName)) || '.' || activeVersion.branchSeqNo as \"CActiveVersionPosition\" , " +
		      "activeVersion.objectID as \"CActiveVersionObjectID\" , " +
		      "trim(decode(collidingWorkspace.objName, null, 'null', collidingWorkspace.pathURI || collidingWorkspace.objName)) || '.' || collidingVersion.branchSeqNo as \"CCollidingVersionPosition\" , " +
		      "collidingVersion.objectID as \"CCollidingVersionObjectID\" , " +
		      "decode(c.objtype, 1, 'predSucc', 2, 'cyclicMerge', 3, 'name') as \"CObjType\" , " +
		      "decode(c.objState, 1, 'open', 2, 'closed', 3, 'locked') as \"CObjState\" , " +
		      "c.* from " +
		      "PVC_VERSION v, " +
		      "PVC_COLLISION c, " +
		      "PVC_VERSION activeVersion, " +
		      "PVC_VERSION collidingVersion, " +
		      "PVC_VERRELATION activeBranch, " +
		      "PVC_VERRELATION collidingBranch, " +
		      "DAV_RESOURCE activeWorkspace, " +
		      "DAV_RESOURCE collidingWorkspace, " +
		      "DAV_RESOURCE ownerWorkspace " +
		      "where " +
		      "v.objectid = ? and " +
		      "v.versionid = c.collidingvid and " +
		      "c.integrationvid = activeVersion.versionID (+) and " +
		      "activeVersion.branchID = activeBranch.relationID (+) and " +
		      "activeBranch.ownerVSID = activeWorkspace.resourceID (+) and " +
		      "c.collidingvid = collidingVersion.versionID (+) and " +
		      "collidingVersion.branchID = collidingBranch.relationID (+) and " +
		      "collidingBranch.ownerVSID = collidingWorkspace.resourceID (+) and " +
		      "c.ownerVSID = ownerWorkspace.resourceID (+) " +
		  "union " +
		  "select 'Conflict' as TYPE, " +
		      "trim(decode(ownerWorkspace.objName, null, 'null', ownerWorkspace.pathURI || ownerWorkspace.objName)) as \"CollisionOwnerName\" , " +
		      "trim(decode(activeWorkspace.objName, null, 'null',  activeWorkspace.pathURI || activeWorkspace.objName)) || '.' || activeVersion.branchSeqNo as \"CActiveVersionPosition\" , " +
		      "activeVersion.objectID as \"CActiveVersionObjectID\" , " +
		      "trim(decode(collidingWorkspace.objName, null, 'null', collidingWorkspace.pathURI || collidingWorkspace.objName)) || '.' || collidingVersion.branchSeqNo as \"CCollidingVersionPosition\" , " +
		      "collidingVersion.objectID as \"CCollidingVersionObjectID\" , " +
		      "decode(c.objtype, 1, 'predSucc', 2, 'cyclicMerge', 3, 'name') as \"CObjType\" , " +
		      "decode(c.objState, 1, 'open', 2, 'closed', 3, 'locked') as \"CObjState\" , " +
		      "c.* from " +
		      "PVC_VERSION v, " +
		      "PVC_COLLISION c, " +
		      "PVC_VERSION activeVersion, " +
		      "PVC_VERSION collidingVersion, " +
		      "PVC_VERRELATION activeBranch, " +
		      "PVC_VERRELATION collidingBranch, " +
		      "DAV_RESOURCE activeWorkspace, " +
		      "DAV_RESOURCE collidingWorkspace, " +
		      "DAV_RESOURCE ownerWorkspace " +
		      "where " +
		      "v.objectid = ? and " +
		      "v.versionid = c.INTEGRATIONVID and " +
		      "c.integrationvid = activeVersion.versionID (+) and " +
		      "activeVersion.branchID = activeBranch.relationID (+) and " +
		      "activeBranch.ownerVSID = activeWorkspace.resourceID (+) and " +
		      "c.collidingvid = collidingVersion.versionID (+) and " +
		      "collidingVersion.branchID = collidingBranch.relationID (+) and " +
		      "collidingBranch.ownerVSID = collidingWorkspace.resourceID (+) and " +
		      "c.ownerVSID = ownerWorkspace.resourceID (+)" ,

		  // All VersionSetElements of a DMS Object
		  "select 'VersionSetElement' as TYPE, " +
		      "trim(decode(devline.objName, null, decode(knownDev.objname, null, 'null', knownDev.objname), workspace.pathURI || workspace.objName)) || '.' || v.branchSeqNo as \"CVersionPosition\" , " +
		      "trim(decode(vs.objName, null, 'null', vs_r.pathURI || vs_r.objName)) as \"CVersionSetName\" , " +
		      "decode (vs.externalType, 1, 'Workspace', 2, 'Activity', 3, 'Snapshot', 4, 'Propagationlist') as \"CVersionSetType\" , " +
		      "decode (vs.objState, 1, 'open', 2, 'closed') as \"CVersionSetState\" , " +
		      "decode (vse.modOperation, 1, 'create', 2, 'modify', 3, 'delete', 4, 'discard', 5, 'deactivate', 6, 'reactivate') as \"COperationType\" , " +
		      "decode (vse.isimported, 1, 'imported', 0, 'local') as \"CcIsImported\" , " +
		      "vse.* from " +
		      "PVC_VSetElement vse, " +
		      "PVC_Version v, " +
		      "PVC_VerRelation branch, " +
		      "PVC_VersionSet devline, " +
		      "DAV_Resource workspace, " +
		      "PVC_VersionSet vs, " +
		      "DAV_Resource vs_r, " +
		      "PVC_KNOWNDEVLINE knownDev " +
		      "where " +
		      "vse.objectID = ? and " +
		      "vse.versionID = v.versionID (+) and " +
		      "v.branchID = branch.relationID (+) and " +
		      "branch.ownerVSID = devline.versionSetID (+) and " +
		      "branch.ownerVSID = knownDev.versionSetID (+) and " +
		      "devline.versionSetID = workspace.resourceID (+) and " +
		      "vse.versionSetID = vs.versionSetID (+) and " +
		      "vs.versionSetID = vs_r.resourceID (+) " +
		      "order by branch.creationTime, v.creationTime, vs.creationTime " ,

		  // Version set element history of the DMS object
		  "select 'History' as TYPE, " +
		      "trim(decode(devline.objName, null, decode(knownDev.objname, null, 'null', knownDev.objname), workspace.pathURI || workspace.objName)) || '.' || v.branchSeqNo as \"CVersionPosition\" , " +
		      "trim(decode(vs.objName, null, 'null', vs_r.pathURI || vs_r.objName)) as \"CVersionSetName\" , " +
		      "vseh.activationSeqNo , " +
		      "decode (vs.externalType, 1, 'Workspace', 2, 'Activity', 3, 'Snapshot', 4, 'Propagationlist') as \"CVersionSetType\" , " +
		      "decode (vs.objState, 1, 'open', 2, 'closed') as \"CVersionSetState\" , " +
		      "decode (vseh.modOperation, 1, 'create', 2, 'modify', 3, 'delete', 4, 'discard', 5, 'deactivate', 6, 'reactivate') as \"COperationType\" , " +
		      "vseh.* from " +
		      "PVC_VSETELEMHIST vseh, " +
		      "PVC_Version v, " +
		      "PVC_VerRelation branch, " +
		      "PVC_VersionSet devline, " +
		      "DAV_Resource workspace, " +
		      "PVC_VersionSet vs, " +
		      "DAV_Resource vs_r, " +
		      "PVC_KNOWNDEVLINE knownDev " +
		      "where " +
		      "vseh.objectID = ? and " +
		      "vseh.versionID = v.versionID (+) and " +
		      "v.branchID = branch.relationID (+) and " +
		      "branch.ownerVSID = devline.versionSetID (+) and " +
		      "branch.ownerVSID = knownDev.versionSetID (+) and " +
		      "devline.versionSetID = workspace.resourceID (+) and " +
		      "vseh.versionSetID = vs.versionSetID (+) and " +
		      "vs.versionSetID = vs_r.resourceID (+) " +
		      "order by branch.creationTime, v.creationTime, vs.creationTime " ,

		  // Integrations with a version of the DMS object in the source version set
		  "select 'Integration' as TYPE, " +
		      "trim(decode(devline.objName, null, knownDev.objname, workspace.pathURI || workspace.objName)) as \"CWorkspaceName\" , " +
		      "trim(decode(changelist.objName, null, 'null', activity.pathURI || activity.objName)) as \"CActivityName\" , " +
		      "trim(decode(v_devline.objName, null, v_knownDev.objname, v_workspace.pathURI || v_workspace.objName)) || '.' || v.branchSeqNo as \"CVersionPosition\", " +
		      "decode ( vsi.integrateoptions, 0, '', 1, 'forceIntegrated') as \"CIntegrateOptions\", " +
		      "vsi.* from " +
		      "PVC_VERSION v, " +
		      "PVC_VERRELATION v_branch, " +
		      "PVC_VERSIONSET v_devline, " +
		      "DAV_RESOURCE v_workspace, " +
		      "PVC_VSETELEMENT src_vse, " +
		      "PVC_VSINTEGRATION vsi, " +
		      "PVC_VERSIONSET changelist, " +
		      "DAV_RESOURCE activity, " +
		      "PVC_VERSIONSET devline, " +
		      "DAV_RESOURCE workspace, " +
		      "PVC_KNOWNDEVLINE knownDev, " +
		      "PVC_KNOWNDEVLINE v_knownDev " +
		      "where " +
		      "v.objectID = ? and " +
		      "v.branchID = v_branch.relationID and " +
		      "v_branch.ownerVSID = v_devline.versionSetID (+) and " +
		      "v_branch.ownerVSID = v_knownDev.versionSetID (+) and " +
		      "v_devline.versionSetID = v_workspace.resourceID (+) and " +
		      "v.versionID = src_vse.versionID and " +
		      "src_vse.versionSetID = vsi.sourceVSID and " +
		      "vsi.sourceVSID = changelist.versionSetID (+) and " +
		      "changelist.versionSetID = activity.resourceID (+) and " +
		      "vsi.targetVSID = devline.versionSetID (+) and " +
		      "vsi.targetVSID = knownDev.versionSetID (+) and " +
		      "devline.versionSetID = workspace.resourceID (+) " +
		      "order by vsi.targetVSID, vsi.CREATIONTIME"		      
  };

  /**
   * Stores the path that runCommand resolves to an object id; no check is made here, so the value
   * reaches new Path unchanged.
   */
  public void setResource(String resource) {
    this.resource = resource;
  }
  
  /**
   * Resolves the resource to its object id, then prints one result table per query in sqlStmts, or
   * prints nothing when the PROPFIND returns no resource.
   */
  @Override
  protected void runCommand() throws IOException, ResponseParsingException {
    // Depth "0" limits the PROPFIND to the resource itself, and the property list asks only for
    // XCM_oid, the one value the queries need.
    Resource[] resources = new Propfinder(getSession()).propfind(new Path(resource), "0", new PropertyNamesList().add(PropertyName.XCM_oid));
    // A lookup that yields no resource ends the command quietly, with no table and no message
    // written.
    if (resources.length < 1) return;
    // Only the first entry is read; with depth 0 that entry is the requested resource.
    String oid = resources[0].getProperty(PropertyName.XCM_oid).getValueAsString();
    // The id is pasted into the SQL text between quotes inside hextoraw, so it must be non-null
    // and use only the characters 0-9, a-f and A-F. No other character, including a quote, can
    // reach the query; anything else aborts before a single query runs.
    if (oid == null || !oid.matches("[0-9A-Fa-f]*")) {
      throw new IOException("Invalid object id: " + oid);
    }
    
    ITableModel table;
    // Queries run one after another on the same session; an exception from one search ends the
    // loop, so later tables are not printed.
    for ( int i = 0; i < sqlStmts.length; i++ ) {
        // every "?" placeholder is replaced by the object id as a raw hex literal
        table = SqlSearch.search(getSession(),sqlStmts[i].replaceAll("\\?", "hextoraw('" + oid + "')"));
        // Each table is printed as soon as its query returns, so the output shows the six sections
        // in the same order as sqlStmts.
        writer.print(table);
    }
  }
  
  /**
   * Registers the command as "vgraph" with the short form "vg" and binds it to VGraph. It declares
   * one argument named "resource", matching setResource, and adds one example that uses the path
   * /ws/dir/wsp/dir/a.txt.
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("vgraph", "vg", VGraph.class);
    commandSpec.setShortDescription(vgraphMessages.getString("VGraph.CommandShortDescription"));
    commandSpec.setDescription(vgraphMessages.getString("VGraph.CommandDescription"));
    commandSpec.addArgument(new ArgumentSpec("resource", true, vgraphMessages.getString("VGraph.Resource_ArgumentDescription")));
    // The same example path appears both as the command line and, through MessageFormat, in the
    // localized example description.
    commandSpec.addExample(new ExampleSpec(vgraphMessages.getString("VGraph.ShowVersionGraph_ExampleTitle"), "vg /ws/dir/wsp/dir/a.txt", MessageFormat.format(vgraphMessages.getString("VGraph.ShowVersionGraph_ExampleDescription"),"/ws/dir/wsp/dir/a.txt")));
    return commandSpec;
  }
  
}
