package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

/**
 * Handed to NetInstaller's ExceptionHandler when a lib file arrives while no ABI is chosen.
 */
public class AbiEmptyButReceivedLibFileException extends Exception {

    public AbiEmptyButReceivedLibFileException(String packageName, boolean fullLib, String path) {
        super("abi empty but received lib file, pkg:" + packageName + ", fullLib:" + fullLib + ", path:" + path);
    }
}
