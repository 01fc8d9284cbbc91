package com.bun.miitmdid.interfaces;

/** Supplies the device's OAID (MSA OAID SDK interface). */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
