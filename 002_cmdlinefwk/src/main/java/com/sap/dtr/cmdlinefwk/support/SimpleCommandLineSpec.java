/*
 * Concrete spec that forwards its name, optional alias and bean command class to
 * CommandLineSpecSupport; the short constructor passes a null alias.
 */
package com.sap.dtr.cmdlinefwk.support;

public class SimpleCommandLineSpec extends CommandLineSpecSupport {

    public SimpleCommandLineSpec(String name, Class beanCommandClass) {
        this(name, null, beanCommandClass);
    }

    public SimpleCommandLineSpec(String name, String alias, Class beanCommandClass) {
        super(name, alias, beanCommandClass);
    }
}
