package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.basis.Path;

/**
 * Callbacks raised while a list-collection response is applied locally; syncFinished receives the
 * ISN of the finished sync.
 */
public interface SyncListener {

    /**
     * Notifies about a file that has been synced towards the client
     * @param path Full path of the local file
     * @param isn ISN of the remote resource
     * @param md5 Value of xcm:content-MD5 of the remote resource
     */
    void syncedFile(Path path, int isn, String md5);

    /**
     * Notifies about a folder that has been synced towards the client
     * @param path Full path of the local folder
     * @param isn ISN of the remote folder
     */
    void syncedFolder(Path path, int isn);

    void deletedFile(Path path);

    void deletedFolder(Path path);

    void syncFinished(int isn);

}
