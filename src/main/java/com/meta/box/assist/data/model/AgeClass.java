/*
 * Four age classes, listed in declaration order by getEntries.
 */
package com.meta.box.assist.data.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AgeClass {
    EIGHT,
    TWELVE,
    SIXTEEN,
    EIGHTEEN;

    /**
     * Built once from values(), so EIGHT sits at index 0 and EIGHTEEN at 3.
     */
    private static final EnumEntries<AgeClass> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AgeClass> getEntries() {
        return $ENTRIES;
    }
}
