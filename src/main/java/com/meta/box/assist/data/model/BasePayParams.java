/*
 * Abstract base holding the game package name shared by pay parameter subclasses.
 */
package com.meta.box.assist.data.model;

public abstract class BasePayParams {
    /**
     * Null until set.
     */
    private String gamePackageName;

    public final String getGamePackageName() {
        return this.gamePackageName;
    }

    public final void setGamePackageName(String str) {
        this.gamePackageName = str;
    }
}
