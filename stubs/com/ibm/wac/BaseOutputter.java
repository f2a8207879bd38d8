/*
 * Small stand-in for the accessibility-toolkit class com.ibm.wac.BaseOutputter, which no package
 * registry serves. Written from its subclasses HtmlOutputter and XmlOutputter: the calls a
 * component-tree dump makes on an outputter, in the order begin, (beginLevel, beginObject /
 * identifyObject, outputComponent, outputAccessible, groups of children, endObject, endLevel)...,
 * end.
 */
package com.ibm.wac;

import java.awt.Component;
import java.io.PrintWriter;

import javax.accessibility.Accessible;

public abstract class BaseOutputter {

    public abstract void recommendEol(int level, PrintWriter pw);

    public abstract void begin(PrintWriter pw);

    public abstract void end(PrintWriter pw);

    public abstract void beginLevel(int level, PrintWriter pw);

    public abstract void endLevel(int level, PrintWriter pw);

    public abstract void outputObject(int level, Object o, PrintWriter pw);

    /**
     * Starts the description of an object; by default it is the same as outputObject.
     */
    public void beginObject(int level, Object o, PrintWriter pw) {
        outputObject(level, o, pw);
    }

    public abstract void identifyObject(int level, Object o, PrintWriter pw);

    /**
     * Ends the description of an object; writes nothing by default.
     */
    public void endObject(int level, Object o, PrintWriter pw) {
    }

    public abstract void outputComponent(int level, Component c, PrintWriter pw);

    public abstract void outputAccessible(int level, Accessible a, PrintWriter pw);

    public abstract void beginGroup(int level, PrintWriter pw);

    public abstract void separateGroupMembers(int level, int index, PrintWriter pw);

    public abstract void identifyGroupMember(int level, int index, PrintWriter pw);

    public abstract void endGroup(int level, PrintWriter pw);

    public abstract void emptyGroup(int level, PrintWriter pw);
}
