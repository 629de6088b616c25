/*
 * Param holds one lookup parameter's configuration: the name its value is stored under, an
 * optional alias used to read it from the caller's map, a default value, and type and format
 * strings.
 */
package com.renvetro.get.common.data.lookup;

import org.nakedobjects.applib.annotation.Optional;

public class Param {

    private String name, type, format, alias,defaultValue;

    public String getName() {
        return name;
    }

    @Optional
    public String getType() {
        return type;
    }

    @Optional
    public String getFormat() {
        return format;
    }

    @Optional
    public String getAlias() {
        return alias;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    /**
     * @return the defaultValue
     */
    @Optional
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param defaultValue the defaultValue to set
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Builds a label from the simple class name, name, alias and hashCode, joined by "@". A
     * missing alias appears as the text null, as string concatenation prints it.
     */
    public String title() {
        return this.getClass().getSimpleName() + "@" + getName() + "@" + getAlias() + "@" + hashCode();
    }

}
