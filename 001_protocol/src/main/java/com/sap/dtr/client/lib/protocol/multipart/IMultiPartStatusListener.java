package com.sap.dtr.client.lib.protocol.multipart;

/**
 * Progress listener for multipart document sending.
 */
public interface IMultiPartStatusListener
{
    /**
     * Will be called whenever a part is completely sent.
     *
     * @param filename the name of the file in the form part
     */
    void finishedSendingPart(String filename);

    /**
     * Will be called whenever the whole multipart message is sent.
     */
    void finishedSending();

    /**
     * Will be called if a request failed for some reason and had to be resent.
     */
    void startResending();
}
