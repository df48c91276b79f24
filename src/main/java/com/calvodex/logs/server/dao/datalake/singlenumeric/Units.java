/*
 * Lists the measurement units and their lowercase names, which Metric writes as its unit field.
 */
package com.calvodex.logs.server.dao.datalake.singlenumeric;

public enum Units {
    SIZE("size"),
    TIME("time"),
    COUNT("count"),
    FREQUENCY("frequency");

    private final String unitName;

    Units(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return this.unitName;
    }

    /**
     * Looks a unit up by its trimmed name, ignoring case, so "TIME" returns TIME; null or an
     * unknown name throws IllegalArgumentException.
     */
    public static Units fromName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Unit name cannot be null");
        }
        
        for (Units unit : Units.values()) {
            if (unit.unitName.equalsIgnoreCase(name.trim())) {
                return unit;
            }
        }
        
        throw new IllegalArgumentException("Unknown unit: " + name);
    }
}
