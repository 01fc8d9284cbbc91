/*
 * Pairs one serialized-field description with a reflected Field, so the pair can serve as both the
 * read and the write handler; each call passes both, together with the reader or writer, to the
 * static map helpers of MySer.SerField.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.serialization;

import java.lang.reflect.Field;

public final class SerFieldBinding implements MySer.SerField.WriteHandler, MySer.SerField.ReadHandler {
    public final MySer.SerField serField;
    public final Field fieldRef;

    public SerFieldBinding(MySer.SerField serField, Field fieldRef) {
        this.serField = serField;
        this.fieldRef = fieldRef;
    }

    @Override
    public final void readFrom(MySer.MyReader reader, MySer mySer) {
        MySer.SerField.readMap(this.serField, this.fieldRef, reader, mySer);
    }

    @Override
    public final void writeTo(MySer.MyWriter writer, MySer mySer) {
        MySer.SerField.writeMap(this.serField, this.fieldRef, writer, mySer);
    }
}
