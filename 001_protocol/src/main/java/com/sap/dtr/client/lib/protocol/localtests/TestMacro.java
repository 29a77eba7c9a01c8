/*
 * Drives a repository scenario over one connection. It creates a collection named after the
 * current time, checks it out in a new activity, puts a local file into the working collection and
 * checks the activity in. It then checks that file out in two further activities and checks in the
 * second at once. The first activity's checkin is sent inside a macro request whose listener
 * prints each reported request and status. Finally it prints the resource paths the macro checkin
 * reports. The helper methods createActivity, checkout and checkin each build and perform a single
 * request.
 */
package com.sap.dtr.client.lib.protocol.localtests;

import com.sap.dtr.client.lib.protocol.Connection;
import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IConnection;
import com.sap.dtr.client.lib.protocol.IRequest;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.entities.FileEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.requests.IMacroResponseListener;
import com.sap.dtr.client.lib.protocol.requests.IMacroStatus;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.sap.dtr.client.lib.protocol.requests.http.PutRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.MacroRequest;
import com.sap.dtr.client.lib.protocol.session.SessionContext;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;

/**
 * The class contains a test for MacroRequest.
 *
 */
public class TestMacro {

    /**
     * Listener for macro responses.
     */
    private static class MacroResponseListener implements IMacroResponseListener {
        
        /**
         * Index of the next transaction the macro reports; each success or failure callback uses
         * it as a bit position and then advances it, so results are recorded in report order.
         */
        int transactionNumber = 0;
        /**
         * One bit per transaction index, true when it succeeded. Example: a success then a failure
         * leaves bit 0 set, bit 1 clear and transactionNumber at 2, so isTransactionOk(1) returns
         * false.
         */
        BitSet transactionSuccedded = new BitSet();

        public void receivedResponse(IResponse response) {
            printRequest(response.getRequest());            
            System.out.println("\t" + response.getStatusLine());            
        }

        public void transactionSuccedded() {
            System.out.println("Transaction succedded");
            transactionSuccedded.set(transactionNumber);
            transactionNumber++;
        }

        public void transactionSuccedded(IResponse[] responses) {
            System.out.println("Transaction succeded: number of performed requests = " + responses.length);
            for (int i = 0; i < responses.length; i++) {
                printRequest(responses[i].getRequest());
                System.out.println("\tSuccedded");
                
            }
            transactionSuccedded.set(transactionNumber);
            transactionNumber++;
        }

        public void macroFinished(IMacroStatus macroStatus) {
        }

        public void transactionFailed(IResponse transactionFailure, IResponse failedResponse) {
            printRequest(failedResponse.getRequest());
            System.out.println("\t" + failedResponse.getStatusLine());                        
            System.out.println(transactionFailure.getStatusLine());            
            // BitSet bits start clear, so clearing records the failure explicitly and keeps the
            // counter advancing the same way as on success.
            transactionSuccedded.clear(transactionNumber);
            transactionNumber++;
        }

        private void printRequest(IRequest request) {
            System.out.print(request.getMethod() + " " + request.getPath());
        }

        boolean isTransactionOk(int transactionNumber) {
            return transactionSuccedded.get(transactionNumber);
        }

		public void transactionSuccedded(long executionTime) {}
		public void transactionSuccedded(IResponse[] responses, long executionTime) {}
    }


    /**
     * Entry point of the test.
     */
    public static void main(String[] args) throws IOException, HTTPException {
        // Opens a connection to port 1080 on the local host; createFile does all the repository
        // work.
        IConnection conn = new Connection("localhost", 1080, new SessionContext("Administrator", "<password>"));
        createFile(conn);
    } 

    /**
     * Creates testing file in the repository.
     */
    static String createFile(IConnection conn) throws IOException, HTTPException {
        // Milliseconds since the epoch give each run its own collection name under the workspace
        // path.
        String collName = Long.toString((new Date()).getTime());
        String fullCollName = new StringBuffer("/dtr/ws/test/wsp1/")
            .append(collName).toString();
        MkColRequest mkCol = new MkColRequest(fullCollName);
        mkCol.perform(conn);

        String fullActName = createActivity(conn);
        // The PUT below targets the working collection returned by checkout, not the
        // version-controlled collection, so the file path is built from workingColl.
        String workingColl = checkout(conn, fullActName, fullCollName);

        PutRequest putRequest = 
            new PutRequest(new StringBuffer().append(workingColl).append("/a.txt").toString(),
                new FileEntity(new File("c:/temp/a.txt"), "text/plain"));
        putRequest.perform(conn);

        // Checking in the activity makes the new file part of the collection, so fullFileName can
        // be checked out below.
        checkin(conn, fullActName);
        
        String fullFileName = new StringBuffer(fullCollName).append("/a.txt").toString();
        
        // Activity a1 is left open here so that its checkin can be sent through the macro after a2
        // has already been checked in on the same file.
        String a1 = createActivity(conn);
        checkout(conn, a1, fullFileName);
        String a2 = createActivity(conn);
        checkout(conn, a2, fullFileName);
        checkin(conn, a2);

        MacroResponseListener listener = new MacroResponseListener();
        
        MacroRequest macroRequest = new MacroRequest("/dtr", MacroRequest.EXECUTE_ALL, listener);
        // Requests added after this call belong to transaction "t1", and the listener receives the
        // transaction's callbacks while perform runs.
        macroRequest.beginTransactionWithIndividualResponse("t1");
        CheckinRequest checkin = new CheckinRequest(a1);        
        macroRequest.addRequest("c_1_1", checkin);
        macroRequest.perform(conn);
        
        // Read after perform, so the iterator holds whatever resources the checkin reported
        // through the macro.
        for (Iterator it = checkin.getResources(); it.hasNext(); ) {
        	ResourceElement re = (ResourceElement) it.next();
        	System.out.println(re.getPath());
        }
                
        return new StringBuffer(fullCollName).append("/a.txt").toString();
    }

    /** a counter for activities */
    private static int counter = 0;


    /**
     * Creates testing activity.
     */
    static String createActivity(IConnection conn) throws IOException, HTTPException {
        // The counter prefix keeps names distinct even when two activities are made in the same
        // millisecond. Example: counter 2 and time 1000 give "21000", so the full name is
        // "/dtr/act/21000".
        String actName = new StringBuffer().append(++counter).append(Long.toString((new Date()).getTime())).toString(); 
        String fullActName = new StringBuffer("/dtr/act/").append(actName).toString();
        MkActivityRequest mkAct = new MkActivityRequest(fullActName);
        mkAct.perform(conn);
        return fullActName;
    }

    /**
     * Checkout the resource in activity.
     * @param conn an opened connection
     * @param activityName the activity name
     * @param path a single path or a name of collection
     * @return a working resource
     */
    static String checkout(IConnection conn, String activityName, String path) throws IOException,
        HTTPException {
        CheckoutRequest co = new CheckoutRequest(path, activityName, true);
        co.perform(conn);
        // Returns the working resource path reported by the server, which later requests such as
        // the PUT in createFile use as their target.
        return co.getWorkingResource();
    }

    /**
     * Performs checkin for the activity.
     */
    static void checkin(IConnection conn, String activityName) throws IOException, HTTPException {
        CheckinRequest checkin = new CheckinRequest(activityName);
        checkin.perform(conn);
    }

}
