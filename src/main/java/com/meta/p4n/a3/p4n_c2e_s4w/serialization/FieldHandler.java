/*
 * Adapts one serialized field to both handler interfaces and routes each read or write to the
 * matching static SerField helper by an integer kind. SerField builds two of these per field: one
 * with an even write kind and one with the odd read kind next to it. MySer calls them while it
 * streams fields in sorted order.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.serialization;

/** Even kinds select a write, odd kinds the matching read. */
public final class FieldHandler implements MySer.SerField.WriteHandler, MySer.SerField.ReadHandler {

  public static final int KIND_INT = 4;
  public static final int KIND_BYTE = 0;
  public static final int KIND_LONG = 6;
  public static final int KIND_SHORT = 2;
  public static final int KIND_INT_READ = 5;
  public static final int KIND_BYTE_READ = 1;
  public static final int KIND_LONG_READ = 7;
  public static final int KIND_SHORT_READ = 3;
  final public int            kind;
  final public MySer.SerField field;

  public FieldHandler(MySer.SerField field, int kind) {
    this.kind = kind;
    this.field = field;
  }

  @Override
  public void readFrom(MySer.MyReader reader, MySer target) {
    // Kinds without a case here, KIND_STRING_READ among them, fall through to the string reader.
    switch (kind) {
      case KIND_BYTE_READ:
        MySer.SerField.readByte(field, reader, target);
        break;
      case KIND_SHORT_READ:
        MySer.SerField.readShort(field, reader, target);
        break;
      case KIND_INT_READ:
        MySer.SerField.readInt(field, reader, target);
        break;
      case KIND_LONG_READ:
        MySer.SerField.readLong(field, reader, target);
        break;
      default:
        MySer.SerField.readStringField(field, reader, target);
        break;
    }
  }

  @Override
  public void writeTo(MySer.MyWriter writer, MySer target) {
    // Likewise, any unlisted kind, KIND_STRING among them, writes the field as a size-prefixed
    // UTF-8 string.
    switch (kind) {
      case KIND_BYTE:
        MySer.SerField.writeByte(field, writer, target);
        break;
      case KIND_SHORT:
        MySer.SerField.writeShort(field, writer, target);
        break;
      case KIND_INT:
        MySer.SerField.writeInt(field, writer, target);
        break;
      case KIND_LONG:
        MySer.SerField.writeLong(field, writer, target);
        break;
      default:
        MySer.SerField.writeStringField(field, writer, target);
        break;
    }
  }

  public static final int KIND_STRING = 8;
  public static final int KIND_STRING_READ = 9;
}
