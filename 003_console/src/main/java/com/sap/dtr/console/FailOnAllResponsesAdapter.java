/*
 * Implements IResponseProcessor so that every status handler, from 200 through 503, throws
 * UnexpectedResponseStatusException carrying the response, whatever the outcome was. For 403, 409
 * and 412 the exception also gets a localized text naming the qualified name of the response's
 * precondition, and for 409 the server message is added when present. emptyResponseStreamNeeded
 * answers true.
 */
package com.sap.dtr.console;

import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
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

import java.text.MessageFormat;

/**
 * Convenience class that throws {@link UnexpectedResponseStatusException} for all
 * statuses.
 */
public class FailOnAllResponsesAdapter implements IResponseProcessor {

	//200
	public void process_200_Ok(OkResponse response) {
		// Success codes are treated as failures too; the exception carries the response object
		// itself.
		throw new UnexpectedResponseStatusException(response);
	}

	//201
	public void process_201_Created(CreatedResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//207
	public void process_207_MultiStatus(MultiStatusResponse response) {
		// A 207 multi-status is not split into its member responses here; the whole response goes
		// into the exception.
		throw new UnexpectedResponseStatusException(response);
	}

	//302
	public void process_302_Found(FoundResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//400
	public void process_400_BadRequest(BadRequestResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//401
	public void process_401_Unauthorized(UnauthorizedResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//404
	public void process_404_NotFound(NotFoundResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//405
	public void process_405_MethodNotAllowed(MethodNotAllowedResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//409
	public void process_409_Conflict(ConflictResponse response) {
	  // The precondition text is built first and always included; a 409 with a message yields the
	  // precondition text, then ", ", then the formatted message text.
	  String additionalInfo = MessageFormat.format(Messages.getString("FailOnAllResponsesAdapter.Precondition"), response.getPrecondition().qName());
	  String message = response.getMessage();
	  // A null message leaves only the precondition text as the extra detail.
	  if (message != null)
		additionalInfo += ", " + MessageFormat.format(Messages.getString("FailOnAllResponsesAdapter.Message"), message);

	  throw new UnexpectedResponseStatusException(response, 
		  additionalInfo);
	}

	//412
	public void process_412_PreconditionFailed(PreconditionFailedResponse response) {
		// Unlike 409, only the precondition name is reported; no server message is added.
		throw new UnexpectedResponseStatusException(response, 
		  MessageFormat.format(Messages.getString("FailOnAllResponsesAdapter.Precondition"), response.getPrecondition().qName())); //$NON-NLS-1$
	}

	//418
	public void process_418_TransactionFailed(TransactionFailedResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//500
	public void process_500_InternalServerError(InternalServerErrorResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//503
	public void process_503_ServiceUnavailable(ServiceUnavailableResponse response) {
		throw new UnexpectedResponseStatusException(response);
	}

	//204
	public void process_204_NoContent(NoContentResponse response) {
		// Listed out of numeric order but handled like the others, with no extra detail.
		throw new UnexpectedResponseStatusException(response);
	}

	//403
	public void process_403_Forbidden(ForbiddenResponse response) {
		// Reported the same way as 412, with the precondition's qualified name as the extra
		// detail.
		throw new UnexpectedResponseStatusException(response, 
		  MessageFormat.format(Messages.getString("FailOnAllResponsesAdapter.Precondition"), response.getPrecondition().qName())); //$NON-NLS-1$
	}

   /**
	* @return <code>true</code> as the adapter fails on every response anyway
	*/
	public boolean emptyResponseStreamNeeded() { return true; }
}
