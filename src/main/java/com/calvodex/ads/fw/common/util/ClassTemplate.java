/*
 * Holds the parts of a generated class and assembles them into Java source for ClassGenerator. The
 * source is rebuilt from the current values on each getSource call, so every setter must run
 * before it. className is required, because it names both the class and its source file. The class
 * is public, with no package and no imports, so the fields and method must fully qualify classes
 * outside java.lang.
 */
package com.calvodex.ads.fw.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The source of a class made at run time: its name, fields and method, and where its class file
 * is kept.
 */
public abstract class ClassTemplate {

    private String className;
    private String classFileLocation;
    private boolean writeToFile;
    /**
     * Each entry is a complete member declaration, such as "private int count;", written on its
     * own line.
     */
    private List<String> fields = new ArrayList<String>();
    /**
     * May hold one or more complete method declarations; an empty string gives a class with fields
     * only.
     */
    private String method = "";

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassFileLocation() {
        return classFileLocation;
    }

    public void setClassFileLocation(String classFileLocation) {
        this.classFileLocation = classFileLocation;
    }

    public boolean isWriteToFile() {
        return writeToFile;
    }

    public void setWriteToFile(boolean writeToFile) {
        this.writeToFile = writeToFile;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The Java source of the class.
     */
    public String getSource() {
        // Example: the name "Foo", one field and an empty method give "public class Foo {", the
        // field line, an empty line, and "}".
        StringBuilder source = new StringBuilder("public class ").append(this.className).append(" {\n");
        for (String field : this.fields) {
            source.append(field).append('\n');
        }
        return source.append(this.method).append("\n}\n").toString();
    }
}
