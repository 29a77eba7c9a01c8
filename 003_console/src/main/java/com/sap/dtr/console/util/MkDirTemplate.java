/*
 * Creates a remote collection with a MKCOL request sent on a shared Session, either directly or
 * inside a CheckoutInPlaceTemplate, depending on a flag fixed at construction time. The two
 * factory methods set that flag for the object's whole life. Both branches of mkdir end in _mkdir,
 * which accepts 201 and 200 and treats 409 as success only when the caller asks to ignore existing
 * collections.
 */
package com.sap.dtr.console.util;

import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
import com.sap.dtr.console.deltav.ConflictResponse;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.MkColRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;

/**
 * Template for mkdir
 * 
 */
public class MkDirTemplate {

    private Session session;
    /**
     * Set only by the factories: false from create, true from createWithCheckoutInPlace.
     */
    private boolean checkoutInPlace;

    private MkDirTemplate(Session session, boolean checkoutInPlace) {
        this.session = session;
        this.checkoutInPlace = checkoutInPlace;
    }

    public static MkDirTemplate create(Session session) {
        return new MkDirTemplate(session, false);
    }

    public static MkDirTemplate createWithCheckoutInPlace(Session session) {
        return new MkDirTemplate(session, true);
    }

    public void mkdir(final Path path, final boolean ignoreExisting) throws IOException {
        if (checkoutInPlace) {
            //autocheckout behaviour
            try {
                // The anonymous subclass routes the template's performModification callback back
                // into _mkdir, so the same MKCOL logic runs inside performCreate; the vcrExists
                // argument is not used here.
                new CheckoutInPlaceTemplate(session) {
                    protected void performModification(Path pathToModify,
                            boolean vcrExists) throws IOException{
                        _mkdir(pathToModify, ignoreExisting);
                    }

                }.performCreate(path);
            } catch (CheckinConflictsException e) {
                // mkdir declares only IOException, so a checkin conflict is rethrown wrapped in an
                // unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        } else {
            //Normal Behaviour
            _mkdir(path, ignoreExisting);
        }
    }

    private void _mkdir(final Path path, final boolean ignoreExisting) throws IOException {
        MkColRequest request = new MkColRequest(session, path);
        request.execute(new FailOnAllResponsesAdapter(){
            public void process_201_Created(CreatedResponse response){
                //ok
            }

            public void process_200_Ok(OkResponse response){
                // ok
            }

            // With ignoreExisting true a 409 is swallowed and mkdir returns normally; with false
            // it becomes an UnexpectedResponseStatusException. Statuses other than 201, 200 and
            // 409 are left to the adapter's own handlers.
            public void process_409_Conflict(ConflictResponse response){
                //ok if ignoreExisting is set
                if(!ignoreExisting){
                    throw new UnexpectedResponseStatusException(response);
                }
            }
        });
    }

}
