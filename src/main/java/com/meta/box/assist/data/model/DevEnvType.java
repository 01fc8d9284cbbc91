package com.meta.box.assist.data.model;

import androidx.annotation.Keep;

import app.util.CoreUtils;

import enums.EnumEntries;

@Keep
public enum DevEnvType {
    Dev,
    Test,
    Pre,
    Online;

    private static final EnumEntries<DevEnvType> $ENTRIES = CoreUtils.enumEntries(values());

    public static EnumEntries<DevEnvType> getEntries() {
        return $ENTRIES;
    }
}
