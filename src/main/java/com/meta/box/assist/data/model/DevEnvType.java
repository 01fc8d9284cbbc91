/*
 * Four environment types; @Keep stops shrinking tools from removing or renaming them, so lookups
 * by name such as valueOf("Online") keep working.
 */
package com.meta.box.assist.data.model;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum DevEnvType {
    Dev,
    Test,
    Pre,
    Online;

    private static final EnumEntries<DevEnvType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DevEnvType> getEntries() {
        return $ENTRIES;
    }
}
