/*
 * Holds one navigation graph identifier, root, which is distinct from R$id.root's 2131231109.
 */
package com.meta.box.assist;

public final class R$navigation {
    public static int root = 2131558400;

    private R$navigation() {
    }
}
