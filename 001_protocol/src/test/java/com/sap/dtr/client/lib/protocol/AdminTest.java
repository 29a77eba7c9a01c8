package com.sap.dtr.client.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sap.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.CheckoutRequest;
import com.sap.dtr.client.lib.protocol.requests.dav.MkActivityRequest;
import com.sap.dtr.client.lib.protocol.requests.xcm.AdminOperationRequest;
import com.sap.dtr.standin.Xml;

import org.junit.Test;

/**
 * ADMINOPERATION: garbage collection of activities, closing and reopening a workspace, and
 * deleting it.
 */
public class AdminTest extends StandInTestBase {

	private AdminOperationRequest admin(boolean preview) {
		AdminOperationRequest admin = new AdminOperationRequest();
		admin.setPreviewOnly(preview);
		admin.setComments("test");
		return admin;
	}

	@Test
	public void gcPreviewThenGc() throws Exception {
		change(workspace("w"), "a1", "a.txt=one");
		status(new MkActivityRequest("/dtr/act/a2"));
		AdminOperationRequest preview = admin(true);
		preview.setResourceType(AdminOperationRequest.ResourceType.ACTIVITIES);
		assertEquals(207, status(preview));
		assertEquals(1, preview.countResources());
		assertEquals("/dtr/act/a2", preview.getResource(0).getPath());
		assertNotNull(lookup("/act/a2"));
		AdminOperationRequest gc = admin(false);
		gc.setResourceType(AdminOperationRequest.ResourceType.ACTIVITIES);
		status(gc);
		assertNull(lookup("/act/a2"));
		assertNotNull(lookup("/act/a1"));
	}

	@Test
	public void closeReopenAndDeleteAWorkspace() throws Exception {
		String ws = workspace("w");
		status(new MkActivityRequest("/dtr/act/a1"));
		AdminOperationRequest close = admin(false);
		close.closeWorkspace(ws);
		assertEquals(207, status(close));
		assertEquals("closed", lookup("/ws/test/w").getProperty(Xml.XCM, "version-set-state"));
		assertEquals(409, status(new CheckoutRequest(ws, "/dtr/act/a1", true)));
		AdminOperationRequest reopen = admin(false);
		reopen.reOpenWorkspace(ws, true);
		status(reopen);
		assertEquals(201, status(new CheckoutRequest(ws, "/dtr/act/a1", true)));
		AdminOperationRequest delete = admin(false);
		delete.setWorkspaceToDelete(ws);
		status(delete);
		assertEquals(409, delete.getResource(0).getStatusCode());
		assertNotNull(lookup("/ws/test/w"));
		status(new CheckinRequest("/dtr/act/a1"));
		AdminOperationRequest delete2 = admin(false);
		delete2.setWorkspaceToDelete(ws);
		status(delete2);
		assertEquals(200, delete2.getResource(0).getStatusCode());
		assertNull(lookup("/ws/test/w"));
	}
}
