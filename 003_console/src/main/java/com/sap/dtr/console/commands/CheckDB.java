/*
 * Detects one kind of database inconsistency across several sessions in parallel and can write SQL
 * repair statements for what it finds. runCommand looks up the SQL template for the chosen type
 * and starts one Searcher thread per session ID. Each thread runs the query through SqlSearch and
 * puts its result on a shared BlockingQueue. The calling thread takes one result per session and
 * prints the distinct object IDs. For missingVHResources, when a repair script path is given, it
 * writes one INSERT per object into a per-session file. Console output is synchronized on writer
 * because both the searchers and the main loop print to it. The three format options control how
 * GUIDs, dates and statement separators appear in the script.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.commands.values.DBCheckType;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.util.BlockingQueue;
import com.sap.dtr.console.util.StringBasedGUID;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class CheckDB extends JDavCommand {

    /**
     * Supplies the allowed values for the required "type" argument.
     */
    private static DBCheckType checkType = new DBCheckType();
    private static Messages checkdbmessages = new Messages("com.sap.dtr.console.commands.checkdbmessages");

    /**
     * Maps an inconsistency type name to its detection query. The "@@@" marker is where runCommand
     * inserts extra select items that tag each row with its session and type.
     */
    private static HashMap detectionStatements = new HashMap();

    static {
        // The left outer join keeps every DAV_VCR row. Rows without a DAV_RESOURCE entry whose
        // RESOURCEID equals the VCR's OBJECTID have a NULL O_R.RESOURCEID, so only those rows are
        // returned.
        detectionStatements.put("missingVHResources",
            "SELECT VCR.OBJECTID, VCR.WORKSPACEID @@@ FROM DAV_VCR VCR " +
            "LEFT OUTER JOIN DAV_RESOURCE O_R ON (O_R.RESOURCEID=VCR.OBJECTID) " +
            "WHERE O_R.RESOURCEID IS NULL");
    }

    private String type;
    /**
     * Being a set, repeated IDs from the option and the current session, which runCommand always
     * adds, are searched only once.
     */
    private Set sessionIDs = new HashSet();
    private String repairScriptPath;

    /**
     * These defaults apply when the options are not given. A value not handled by escapeDate,
     * escapeGUID or commandSeparator() makes that method return an empty string.
     */
    public String timestampFormat = "date";
    public String binaryDataFormat = "hextoraw";
    public String commandSeparator = "go";


    public void setType(String type) {
        this.type = type;
    }

    public void setRepairScript(String repairScriptPath) {
        this.repairScriptPath = repairScriptPath;
    }

    public void setSessions(String[] sess) {
        for (int i=0; i<sess.length; i++) {
            this.sessionIDs.add(sess[i]);
        }
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat=timestampFormat;
    }

    public void setBinaryDataFormat(String binaryDataFormat) {
        this.binaryDataFormat=binaryDataFormat;
    }

    public void setCommandSeparator(String commandSeparator) {
        this.commandSeparator = commandSeparator;
    }

    /**
     * Writes an INSERT that recreates a DAV_RESOURCE row for the given object ID. The column list
     * has 28 names and exactly 28 values are appended below, matched by position. Adding, removing
     * or reordering a column therefore requires the same change at the same position in the
     * values.
     */
    private void insertVersionHistoryResource(String oidStr, PrintStream out) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuffer insertVHResourceTxt = new StringBuffer("insert into DAV_RESOURCE (\"RESOURCEID\", \"RESOURCETYPE\", \"OBJNAME\", \"PATHURI\", \"PATHID\", \"FULLPATHID\", \"DISPLAYNAME\", \"CREATORNAME\", " +
            "\"CREATIONTIME\", \"MODIFICATIONTIME\", \"CONTENTTYPE\", \"CONTENTLENGTH\", \"CONTENTLANGUAGE\", \"ISMASTERLANGUAGE\", " +
            "\"SOURCEURI\", \"ISDELETED\", \"DOCUMENTTYPE\", \"FORMATVERSION\", \"DOCTYPESTATUS\", \"CONTENTSTOREID\", " +
            "\"FULLCONTSTOREID\", \"CHECKINFORK\", \"CHECKOUTFORK\", \"PATHDEPTH\", \"CONTENTMD5\", \"TOUCHEDPROPERTY\", " +
            "\"ORIGINATOR\", \"LASTMODIFIEDBY\") values (");

        // The object ID string is placed directly into the binary literal, so it must already be
        // hex text.
        insertVHResourceTxt.append(escapeGUID(oidStr));
        insertVHResourceTxt.append(", -7"); //RESOURCETYPE
        // OBJNAME takes the ID in lower case. Locale.ENGLISH keeps the case mapping independent of
        // the default locale.
        insertVHResourceTxt.append(", '" + oidStr.toLowerCase(Locale.ENGLISH) + "'");
        insertVHResourceTxt.append(", '/vh/'"); //PATHURI
        // PATHID and FULLPATHID are the bytes of a StringBasedGUID built from "/vh/" and from
        // "/vh/" plus the ID, converted to hex and then wrapped as binary literals.
        insertVHResourceTxt.append(", " + escapeGUID(bytesToHex(new StringBasedGUID("/vh/").toBytes()))); //PATHID
        insertVHResourceTxt.append(", " + escapeGUID(bytesToHex(new StringBasedGUID("/vh/" + oidStr).toBytes()))); //fullpathid
        insertVHResourceTxt.append(", '" + oidStr + "'"); //DISPLAYNAME
        insertVHResourceTxt.append(", 'SUPPORTOPERATION'"); //CREATORNAME
        // Both timestamps use the current time, formatted according to timestampFormat.
        insertVHResourceTxt.append(", " + escapeDate(new java.util.Date())); //DAV_RESOURCE.CREATIONTIME
        insertVHResourceTxt.append(", " + escapeDate(new java.util.Date())); //DAV_RESOURCE.MODIFICATIONTIME
        insertVHResourceTxt.append(", NULL"); //CONTENTTYPE
        insertVHResourceTxt.append(", 0"); //CONTENTLENGTH
        // The unlabelled values fill, in order, CONTENTLANGUAGE through LASTMODIFIEDBY as listed
        // in the column names above.
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", 1");
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", 0");
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", 1");
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", 0");
        insertVHResourceTxt.append(", 0");
        // A path depth of 2 matches the two segments of the /vh/<id> path used for PATHURI.
        insertVHResourceTxt.append(", 2"); //PATHDEPTH
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", 0");
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(", NULL");
        insertVHResourceTxt.append(")");

        out.print(insertVHResourceTxt.toString());
        // Each statement is followed by the chosen separator, so the file can be run as a batch.
        out.print(this.commandSeparator());
    }

    //the return value needs to be escaped
    public static String bytesToHex(byte[] bin) {
        if (bin == null) return "";
        StringBuffer ret= new StringBuffer("");
        for (int i=0; i< bin.length;){
             int b = 0x000000FF & (int)bin[i++] | 0xFFFFFF00;
             ret.append(Integer.toHexString(b).substring(6));
        }
        return ret.toString();
    }

    /**
     * Wraps hex text in the binary literal syntax chosen by binaryDataFormat. For "ab" the three
     * forms are hextoraw('ab'), x'ab' and 0xab.
     */
    public String escapeGUID(String hexData) {
        if (binaryDataFormat.equals("hextoraw")) {
            return "hextoraw('" + hexData + "')";
        } else if (binaryDataFormat.equals("x")){
            return "x'" + hexData + "'";
        } else if (binaryDataFormat.equals("0x")){
            return "0x" + hexData;
        } else return "";
    }

    /**
     * "go" puts the keyword on its own line, and "semicolon" ends the statement with ";" and a
     * newline.
     */
    private String commandSeparator() {
        if (commandSeparator.equals("go")) {
            return "\ngo\n";
        } else if (commandSeparator.equals("semicolon")) {
            return ";\n";
        } else return "";
    }

    /**
     * The "date" and "dateString" formats keep only the day. "dateFunction" passes yyyyMMddHHmmss
     * to DATE(), and "timestamp" includes the time down to a fraction of a second.
     */
    private String escapeDate(java.util.Date date) {
        if (timestampFormat.equals("date")) {
            DateFormat df;
            df = new SimpleDateFormat("yyyy-MM-dd");
            return "DATE '" + df.format(date) + "'";
        } else if (timestampFormat.equals("dateFunction")) {
            DateFormat df;
            df = new SimpleDateFormat("yyyyMMddHHmmss");
            return "DATE('" + df.format(date) + "')";
        } else if (timestampFormat.equals("dateString")) {
            DateFormat df;
            df = new SimpleDateFormat("yyyy-MM-dd");
            return "'" + df.format(date) + "'";
        } else if (timestampFormat.equals("timestamp")) {
            DateFormat df;
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            return "TIMESTAMP('" + df.format(date) + "')";
        } else return "";
    }

    /**
     * Runs one session's detection query on its own thread. As an inner class it shares the
     * command's writer with the main loop.
     */
    class Searcher extends Thread {
        private Session s;
        private String stmt;
        private BlockingQueue retQueue;

        public Searcher(Session s, String stmt, BlockingQueue q) {
            this.s = s;
            this.stmt = stmt;
            this.retQueue = q;
        }

        public void run() {
            ITableModel ret = null;
            try {
                stmt = stmt.replaceAll("@@@", s.getID());
                ret = SqlSearch.search(s,stmt);
            } catch (Exception e) {
                // Synchronized with the main loop's report block, so an error line is never
                // printed in the middle of a session's listing.
                synchronized (writer) {
                    writer.println(MessageFormat.format(checkdbmessages.getString("CheckDB.ExceptionWhileAnalyzing"),s.getID(),e.getMessage()));
                }
            }
            finally {
                 try {
                     // Puts a result even when the search threw an exception, using an empty model
                     // in that case. This lets the main loop count one result per started session
                     // without waiting for a failed one.
                     retQueue.put(ret == null ? new ModifiableTableModel() : ret);
                 }
                 catch (InterruptedException e) {
                     e.printStackTrace();
                 }
            }
        }
    };



    protected void runCommand() throws Exception {
        // Appended to repair script file names, so files from different runs do not overwrite each
        // other.
        long runID = System.currentTimeMillis();
        BlockingQueue retQueue = new BlockingQueue();

        String sql = (String) CheckDB.detectionStatements.get(type);
        sessionIDs.add(getSession().getID());

        for (Iterator sessionIterator = sessionIDs.iterator(); sessionIterator.hasNext();) {
            String sessionID = (String) sessionIterator.next();
            // Replaces the marker with two literal select items. For session S1 the query starts
            // "SELECT VCR.OBJECTID, VCR.WORKSPACEID , 'S1' AS "SESSIONID", 'missingVHResources' AS
            // "TYPE" FROM". Each returned row therefore records which session and type it came
            // from.
            new Searcher(SessionManager.getInstance().getSession(sessionID), sql.replaceAll("@@@", ", '" + sessionID + "' AS \"SESSIONID\", '" + type + "' AS \"TYPE\""), retQueue).start();
            writer.println(MessageFormat.format(checkdbmessages.getString("CheckDB.StartedSearchOn"), sessionID));
        }

        int reportedModels = 0;
        // Takes exactly as many results as searchers were started. They are handled in completion
        // order, not in the order of sessionIDs.
        while (reportedModels < sessionIDs.size()) {
            ITableModel mod = (ITableModel)retQueue.take();
            synchronized (writer) {
                PrintStream repairScript = null;
                if (mod.getRowCount() > 0) {
                    Set printedKeys = new HashSet();
                    // Session and type are read from the tag columns of the first row, since every
                    // row of one model carries the same values.
                    writer.println(MessageFormat.format(checkdbmessages.getString("CheckDB.FoundInconsistenciesType"),mod.getValue(0,"XCM:TYPE"),mod.getValue(0,"XCM:SESSIONID")));
                    for (int row=0; row < mod.getRowCount(); row++) {
                        String oid = mod.getValue(row, "XCM:OBJECTID");
                        // An object can appear in several rows because WORKSPACEID is also
                        // selected. printedKeys ensures each ID is printed, and written to the
                        // script, only once per session.
                        if (!printedKeys.contains(oid)) {
                            printedKeys.add(oid);
                            writer.println(oid);

                            if (repairScriptPath != null) {
                                if (type.equals("missingVHResources")) {
                                    // The file is opened on the first object that needs repair and
                                    // named <path>_<type>_<session>_<runID>, so each session with
                                    // findings gets its own script.
                                    if (repairScript == null) repairScript = new PrintStream(new FileOutputStream(repairScriptPath + "_" + type + "_" + mod.getValue(0,"XCM:SESSIONID") + "_" + runID));
                                    insertVersionHistoryResource(oid, repairScript);
                                } else {
                                    // For any other type, a notice that no repair is possible is
                                    // printed once per distinct object.
                                    writer.println(MessageFormat.format(checkdbmessages.getString("CheckDB.NoRepairPossible"), type));
                                }
                            }
                        }
                    }
                }
                // Each session's script is closed once its model has been handled, before the next
                // result is taken.
                if (repairScript != null) repairScript.close();
                reportedModels++;
            }
        }
    }


    public static ICommandLineSpec getCommandLineSpec() {

        ListOfValues timeStampLOV = new ListOfValues();
        ListOfValues binaryFormatLOV = new ListOfValues();

        timeStampLOV.add("date", checkdbmessages.getString("CheckDB.timestampFormatDate"));
        timeStampLOV.add("dateFunction", checkdbmessages.getString("CheckDB.timestampFormatDateFunction"));
        timeStampLOV.add("dateString", checkdbmessages.getString("CheckDB.timestampFormatDateString"));
        timeStampLOV.add("timestamp", checkdbmessages.getString("CheckDB.timestampFormatTimestamp"));

        binaryFormatLOV.add("hextoraw", checkdbmessages.getString("CheckDB.binaryDataFormatHextoraw"));
        binaryFormatLOV.add("x", checkdbmessages.getString("CheckDB.binaryDataFormatX"));
        binaryFormatLOV.add("0x", checkdbmessages.getString("CheckDB.binaryDataFormat0X"));

        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("checkDB", CheckDB.class);

        commandSpec.setShortDescription(
            checkdbmessages.getString("CheckDB.description")
        );
        commandSpec.setDescription(
            checkdbmessages.getString("CheckDB.longDescription")
        );

        commandSpec.addOption(new StringArrayOptionSpec("sessions", false,
            checkdbmessages.getString("CheckDB.AddSessionsDesc")
        ));

        commandSpec.addOption(new StringOptionSpec("repairScript", false,
            checkdbmessages.getString("CheckDB.RepairScriptPath")
        ));

        // The three format options also accept the short names tf, bf and cs, and their values are
        // limited to the list-of-values entries.
        commandSpec.addOption(new ListOfValuesOptionSpec("timestampFormat", "tf", false,
            checkdbmessages.getString("CheckDB.timestampFormat"), timeStampLOV
        ));
        commandSpec.addOption(new ListOfValuesOptionSpec("binaryDataFormat", "bf", false,
            checkdbmessages.getString("CheckDB.binaryDataFormat"), binaryFormatLOV
        ));
        commandSpec.addOption(new ListOfValuesOptionSpec("commandSeparator", "cs", false,
            checkdbmessages.getString("CheckDB.commandSeparator"), new ListOfValues("go", checkdbmessages.getString("CheckDB.CommandSeparatorGo"), "semicolon", checkdbmessages.getString("CheckDB.CommandSeparatorSemicolon"))
        ));

        commandSpec.addArgument(new ListOfValuesArgumentSpec("type", true,
            checkdbmessages.getString("CheckDB.InconsistencyType"), checkType
        ));

        commandSpec.hide();
        return commandSpec;
    }
}
