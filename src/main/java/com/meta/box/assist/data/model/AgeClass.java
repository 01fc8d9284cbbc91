package com.meta.box.assist.data.model;

import app.util.CoreUtils;

import enums.EnumEntries;

public enum AgeClass {
    EIGHT,
    TWELVE,
    SIXTEEN,
    EIGHTEEN;

    /**
     * Built once from values(), so getEntries returns the same list every call.
     */
    private static final EnumEntries<AgeClass> $ENTRIES = CoreUtils.enumEntries(values());

    public static EnumEntries<AgeClass> getEntries() {
        return $ENTRIES;
    }
}
