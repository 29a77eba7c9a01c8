package com.sap.dtr.console;

import com.sap.dtr.console.deltav.BadRequestResponse;
import com.sap.dtr.console.deltav.ConflictResponse;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.ForbiddenResponse;
import com.sap.dtr.console.deltav.FoundResponse;
import com.sap.dtr.console.deltav.InternalServerErrorResponse;
import com.sap.dtr.console.deltav.MacroStatusResponse;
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
 * Response processor that ignores all responses.
 */
public final class IgnoreAllResponsesAdapter implements IResponseProcessor {

    /**
     * Every handler returns without error, so no status, including 4xx and 5xx ones, raises an
     * exception here.
     */
    public void process_200_Ok(OkResponse response) { /* nothing to do */
    }

    /**
     * This overload is not declared by IResponseProcessor. Overloads are chosen by the argument's
     * compile-time type, so a call made through the interface never reaches it.
     */
    public void process_200_Ok(MacroStatusResponse response) { /* nothing to do */
    }

    public void process_201_Created(CreatedResponse response) { /* nothing to do */
    }

    public void process_204_NoContent(NoContentResponse response) { /* nothing to do */
    }

    public void process_207_MultiStatus(MultiStatusResponse response) { /* nothing to do */
    }

    public void process_302_Found(FoundResponse response) { /* nothing to do */
    }

    public void process_400_BadRequest(BadRequestResponse response) { /* nothing to do */
    }

    public void process_401_Unauthorized(UnauthorizedResponse response) { /* nothing to do */
    }

    public void process_403_Forbidden(ForbiddenResponse response) { /* nothing to do */
    }

    public void process_404_NotFound(NotFoundResponse response) { /* nothing to do */
    }

    public void process_405_MethodNotAllowed(MethodNotAllowedResponse response) { /* nothing to do */
    }

    public void process_409_Conflict(ConflictResponse response) { /* nothing to do */
    }

    public void process_412_PreconditionFailed(PreconditionFailedResponse response) { /* nothing to do */
    }

    public void process_418_TransactionFailed(TransactionFailedResponse response) { /* nothing to do */
    }

    public void process_500_InternalServerError(InternalServerErrorResponse response) { /* nothing to do */
    }

    public void process_503_ServiceUnavailable(ServiceUnavailableResponse response) { /* nothing to do */
    }

    /**
     * Not part of IResponseProcessor. Always true, since no handler in this class reads anything
     * from the response.
     */
    public boolean emptyResponseStreamNeeded() {
        return true;
    }
}
