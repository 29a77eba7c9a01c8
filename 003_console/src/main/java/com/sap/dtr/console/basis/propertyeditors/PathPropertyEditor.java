package com.sap.dtr.console.basis.propertyeditors;

import com.sap.dtr.console.basis.Path;

import java.beans.PropertyEditorSupport;

/**
 * Can be used for converting strings to Path.
 *
 * To enable the automatic conversion this editor has to be registered for Path.
 * This can be done by once:
 * PropertyEditorManager.registerEditor(Path.class, PathPropertyEditor.class);
 *
 */
public class PathPropertyEditor extends PropertyEditorSupport {
    public PathPropertyEditor() {
    }

    public void setAsText(String text) throws java.lang.IllegalArgumentException {
        // Null text throws IllegalArgumentException from Path. One trailing "/" is stripped.
        Path p = new Path(text);
        setValue(p);
    }

    public String getAsText() {
        Path p = (Path)getValue();
        // This throws NullPointerException if no value was set.
        return p.toString();
    }
}
