/*
 * Gives three XML resource names int identifiers, consecutive from 2131886080 to 2131886082.
 */
package com.meta.box.assist;

public final class R$xml {
    public static int file_provider_paths = 2131886080;
    public static int floating_ball_layout_scene = 2131886081;
    public static int network_security_config = 2131886082;

    private R$xml() {
    }
}
