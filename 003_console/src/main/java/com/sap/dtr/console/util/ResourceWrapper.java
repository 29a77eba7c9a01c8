/*
 * Adapts a repository Resource to the FileAndResourceWrapper interface. Name and path come from
 * the resource path, while size and MD5 come from its properties.
 */
package com.sap.dtr.console.util;

import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.PropertyName;

class ResourceWrapper extends FileAndResourceWrapper {

    Resource r = null;

    /**
     * Shared by all instances; it stays -1 until setRootDtrFolderNameLength is called, and
     * getFilenameWORoot depends on it being set first.
     */
    static int rootDtrFolderNameLength = -1;

    public ResourceWrapper(Resource resource) {
        this.r = resource;
    }

    public String getFilename() {
        return r.getPath().getName();
    }

    public Path getPath() {
        return r.getPath();
    }

    public static void setRootDtrFolderNameLength(int length) {
        rootDtrFolderNameLength = length;
    }

    /**
     * Cuts a fixed number of leading characters from the full path, e.g. with length 5 the path
     * "/root/a.txt" gives "/a.txt".
     */
    public String getFilenameWORoot() {
        //TODO: do not take numeric value, search for root folder name in full path and remove it
        return r.getPath().toString().substring(rootDtrFolderNameLength);
    }

    public String getAbsoluteFilename() {
        return getPath().toString();
    }

    public long getSizeInBytes() {
        String s = r.getProperty(PropertyName.DAV_getcontentlength).getValueAsString();

        try {
            // A content length that is not a valid number yields 0 instead of an error.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getMD5() {
        return r.getProperty(PropertyName.XCM_content_MD5).getValueAsString();
    }
}
