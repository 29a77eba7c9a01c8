/*
 * Builds a table of resource properties for console output: a block of rows per resource, a first
 * column with the formatted resource path and one column per property qualified name. The main
 * constructor stores the formatter, expansion flag and property list, then calls populateTable.
 * populateTable walks the resources, populateResource writes a resource's path and its properties,
 * and populateProperty writes one property's value, calling populateResource again for expanded
 * Resource[] values. All of them write through setValue, which shares header2column so a property
 * gets the same column in every row. The filled table is then handed to TableModelWrapper, which
 * serves all reads.
 */
package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class ResourcePropertiesTableModel extends TableModelWrapper
{
    /**
     * Created anew by populateTable and passed to setWrappedTable once filled, so the row and
     * column indexes written here are the ones readers see.
     */
    private ModifiableTableModel table;
    /**
     * When true, each element of a Resource[] property value is written as a nested block of its
     * own properties instead of just its path.
     */
    private boolean showExpandedProperties = false;
    private ResourcePathFormatter resourcePathFormatter;
    /**
     * Fixed list of properties to show for every resource; when null, each resource lists its own
     * available property names.
     */
    private PropertyNamesList displayedPropertyNames;

    public ResourcePropertiesTableModel(IResource[] resources)
    {
    	// Binds to the (resources, boolean, String) constructor, so the default path formatter is
    	// used, properties are not expanded and no path filter applies.
    	this( resources, false, null );
    }
    
    public ResourcePropertiesTableModel(IResource[] resources, ResourcePathFormatter resourcePathFormatter)
    {
        // The null binds to displayedPropertyNames, so every available property is listed and no
        // path filter applies.
        this( resources, resourcePathFormatter, null );
    }

    public ResourcePropertiesTableModel(IResource[] resources, ResourcePathFormatter resourcePathFormatter, boolean showExpandedProperties, PropertyNamesList displayedPropertyNames , String pathRegEx)
    {
        this.resourcePathFormatter = resourcePathFormatter;
        this.showExpandedProperties = showExpandedProperties;
        this.displayedPropertyNames = displayedPropertyNames;
        // populateTable creates table, so it must run before setWrappedTable; header2column,
        // declared further down, is already set because field initializers run before this body.
        populateTable(resources, pathRegEx);
        setWrappedTable(table);
    }

    /**
     * Constructor for ResourcePropertiesTableModel.
     */
    public ResourcePropertiesTableModel(IResource[] resources, ResourcePathFormatter resourcePathFormatter, PropertyNamesList displayedPropertyNames , String pathRegEx)
    {
        this( resources, resourcePathFormatter, false, displayedPropertyNames, pathRegEx );
    }

    /**
     * Constructor for ResourcePropertiesTableModel.
     */
    public ResourcePropertiesTableModel(IResource[] resources, ResourcePathFormatter resourcePathFormatter, PropertyNamesList displayedPropertyNames )
    {
        this( resources, resourcePathFormatter , false, displayedPropertyNames, null );
    }

    
    /**
     * Constructor for ResourcePropertiesTableModel.
     */
    public ResourcePropertiesTableModel(
        IResource[] resources,
        boolean showExpandedProperties )
    {
        this( resources, showExpandedProperties, null );
    }

    /**
     * Constructor for ResourcePropertiesTableModel.
     */
    public ResourcePropertiesTableModel(
        IResource[] resources,
        String pathRegEx )
    {
        this( resources, false, pathRegEx );
    }
    
    
    /**
     * Constructor for ResourcePropertiesTableModel.
     */
    public ResourcePropertiesTableModel(
        IResource[] resources,
        boolean showExpandedProperties, String pathRegEx )
    {
        // Constructors without a formatter argument end here with a new
        // DefaultResourcePathFormatter and no fixed property list.
        this( resources,new DefaultResourcePathFormatter(), showExpandedProperties, null, pathRegEx );
    }

    
    /**
     * Fills the table with one or more rows per resource whose formatted path
     * matches the given regular expression (all resources if it is null).
     */
    private void populateTable(IResource[] resources, String pathRegEx)
    {
        int aktRow;
        // A fresh table is made even for an empty array, so the wrapper has a table to delegate
        // to.
        table = new ModifiableTableModel();
        if (resources.length == 0)
        {
            return;
        }

        aktRow = 0;
        for (int i = 0; i < resources.length; i++)
        {
            IResource r = resources[i];
            try
            {
                // String.matches needs the whole formatted path to match, so "abc" rejects
                // "/x/abc" while ".*abc" accepts it; the pattern is compiled on this call, which
                // is where a bad pattern throws.
                if ( pathRegEx==null || resourcePathFormatter.formatPath(r).matches(pathRegEx)  )
                {
                    // populateResource returns how many rows the resource took, at least 1, so the
                    // next resource starts below the tallest value list of this one.
                    aktRow += populateResource(aktRow, r, "");
                }
            }
            catch (PatternSyntaxException e)
            {
                throw new CommandLineException( MessageFormat.format( Messages.getString("InvalidRegularExpressionException.InvalidRegularExpression_Exception"), e.toString() ), e ); //$NON-NLS-1$
            }
        }
        
    }

    private Map header2column = new HashMap();

    /**
     * On first use of a heading a new column is appended at the current column count and
     * remembered; e.g. "Resource" gets column 0, the first property column 1, and a later resource
     * with that property reuses column 1.
     */
    private void setValue(int row, String header, String value)
    {
        Integer columnI = (Integer) header2column.get(header);
        int column;
        if (columnI != null)
        {
            column = columnI.intValue();
        }
        else
        {
            column = table.getColumnCount();
            table.setHeading(column, header);
            header2column.put(header, new Integer(column));
        }

        table.setValue(row, column, value);

    }

    private int populateResource(int row, IResource r, String columnNamePrefix)
    {
        int maxUsedRowsForResource;
        maxUsedRowsForResource = 1;

        // Columns can differ per resource when no fixed list is given, and they appear in the
        // order they are first seen.
        PropertyNamesList pnl = null;
        if (this.displayedPropertyNames != null)
        {
            pnl = displayedPropertyNames;
        }
        else
        {
            PropertyName[] availablePropertyNames = r.getAvailablePropertyNames();
            pnl = new PropertyNamesList();
            pnl.addAll(availablePropertyNames);
        }

        // The path column is headed by the localized resource text at top level; a nested
        // resource's path goes under the parent property's column name, the same column that holds
        // plain paths when expansion is off.
        setValue(
            row,
            columnNamePrefix.length() == 0 ? Messages.getString("ResourcePropertiesTableModel.Resource") : columnNamePrefix, //$NON-NLS-1$
            resourcePathFormatter.formatPath(r));

        Iterator pnIt = pnl.iterator();
        while (pnIt.hasNext())
        {
            PropertyName name = (PropertyName) pnIt.next();

            Property property = null;
            try
            {
                property = r.getProperty(name);
            }
            catch (IllegalArgumentException e)
            {
                // A property name this resource rejects is left out, and nothing is written for it
                // in this row.
                continue;
            }
            // The resource takes as many rows as its longest property; e.g. one property with 3
            // hrefs and another with one value gives 3, and the starting value keeps the result at
            // least 1.
            maxUsedRowsForResource =
                Math.max(
                    maxUsedRowsForResource,
                    populateProperty(row, property, columnNamePrefix));
        }
        return maxUsedRowsForResource;
    }

    private int populateProperty(int startRow, Property prop, String columnNamePrefix)
    {
        int maxUsedRowsForProperty = 0;
        String columnName = prop.getName().qName();
        if (columnNamePrefix.length() > 0)
        {
            // A property of a nested resource under parent column "P" gets its own column "P."
            // followed by its qualified name.
            columnName = columnNamePrefix + "." + columnName; //$NON-NLS-1$
        }

        if (prop.getDeltaVStatus().is_200_OK())
        {
            Object value = prop.getValue();
            if (value == null)
            {
                setValue(startRow, columnName, Messages.getString("ResourcePropertiesTableModel.Empty")); //$NON-NLS-1$
                maxUsedRowsForProperty = 1;
            }
            else if (value instanceof Href)
            {
                setValue(startRow, columnName, ((Href) value).getPath().toString());
                maxUsedRowsForProperty = 1;
            }
            else if (value instanceof Href[])
            {
                Href[] hrefs = (Href[]) value;
                for (int k = 0; k < hrefs.length; k++)
                {
                    // Each href gets its own row, so an array of 3 fills startRow to startRow+2;
                    // an empty array writes nothing and returns 0.
                    setValue(startRow + k, columnName, hrefs[k].getPath().toString());
                }
                maxUsedRowsForProperty = hrefs.length;
            }
            else if (value instanceof Resource[])
            {
                Resource[] valueAsResources = (Resource[]) value;
                maxUsedRowsForProperty = 0;
                for (int k = 0; k < valueAsResources.length; k++)
                {
                    if (!showExpandedProperties)
                    {
                        setValue(startRow + k, columnName, valueAsResources[k].getPath().toString());
                        maxUsedRowsForProperty++;
                    }
                    else
                    {
                        // Expanded resources are stacked, each starting after the rows used by the
                        // ones before it; two members taking 2 and 1 rows fill startRow to
                        // startRow+2 and return 3.
                        maxUsedRowsForProperty += populateResource(startRow + maxUsedRowsForProperty, valueAsResources[k], columnName);
                    }
                }
            }
            else
            {
                // Other values use toString and leave the count at 0; populateResource's starting
                // value of 1 still reserves the row.
                setValue(startRow, columnName, value.toString());
            }
        }
        else
        {
            // A status other than 200 OK is shown in angle brackets instead of a value, and the
            // count stays 0 here too.
            setValue(startRow, columnName, "<" + prop.getDeltaVStatus() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return maxUsedRowsForProperty;
        
    }

}
