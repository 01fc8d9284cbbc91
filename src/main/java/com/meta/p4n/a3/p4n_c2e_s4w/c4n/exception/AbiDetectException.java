package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import java.util.Set;

/**
 * Handed to NetInstaller's ExceptionHandler when no ABI could be chosen from the lib entries.
 */
public class AbiDetectException extends Exception {

    public AbiDetectException(String packageName, boolean fullLib, Set<String> files) {
        super("abi detect failed, pkg:" + packageName + ", fullLib:" + fullLib + ", files:" + files);
    }
}
