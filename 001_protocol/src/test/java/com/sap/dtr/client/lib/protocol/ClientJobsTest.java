/*
 * Covers three areas: the OPTIONS reply parsed into functionalities, collection sets, DAV level
 * and query grammars; a plain connection pool that is not synchronized, shared by two threads only
 * through SynchronizedConnectionPool; and the status codes and entities for paths that do not
 * exist. Pool hands out connections from the front of a free list, takes them back at the end, and
 * counts how many are out. The threads only ever call the wrapper, and the final assertions read
 * the plain pool's state after both threads are joined.
 */
package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.dtr.client.lib.protocol.entities.Element;
import com.sap.dtr.client.lib.protocol.entities.ErrorEntity;
import com.sap.dtr.client.lib.protocol.pool.IConnectionPool;
import com.sap.dtr.client.lib.protocol.pool.OutOfConnectionsException;
import com.sap.dtr.client.lib.protocol.pool.SynchronizedConnectionPool;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.DeleteRequest;
import com.sap.dtr.client.lib.protocol.requests.http.HeadRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.OptionsRequest;
import com.sap.dtr.client.lib.protocol.templates.TemplateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * OPTIONS, a connection pool handed to SynchronizedConnectionPool, and requests to missing paths.
 */
public class ClientJobsTest extends StandInTestBase {

	@Test
	public void optionsGivesFunctionalitiesAndCollectionSets() throws Exception {
		// The flags are bits ORed together, one for each part of the reply that is asked for.
		OptionsRequest options = new OptionsRequest("/dtr/", OptionsRequest.WORKSPACE | OptionsRequest.ACTIVITY
			| OptionsRequest.PROPAGATION_LIST | OptionsRequest.FUNCTIONALITIES);
		assertEquals(200, status(options));
		assertEquals(Arrays.asList(new String[] {"macro", "revert", "baseline"}), options.getFunctionalitySet());
		Element set = options.getCollectionSet(OptionsRequest.WORKSPACE);
		assertEquals("/dtr/ws", ((Element) set.getChildren().get(0)).getValue());
		assertEquals("/dtr/act", ((Element) options.getCollectionSet(OptionsRequest.ACTIVITY).getChildren().get(0)).getValue());
		assertEquals("/dtr/prop", ((Element) options.getCollectionSet(OptionsRequest.PROPAGATION_LIST).getChildren().get(0)).getValue());
		assertTrue(options.supportsDAV(1));
		assertEquals(Arrays.asList(new String[] {"<http://tssap.dtr.sap.com/imsdtr-ims-query-complete-fetch>"}),
			Arrays.asList(options.getSupportedQueryGrammars()));
		// Only "macro" and "fusion" are asked for; the reply names only "macro", which matches the
		// full functionality set above, where "fusion" does not appear.
		OptionsRequest macro = new OptionsRequest("/dtr/", Arrays.asList(new String[] {"macro", "fusion"}), true);
		status(macro);
		assertEquals(Arrays.asList(new String[] {"macro"}), macro.getFunctionalitySet());
	}

	/** A plain pool of connections for template 0; not thread-safe by itself. */
	class Pool implements IConnectionPool {
		final LinkedList free = new LinkedList();
		int inUse;

		public IConnection acquireConnection(int templateID) throws OutOfConnectionsException, TemplateException {
			// The template is checked before the free list, so an unknown ID fails with
			// TemplateException even while connections are free.
			if (templateID != 0) {
				throw new TemplateException("no template " + templateID);
			}
			if (free.isEmpty()) {
				throw new OutOfConnectionsException("all connections are in use");
			}
			inUse++;
			// inUse counts the connections handed out; releaseConnection lowers it again, so it
			// returns to 0 once every connection is back.
			return (IConnection) free.removeFirst();
		}

		public void releaseConnection(IConnection connection, boolean close) {
			if (close) {
				// A closed connection is still put back in the free list, and the threads below
				// keep using such connections and expect a status of 200.
				connection.close();
			}
			inUse--;
			free.addLast(connection);
		}
	}

	@Test
	public void synchronizedPoolServesTwoThreads() throws Exception {
		final Pool plain = new Pool();
		plain.free.add(connect("abc"));
		plain.free.add(connect("abc"));
		final IConnectionPool pool = new SynchronizedConnectionPool(plain);
		final List errors = new ArrayList();
		Thread[] threads = new Thread[2];
		// Two threads each take, use and return one connection 20 times, so with the two free
		// connections and a synchronized wrapper, acquire never finds the list empty; i % 5 == 0
		// asks for a close on i = 0, 5, 10 and 15.
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < 20; i++) {
							IConnection c = pool.acquireConnection(0);
							int status = new HeadRequest("/dtr/ws").perform(c).getStatus();
							pool.releaseConnection(c, i % 5 == 0);
							// Failures are collected instead of asserted, because an assertion
							// thrown in a worker thread would not fail the test.
							if (status != 200) {
								errors.add("status " + status);
							}
						}
					} catch (Exception e) {
						errors.add(e);
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
		}
		// The error list and the pool are checked only after both joins.
		assertEquals("[]", errors.toString());
		assertEquals(0, plain.inUse);
		assertEquals(2, plain.free.size());
		try {
			// The template check of the plain pool goes through the wrapper, so its message
			// arrives unchanged.
			pool.acquireConnection(1);
			fail();
		} catch (TemplateException e) {
			assertEquals("no template 1", e.getMessage());
		}
	}

	@Test
	public void missingPathGivesItsStatus() throws Exception {
		IResponse head = new HeadRequest("/dtr/nothing/here").perform(conn);
		assertEquals(404, head.getStatus());
		DeleteRequest delete = new DeleteRequest("/dtr/nothing");
		assertEquals(404, status(delete));
		CheckinRequest checkin = new CheckinRequest("/dtr/act/none");
		assertEquals(404, status(checkin));
		// A 404 on CHECKIN yields no resources, and a 404 on DELETE leaves no response entity.
		assertEquals(false, checkin.getResources().hasNext());
		assertEquals(null, delete.getResponseEntity());
		CheckinRequest notAnActivity = new CheckinRequest("/dtr/ws");
		// An existing path that is not an activity gives 409, with the condition parsed from the
		// error body.
		assertEquals(409, status(notAnActivity));
		assertEquals("no-precondition", ((ErrorEntity) notAnActivity.getResponseEntity()).getCondition());
	}
}
