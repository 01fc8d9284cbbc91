/*
 * Nine kinds of item, listed in declaration order by getEntries.
 */
package com.meta.box.assist.data.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DevItemType {
    Space,
    Group,
    Jump,
    Env,
    ChangedGlobalEnv,
    BooleanSelect,
    SingleSelect,
    Action,
    Show;

    /**
     * Created once from values(), so Space is index 0 and Show is index 8.
     */
    private static final EnumEntries<DevItemType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DevItemType> getEntries() {
        return $ENTRIES;
    }
}
