/*
 * Declares one callback per HTTP status code a DeltaV response can carry, each taking the response
 * class for that status, so an implementer handles each outcome in its own method.
 */
package com.sap.dtr.console;

import com.sap.dtr.console.deltav.BadRequestResponse;
import com.sap.dtr.console.deltav.ConflictResponse;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.ForbiddenResponse;
import com.sap.dtr.console.deltav.FoundResponse;
import com.sap.dtr.console.deltav.InternalServerErrorResponse;
import com.sap.dtr.console.deltav.MethodNotAllowedResponse;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.NotFoundResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.PreconditionFailedResponse;
import com.sap.dtr.console.deltav.ServiceUnavailableResponse;
import com.sap.dtr.console.deltav.TransactionFailedResponse;
import com.sap.dtr.console.deltav.UnauthorizedResponse;

/**
 * Implementers must supply all fifteen methods; IgnoreAllResponsesAdapter does nothing in each and
 * MultiStatusResponseAdapter overrides only the 207 case.
 */
public interface IResponseProcessor {

	void process_200_Ok(OkResponse response);

	void process_201_Created(CreatedResponse response);

	void process_204_NoContent(NoContentResponse response);

	/**
	 * MultiStatusResponseAdapter stores the resources from this response so that getResources can
	 * return them afterwards.
	 */
	void process_207_MultiStatus(MultiStatusResponse response);

	void process_302_Found(FoundResponse response);

	void process_400_BadRequest(BadRequestResponse response);

	void process_401_Unauthorized(UnauthorizedResponse response);

	void process_403_Forbidden(ForbiddenResponse response);

	void process_404_NotFound(NotFoundResponse response);

	void process_405_MethodNotAllowed(MethodNotAllowedResponse response);

	void process_409_Conflict(ConflictResponse response);

	void process_412_PreconditionFailed(PreconditionFailedResponse response);

	/**
	 * Unlike the other methods, this code carries no standard HTTP meaning; it is tied to
	 * TransactionFailedResponse here.
	 */
	void process_418_TransactionFailed(TransactionFailedResponse response);

	void process_500_InternalServerError(InternalServerErrorResponse response);

	void process_503_ServiceUnavailable(ServiceUnavailableResponse response);

}
