/*
 * Turns an array of resources into a directory-listing table with one row per resource, then wraps
 * the filled table. The columns are last-modified date, content length, an optional deleted marker
 * and the name. The first resource is taken as the listed folder itself and is shown as ".". Any
 * property not returned with status 200 leaves its cell null.
 */
package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.DateUtil;
import com.sap.dtr.console.namespace.PropertyName;

import java.text.DateFormat;
import java.text.ParseException;

public class FolderListingTableModel extends TableModelWrapper {
    private ModifiableTableModel table;

    public FolderListingTableModel(Resource[] resources, boolean showDeletedFlag) {
        populateTable(resources, showDeletedFlag);
        setWrappedTable(table);
    }

    private void populateTable(Resource[] resources, boolean showDeletedFlag) {
        table = new ModifiableTableModel();

        for (int i = 0; i < resources.length; i++) {
            Resource r = resources[i];

            String lastModified = null;
            Property lastModifiedProperty = r.getProperty(PropertyName.DAV_getlastmodified);
            // The value is used only when its status is 200. Parsing and re-formatting with the
            // HTTP date formatter normalises it; on ParseException the raw string is kept.
            if (lastModifiedProperty.getDeltaVStatus().is_200_OK()) {
                lastModified = (String) lastModifiedProperty.getValue();
                try {
                    DateFormat formatter = DateUtil.createHttpDateFormatter();
                    lastModified = formatter.format(formatter.parse(lastModified));
                } catch (ParseException e1) {
                    // use 'as is'
                }
            }
            table.setValue(i, 0, lastModified);

            String contentLength = null;
            Property contentLengthProperty = r.getProperty(PropertyName.DAV_getcontentlength);
            if (contentLengthProperty.getDeltaVStatus().is_200_OK()) {
                contentLength = (String) contentLengthProperty.getValue();
            }
            table.setValue(i, 1, contentLength);

            int nameColumn = 2;

            // With showDeletedFlag the name moves from column 2 to column 3. Column 2 is set only
            // for resources whose deleted flag is true and stays unset for all others.
            if (showDeletedFlag) {
                nameColumn++;
                Property deletedProperty = r.getProperty(PropertyName.XCM_deleted);
                if (deletedProperty.getDeltaVStatus().is_200_OK()
                    && deletedProperty.getValueAsBoolean()) {
                    table.setValue(i, 2, Messages.getString("FolderListingTableModel.Deleted")); //$NON-NLS-1$
                }
            }

            String name = null;
            if (i == 0) {
                name = "."; //$NON-NLS-1$
            } else {
                name = r.getProperty(PropertyName.DAV_displayname).getValueAsString();
                // Collections get a trailing slash, or a double slash when the fusion flag is
                // true. For example, display name src on a fusion collection becomes src//.
                if (((String) r.getProperty(PropertyName.DAV_resourcetype).getValue()).startsWith("<DAV:collection>")) {//$NON-NLS-1$
                    Property isFusionProperty = r.getProperty(PropertyName.XCM_is_fusion);
                    if (isFusionProperty.getDeltaVStatus().is_200_OK() && isFusionProperty.getValueAsBoolean()) {
                        name += "//"; //$NON-NLS-1$
                    } else {
                        name += "/"; //$NON-NLS-1$
                    }
                }
            }
            table.setValue(i, nameColumn, name);
        }
    }

}
