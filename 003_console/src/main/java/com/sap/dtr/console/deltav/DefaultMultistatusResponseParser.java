/*
 * Builds an in-memory set of Resource objects from a parsed multistatus response by overriding the
 * base parser's hooks. startResource creates a Resource, registers it by path and raises a nesting
 * counter. resourceProperties caches each received property on the Resource already registered for
 * that path. endResource lowers the counter and records only the resources that close at depth
 * zero. getResources returns those top-level resources in the order they closed, while
 * getAllResources exposes every registered one.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.ExpandedProperty;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.PropertyName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultMultistatusResponseParser extends BaseMultistatusResponseParser
{
  /**
   * Holds every started resource, keyed by path; a repeated path replaces the earlier Resource.
   */
  private Map pathToResource = new HashMap();
  private List depthZeroResources = new LinkedList();
  /**
   * Counts open resources, so each startResource must be matched by one endResource. Example:
   * start A (1), start B (2), end B (1), end A (0) adds only A to depthZeroResources.
   */
  private int parsingDepth = 0;

  public DefaultMultistatusResponseParser(Session session)
  {
    super(session);
  }

  public DefaultMultistatusResponseParser(
    Path prefixForHrefAsOID,
    Session session)
  {
    super(prefixForHrefAsOID, session);
  }

  public DefaultMultistatusResponseParser(
    Path prefixForHrefAsOID,
    boolean fillEmpyResourcePaths,
    Session session)
  {
    super(prefixForHrefAsOID, fillEmpyResourcePaths, session);
  }

  protected void startResponse()
  {
    // do nothing
  }

  protected void startResource(Path resourcePath)
  {
    pathToResource.put(
      resourcePath,
      new Resource(resourcePath, session));
    parsingDepth++;
  }

  protected void resourceProperties(
    Path resourcePath,
    ResponseStatus status,
    Map properties,
    Set expandedPropertyNames)
  {
    // treat properties
    for (Iterator it = properties.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry) it.next();

      PropertyName name = (PropertyName) e.getKey();
      Object value = e.getValue();

      Resource resource = (Resource) pathToResource.get(resourcePath);

      Property property = null;

      // Expanded values must be Href arrays. Each href is resolved to a Resource already
      // registered here, and an href whose resource has not been started yet gives a null slot.
      if (expandedPropertyNames.contains(name))
      {
        Href[] hrefs = (Href[]) value;
        Resource[] resources = new Resource[hrefs.length];
        for (int i = 0; i < hrefs.length; i++)
        {
          resources[i] = (Resource) pathToResource.get(hrefs[i].getPath());
        }
        property = new ExpandedProperty(name, resources, status);
      }
      else
      {
        property = new Property(name, value, status);
      }

      resource.cacheProperty(property);
    }
  }

  protected void endResource(Path resourcePath)
  {
    parsingDepth--;
    if (parsingDepth == 0)
    {
      depthZeroResources.add(pathToResource.get(resourcePath));
    }

  }

  protected void endResponse()
  {
    // do nothing
  }

  public Resource[] getResources()
  {
    return (Resource[]) depthZeroResources.toArray(new Resource[depthZeroResources.size()]);
  }

  public Collection getAllResources()
  {
    return Collections.unmodifiableCollection(pathToResource.values());
  }

  /**
   * Keyed by each top-level resource's own path rather than built from pathToResource, so nested
   * resources are left out.
   */
  Map getPath2ResourceMap()
  {
    Map ret = new HashMap();

    for (Iterator it = depthZeroResources.iterator(); it.hasNext();)
    {
      Resource res = (Resource) it.next();
      ret.put(res.getPath(), res);
    }
    return ret;
  }

}
