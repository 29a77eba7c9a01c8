package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequest;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;

import java.util.Iterator;

/**
 * Common functions for report requests.
 * 
 */
public interface IBaseReport extends IRequest {

    /**
     * Add a property to the <code>select</code> clause.
     * 
     * @param name qualified name of the property.
     */
    void addSelectProperty(String name);

    /**
     * Add a property to the <code>select</code> clause.
     * 
     * @param name local name of the property.
     * @param namespaceURI namespace URI.
     */
    void addSelectProperty(String name, String namespaceURI);

    /**
     * Add multiple properties to the <code>select</code> clause.
     * 
     * @param names array of qualified property names.
     */
    void addSelectProperty(String[] names);

    /**
     * Add a property to the <code>prop-include</code> clause. <code>parent</code> can be
     * <code>null</code> which means a top level property expanded will be added. Otherwise, the
     * property will be added as a child to the parent property.
     * 
     * @param name qualified name of the property.
     * @param parent parent property.
     * @return new property added.
     */
    ExpandPropertyDef addPropertyExpand(String name, ExpandPropertyDef parent);

    /**
     * Add a property to the <code>prop-include</code> clause. <code>parent</code> can be
     * <code>null</code> which means a top level property expanded will be added. Otherwise, the
     * property will be added as a child to the parent property.
     * 
     * @param name local name of the property.
     * @param namespaceURI namespace URI.
     * @param parent parent property.
     * @return new property added.
     */
    ExpandPropertyDef addPropertyExpand(String name, String namespaceURI,
            ExpandPropertyDef parent);

    /**
     * Add a property to the <code>prop-include</code> clause. <code>parent</code> can be
     * <code>null</code> which means a top level property expanded will be added. Otherwise, the
     * property will be added as a child to the parent property.
     * 
     * @param def property definition.
     * @param parent parent property.
     */
    void addPropertyExpand(ExpandPropertyDef def, ExpandPropertyDef parent);

    /**
     * Add a namespace mapping to the request entity.
     * 
     * @param prefix namespace prefix.
     * @param namespaceURI URI for the prefix.
     */
    void addNamespace(String prefix, String namespaceURI);

    /**
     * Add a query item to the <code>where</code> clause. 
     * 
     * @param property property name.
     * @param value value.
     */
    void addPropertyEqualsQuery(String property, String value);

    /**
     * Add a query item to the <code>where</code> clause.
     * 
     * @param property property name.
     * @param namespaceURI namespace URI for the property name.
     * @param value value.
     */
    void addPropertyEqualsQuery(String property, String namespaceURI, String value);

    /**
     * Add query item for creation date.
     * 
     * @param from creation date from.
     * @param to creation date to.
     */
    void addCreationDateQuery(String from, String to);

    /**
     * Add query item for modification date.
     * 
     * @param from modification date from.
     * @param to modification date to.
     */
    void addModificationDateQuery(String from, String to);

    /**
     * Add query item for workspace.
     * 
     * @param path path of the workspace.
     */
    void addWorkspaceQuery(String path);

    /**
     * Add query item for user.
     * 
     * @param user name of the user.
     */
    void addUserQuery(String user);

    /**
     * Add query item for the name of the workspace.
     * 
     * @param name name of the workspace.
     */
    void addNameQuery(String name);

    /**
     * Count the number of resources inside the multistatus.
     * 
     * @return number of resources.
     */
    int countResources();

    /**
     * Get resource at position <code>n</code>.
     * @param n position.
     * @return resource element.
     */
    ResourceElement getResource(int n);

    /**
     * Iterate over the list of <code>ResourceElement</code>.
     * 
     * @return iterator over the list of <code>ResourceElement</code>.
     */
    Iterator getResources();
}
