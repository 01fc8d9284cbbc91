/*
 * Shared UTF-8 charset for encoding fixed strings and zip names.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.b2e;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DefaultConst {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
