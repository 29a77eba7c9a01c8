/*
 * Builds MACRO requests out of named transactions, sends each as one request, and records the
 * listener's callbacks as strings in the order they arrive, so a whole run can be compared with a
 * single string. A transaction with an individual response reports each sub-request and then "ok";
 * one with a group response reports only "ok" followed by its count. On failure the listener
 * reports the transaction's status and the failing path. The listener also keeps the status passed
 * to macroFinished, which is used for timings and error text keyed by request IDs such as c_1_1.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.IMacroResponseListener;
import com.sap.dtr.client.lib.protocol.requests.IMacroStatus;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkColRequest;
import com.sap.dtr.client.lib.protocol.requests.http.PutRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.MacroRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * MACRO: transactions of requests in one multipart exchange, and what the listener hears.
 */
public class MacroTest extends StandInTestBase {

	/** Records what it hears, one line per event. */
	static class Listener implements IMacroResponseListener {
		final List events = new ArrayList();
		IMacroStatus status;

		public void receivedResponse(IResponse response) {
			// Records the method and status of one sub-response, for example "CHECKIN 207".
			events.add(response.getRequest().getMethod() + " " + response.getStatus());
		}

		public void transactionSuccedded() {
			events.add("ok");
		}

		public void transactionSuccedded(IResponse[] responses) {
			// A group response arrives as one array, so only its length is recorded, for example
			// "ok 1".
			events.add("ok " + responses.length);
		}

		public void transactionFailed(IResponse transaction, IResponse failed) {
			// Records the status of the transaction's response together with the path of the
			// request that failed, for example "failed 418 at /dtr/missing/x".
			events.add("failed " + transaction.getStatus() + " at " + failed.getRequest().getPath());
		}

		public void macroFinished(IMacroStatus status) {
			this.status = status;
		}
	}

	private final Listener listener = new Listener();

	@Test
	public void checkinInAMacroListsTheCheckedInResources() throws Exception {
		String ws = workspace("w");
		status(new MkActivityRequest("/dtr/act/a1"));
		CheckoutRequest co = new CheckoutRequest(ws, "/dtr/act/a1", true);
		status(co);
		StringEntity text = new StringEntity("text/plain", "UTF-8");
		text.append("one");
		status(new PutRequest(co.getWorkingResource() + "/a.txt", text));
		MacroRequest macro = new MacroRequest("/dtr", MacroRequest.EXECUTE_ALL, false, true, listener);
		// With an individual response the listener hears the CHECKIN status before "ok".
		macro.beginTransactionWithIndividualResponse("t1");
		CheckinRequest ci = new CheckinRequest("/dtr/act/a1");
		macro.addRequest("c_1_1", ci);
		assertEquals(200, status(macro));
		assertEquals("[CHECKIN 207, ok]", listener.events.toString());
		// The CHECKIN request inside the macro has parsed its own part of the response, so its
		// resources can be read just as after a single request.
		assertEquals(ws + "/a.txt", ((ResourceElement) ci.getResources().next()).getPath());
		assertEquals("one", lookup("/ws/test/w/a.txt").getContentAsString());
		// Execution times are looked up by the ID given to addRequest.
		assertTrue(listener.status.executionTimeAvailableFor("c_1_1"));
		assertTrue(listener.status.getMacroExecutionTime() >= 0);
	}

	@Test
	public void secondTransactionFails() throws Exception {
		MacroRequest macro = new MacroRequest("/dtr", MacroRequest.EXECUTE_ALL, listener);
		macro.beginTransactionWithGroupResponse("t1");
		macro.addRequest("c_1_1", new MkColRequest("/dtr/docs"));
		macro.beginTransactionWithIndividualResponse("t2");
		macro.addRequest("c_2_1", new MkColRequest("/dtr/missing/x"));
		// The MACRO itself reports 200 even though one of its transactions fails; the failure is
		// reported only through the listener and the status.
		assertEquals(200, status(macro));
		assertEquals("[ok 1, MKCOL 409, failed 418 at /dtr/missing/x]", listener.events.toString());
		assertEquals("t2 failed at c_2_1: 409 Conflict", listener.status.getMacroError());
		// The collection made by t1 remains after t2 has failed.
		assertNotNull(lookup("/docs"));
	}

	@Test
	public void transactionFailingPartWaySkipsItsRest() throws Exception {
		// With STOP_ON_FAILURE the run ends at the first failing request.
		MacroRequest macro = new MacroRequest("/dtr", MacroRequest.STOP_ON_FAILURE, listener);
		macro.beginTransactionWithIndividualResponse("t1");
		macro.addRequest("c_1_1", new MkColRequest("/dtr/a"));
		macro.addRequest("c_1_2", new MkColRequest("/dtr/a"));
		macro.addRequest("c_1_3", new MkColRequest("/dtr/b"));
		macro.beginTransactionWithIndividualResponse("t2");
		macro.addRequest("c_2_1", new MkColRequest("/dtr/c"));
		status(macro);
		// The second MKCOL of /dtr/a fails with 409, so c_1_3 and the whole of t2 are never run
		// and /b and /c are never created; /a, made by the first request of the failing
		// transaction, remains.
		assertEquals("[MKCOL 201, MKCOL 409, failed 418 at /dtr/a]", listener.events.toString());
		assertNotNull(lookup("/a"));
		assertNull(lookup("/b"));
		assertNull(lookup("/c"));
	}
}
