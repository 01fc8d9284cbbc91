/*
 * Base class for objects that save and load their @Ser-annotated fields in a fixed binary layout.
 * The concrete class's fields are found by reflection, sorted by serialized name and cached per
 * class. A hash of those names is written first and compared on read, so a stream from a different
 * name set is rejected. Each field then goes through a type-specific handler chosen in SerField,
 * and fields with no handler go to the subclass's onSpecialRead and onSpecialWrite in the same
 * sorted position. Numbers go out least significant byte first; strings and maps carry a 4-byte
 * size prefix.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.serialization;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.LazyUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.IntBytesUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MySer {

  /**
   * One sorted field array per concrete class, built on first use by getSortedFields and shared by
   * all its instances.
   */
  private static final Map<Class<?>, SerField[]> cachedSortedFields =
    new ConcurrentHashMap<Class<?>, SerField[]>();

  private static final Map<Class<?>, byte[]> cachedSerListHash =
    new ConcurrentHashMap<Class<?>, byte[]>();

  /** SHA-1 over the sorted field names; written as a header and checked on read. */
  private byte[] getSerListHash() {
    Class<?> clz = getClass();
    // Fast path without locking; the check is repeated inside the lock so threads racing on a new
    // class compute the hash only once.
    if (cachedSerListHash.containsKey(clz))
      return cachedSerListHash.get(clz);
    synchronized (cachedSerListHash) {
      if (!cachedSerListHash.containsKey(clz)) {
        SerField[] all = getSortedFields();
        StringBuilder sb = new StringBuilder(all.length * 16);
        for (SerField sf : all) {
          // Each name gets a trailing colon, so fields "a" and "b" give "a:b:". Renaming, adding
          // or removing a serialized field changes the header, while changing only a field's type
          // does not.
          sb.append(sf.name).append(":");
        }
        cachedSerListHash.put(clz, HashUtil.SHA1.getBytes(sb.toString()));
      }
    }
    return cachedSerListHash.get(clz);
  }

  public static void writeFully(MySer.MyWriter writer, byte[] bs) {
    try {
      // The rethrow lets an IOException from the writer escape undeclared, so callers can see
      // checked exceptions here.
      write(writer, bs);
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  public static int readFully(MySer.MyReader reader, byte[] bs) {
    try {
      // This is a single reader call, so the count may be smaller than the array; callers compare
      // it with the length they need.
      return read(reader, bs);
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  private static int read(MyReader reader, byte[] arr) throws IOException {
    return reader.read(arr, 0, arr.length);
  }

  private static int read(MyReader reader, byte[] arr, int ofst, int len) throws IOException {
    return reader.read(arr, ofst, len);
  }

  private static void write(MyWriter writer, byte[] bs) throws IOException {
    writer.write(bs, 0, bs.length);
  }

  private static void write(MyWriter writer, byte[] bs, int ofst, int len) throws IOException {
    writer.write(bs, ofst, len);
  }

  private SerField[] getSortedFields() {
    Class<?> clz = getClass();
    if (cachedSortedFields.containsKey(clz))
      return cachedSortedFields.get(clz);
    synchronized (cachedSortedFields) {
      if (!cachedSortedFields.containsKey(clz)) {
        // getDeclaredFields covers only the concrete class, so annotated fields declared in
        // superclasses are not serialized.
        Field[] fields = clz.getDeclaredFields();
        List<SerField> rst = new ArrayList<SerField>(fields.length);
        for (Field field : fields) {
          Ser ser = field.getAnnotation(Ser.class);
          if (ser != null)
            rst.add(new SerField(ser, field));
        }
        // Sorting by serialized name, not declaration order, fixes the stream order that readFrom
        // depends on.
        Collections.sort(rst, MySer::compareNames);
        cachedSortedFields.put(clz, rst.toArray(new SerField[0]));
      }
    }
    return cachedSortedFields.get(clz);
  }

  private static int compareNames(SerField a, SerField b) {
    return a.name.compareTo(b.name);
  }

  public void writeTo(File file) throws IOException, IllegalAccessException {
    // preWrite must report success before the file is opened; a false result becomes an
    // IOException.
    if (!FileUtil.preWrite(file))
      throw new IOException("pre write failed:"+file);
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(file);
      writeTo(new StreamAdapter(fOut));
    } finally {
      LazyUtil.close(fOut);
    }
  }

  /**
   * Called in sorted position for each field without a built-in handler. It must consume exactly
   * the bytes onSpecialWrite produced for that field, or every later field is read out of step.
   */
  public abstract void onSpecialRead(MyReader reader, SerField field) throws IOException;

  public abstract void onSpecialWrite(MyWriter writer, SerField field) throws IOException;

  public boolean tryReadFrom(File file) {
    try {
      // Any failure becomes false: a missing file, a header mismatch or a short stream. Fields
      // assigned before the failure keep their new values.
      readFrom(file);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public void readFrom(File file) throws IOException, IllegalAccessException {
    FileInputStream fIn = null;
    try {
      fIn = new FileInputStream(file);
      readFrom(new StreamAdapter(fIn));
    } finally {
      LazyUtil.close(fIn);
    }
  }

  private void writeTo(MyWriter writer) throws IOException, IllegalAccessException {
    // The header goes first so readFrom can reject a stream before it assigns any field.
    write(writer, getSerListHash());
    for (SerField sf : getSortedFields()) {
      if (SerField.getWriteHandler(sf) == null)
        onSpecialWrite(writer, sf);
      else
        SerField.getWriteHandler(sf).writeTo(writer, this);
    }
  }

  private void readFrom(MyReader reader) throws IOException, IllegalAccessException {
    {
      byte[] sigA = getSerListHash();
      byte[] sigB = new byte[sigA.length];
      int readed = read(reader, sigB);
      // The header check runs before any field is assigned, so a rejected stream leaves this
      // object unchanged.
      if (readed != sigA.length)
        throw new IOException("read hash sig error: length error");
      for (int i = 0; i < sigA.length; i++) {
        if (sigA[i] != sigB[i])
          throw new IOException("read hash sig error: not equals");
      }
    }
    // Fields are read in the same sorted order writeTo used, so the stream carries no per-field
    // names or tags.
    for (SerField sf : getSortedFields()) {
      if (SerField.getReadHandler(sf) == null)
        onSpecialRead(reader, sf);
      else
        SerField.getReadHandler(sf).readFrom(reader, this);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass()).append(":");
    for (SerField sf : getSortedFields()) {
      try {
        // Reads through the accessible Field, so private fields print too. A field that fails is
        // printed as a stack trace and left out.
        Object value = sf.field.get(this);
        sb.append("\n\t").append(sf).append(" = ").append(value).append(";");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }

  /** Throws any throwable without declaring it. */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
    throws T {
    // The unchecked cast lets a checked throwable leave methods that do not declare it. The
    // RuntimeException return type lets callers write throw rethrowUnchecked(t), so the compiler
    // sees the branch end.
    throw (T) t;
  }

  public interface MyReader {

    int read(byte[] bs, int ofst, int len) throws IOException;
  }

  public interface MyWriter {

    void write(byte[] bs, int ofst, int len) throws IOException;
  }

  /**
   * Holds what is known about one annotated field: its serialized name, a printable declaration
   * and the pair of handlers the constructor picks from the field's type.
   */
  public static class SerField {

    public final Ser ser;
    public final Field field;
    public final String name;
    /**
     * Text such as "private int count", built from the modifiers, the simple type name and the
     * serialized name; toString returns it.
     */
    private final String fieldPrefix;
    private WriteHandler writeHandler;
    private ReadHandler readHandler;

    public static Integer decodeInt(byte[] bs) {
      return toInt(bs);
    }

    public static Long decodeLong(byte[] bs) {
      return toLong(bs);
    }

    private static Byte toByte(byte[] bs) {
      return IntBytesUtil.toI8(bs, 0);
    }

    public static Long decodeMapValue(byte[] bs) {
      return toMapLong(bs);
    }

    private static Integer toInt(byte[] bs) {
      return IntBytesUtil.toI32(bs, 0);
    }

    public static Byte decodeByte(byte[] bs) {
      return toByte(bs);
    }

    public static Short decodeShort(byte[] bs) {
      return toShort(bs);
    }

    private static Long toLong(byte[] bs) {
      return IntBytesUtil.toI64(bs, 0);
    }

    private static Long toMapLong(byte[] bs) {
      return IntBytesUtil.toI64(bs, 0);
    }

    private static Short toShort(byte[] bs) {
      return IntBytesUtil.toI16(bs, 0);
    }

    public static ReadHandler getReadHandler(SerField sf) {
      return sf.readHandler;
    }

    public static WriteHandler getWriteHandler(SerField sf) {
      return sf.writeHandler;
    }

    private SerField(Ser ser, Field field) {
      super();
      this.ser = ser;
      this.field = field;
      // An empty annotation name means the Java field name is used, and this name drives both the
      // sort order and the header hash.
      if (ser.name().length() == 0)
        this.name = field.getName();
      else
        this.name = ser.name();
      int modifier = field.getModifiers();
      // Modifier 0 yields no leading text; otherwise a trailing space separates the modifiers from
      // the type.
      String modifierStr = modifier == 0 ? "" : Modifier.toString(modifier) + " ";
      this.fieldPrefix = modifierStr + field.getType().getSimpleName() + " " + name;
      // Needed so handlers can get and set private fields through reflection.
      field.setAccessible(true);

      // fields without a handler are left to onSpecialRead / onSpecialWrite
      Class<?> t = field.getType();
      // Primitive and boxed forms share one handler pair, since both are read and written through
      // Number and boxed values.
      if (t == Byte.TYPE || t == Byte.class) {
        this.writeHandler = new FieldHandler(this, FieldHandler.KIND_BYTE);
        this.readHandler = new FieldHandler(this, FieldHandler.KIND_BYTE_READ);
      } else if (t == Short.TYPE || t == Short.class) {
        this.writeHandler = new FieldHandler(this, FieldHandler.KIND_SHORT);
        this.readHandler = new FieldHandler(this, FieldHandler.KIND_SHORT_READ);
      } else if (t == Integer.TYPE || t == Integer.class) {
        this.writeHandler = new FieldHandler(this, FieldHandler.KIND_INT);
        this.readHandler = new FieldHandler(this, FieldHandler.KIND_INT_READ);
      } else if (t == Long.TYPE || t == Long.class) {
        this.writeHandler = new FieldHandler(this, FieldHandler.KIND_LONG);
        this.readHandler = new FieldHandler(this, FieldHandler.KIND_LONG_READ);
      } else if (t == String.class) {
        this.writeHandler = new FieldHandler(this, FieldHandler.KIND_STRING);
        this.readHandler = new FieldHandler(this, FieldHandler.KIND_STRING_READ);
      } else if (t == Map.class || t == HashMap.class) {
        // Only a map annotated with key String and value Long gets handlers; any other Map keeps
        // null handlers and goes to onSpecialRead and onSpecialWrite.
        if (ser.key() == String.class && ser.value() == Long.class) {
          this.writeHandler = (writer, target) -> writeMap(this, field, writer, target);
          this.readHandler = (reader, target) -> readMap(this, field, reader, target);
        }
      } else {
        this.writeHandler = null;
        this.readHandler = null;
      }
    }

    private void writeByteValue(MySer.MyWriter writer, MySer target) throws IOException, IllegalAccessException {
      simpleWrite(writer, target, 1);
    }

    private void writeShortValue(MySer.MyWriter writer, MySer target) throws IOException, IllegalAccessException {
      simpleWrite(writer, target, 2);
    }

    private void writeIntValue(MySer.MyWriter writer, MySer target) throws IOException, IllegalAccessException {
      simpleWrite(writer, target, 4);
    }

    private void writeLongValue(MySer.MyWriter writer, MySer target) throws IOException, IllegalAccessException {
      simpleWrite(writer, target, 8);
    }

    private void readByteValue(MySer.MyReader reader, MySer target) throws IOException, IllegalAccessException {
      simpleRead(reader, target, 1, SerField::decodeByte);
    }

    private void readShortValue(MySer.MyReader reader, MySer target) throws IOException, IllegalAccessException {
      simpleRead(reader, target, 2, SerField::decodeShort);
    }

    private void readIntValue(MySer.MyReader reader, MySer target) throws IOException, IllegalAccessException {
      simpleRead(reader, target, 4, SerField::decodeInt);
    }

    private void readLongValue(MySer.MyReader reader, MySer target) throws IOException, IllegalAccessException {
      simpleRead(reader, target, 8, SerField::decodeLong);
    }

    private void writeMapField(Field field, MySer.MyWriter writer, MySer target) throws IOException, IllegalAccessException {
      Object val = field.get(target);
      if (val == null) {
        // A null map is stored as size 0, so it reads back as an empty HashMap rather than null.
        writeSize(writer, 0);
        return;
      }
      writeMapStringLong(writer, (Map<String, Long>) val);
    }

    private void readMapField(Field field, MySer.MyReader reader, MySer target) throws IOException, IllegalAccessException {
      // A fresh HashMap replaces the field's value on every read, whatever map the field held
      // before.
      Map<String, Long> map = new HashMap<String, Long>();
      readMapStringLong(reader, map);
      field.set(target, map);
    }

    private void stringWrite(MySer.MyWriter writer, MySer target) throws IOException, IllegalAccessException {
      writeString(writer, (String) field.get(target));
    }

    private void stringRead(MySer.MyReader reader, MySer target) throws IOException, IllegalAccessException {
      field.set(target, readString(reader));
    }

    private void simpleWrite(MySer.MyWriter writer,
                             MySer target,
                             int byteCount) throws IOException, IllegalAccessException {
      // longValue widens byte, short and int, so negative values arrive sign-extended. writeValue
      // keeps only the low byteCount bytes.
      long value = ((Number) field.get(target)).longValue();
      writeValue(writer, value, byteCount);
    }

    private <T> void simpleRead(MySer.MyReader reader,
                                MySer target,
                                int byteCount,
                                ToTargetType<T> type) throws IOException, IllegalAccessException {
      // The decoder turns the raw bytes into the boxed type, such as Short for two bytes, which
      // Field.set unboxes for a primitive field.
      field.set(target, readValue(reader, byteCount, type));
    }

    public static interface WriteHandler {

      public void writeTo(MySer.MyWriter writer, MySer target) throws IOException, IllegalAccessException;
    }

    public static interface ReadHandler {

      public void readFrom(MySer.MyReader reader, MySer target) throws IOException, IllegalAccessException;
    }

    public static void writeByte(SerField sf, MySer.MyWriter writer, MySer target) {
      try {
        sf.writeByteValue(writer, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void writeShort(SerField sf, MySer.MyWriter writer, MySer target) {
      try {
        sf.writeShortValue(writer, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void writeInt(SerField sf, MySer.MyWriter writer, MySer target) {
      try {
        sf.writeIntValue(writer, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void writeLong(SerField sf, MySer.MyWriter writer, MySer target) {
      try {
        sf.writeLongValue(writer, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void readByte(SerField sf, MySer.MyReader reader, MySer target) {
      try {
        sf.readByteValue(reader, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void readShort(SerField sf, MySer.MyReader reader, MySer target) {
      try {
        sf.readShortValue(reader, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void readInt(SerField sf, MySer.MyReader reader, MySer target) {
      try {
        sf.readIntValue(reader, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void readLong(SerField sf, MySer.MyReader reader, MySer target) {
      try {
        sf.readLongValue(reader, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void readMap(SerField sf, Field field, MySer.MyReader reader, MySer target) {
      try {
        sf.readMapField(field, reader, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void writeMap(SerField sf, Field field, MySer.MyWriter writer, MySer target) {
      try {
        sf.writeMapField(field, writer, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void readStringField(SerField sf, MySer.MyReader reader, MySer target) {
      try {
        sf.stringRead(reader, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    public static void writeStringField(SerField sf, MySer.MyWriter writer, MySer target) {
      try {
        sf.stringWrite(writer, target);
      } catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    /** Throws any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
      throws T {
      throw (T) t;
    }

    public int readSize(MySer.MyReader reader) throws IOException {
      // A stream that ends before four bytes throws instead of yielding a partial size.
      byte[] wk = new byte[4];
      if (readFully(reader, wk) != wk.length)
        throw new IOException("read size error: required " + wk.length);
      return IntBytesUtil.toI32(wk, 0);
    }

    public void writeSize(MySer.MyWriter writer, int size) throws IOException {
      byte[] arr = new byte[4];
      // toB_I32 signals failure by returning false, which becomes an IOException here.
      boolean success = IntBytesUtil.toB_I32(size, arr, 0);
      if (!success)
        throw new IOException("write size error " + size);
      writeFully(writer, arr);
    }

    public void writeString(MySer.MyWriter writer, String value) throws IOException {
      if (value == null)
        value = "";
      byte[] valBytes = value.getBytes(Charset.forName("UTF-8"));
      // The prefix counts UTF-8 bytes, not characters: "é" gives size 2.
      writeSize(writer, valBytes.length);
      writeFully(writer, valBytes);
    }

    public String readString(MySer.MyReader reader) throws IOException {
      byte[] size = new byte[4];
      if (readFully(reader, size) != size.length)
        throw new IOException("read size error: required " + size.length);
      int length = IntBytesUtil.toI32(size, 0);
      // The length comes straight from the stream, so a negative value makes this allocation throw
      // NegativeArraySizeException.
      byte[] str = new byte[length];
      if (readFully(reader, str) != length)
        throw new IOException("read size error: required " + length);
      return new String(str, Charset.forName("UTF-8"));
    }

    public <T> T readValue(MySer.MyReader reader, int byteCount, ToTargetType<T> type) throws IOException {
      byte[] wk = new byte[byteCount];
      int length = readFully(reader, wk);
      if (length != byteCount)
        throw new IOException("read size error: required " + byteCount);
      return type.from(wk);
    }

    /** Writes the lowest byteCount bytes of value, least significant first. */
    public void writeValue(MySer.MyWriter writer, long value, int byteCount) throws IOException {
      byte[] intBytes = new byte[byteCount];
      for (int i = 0; i < intBytes.length; i++) {
        // Least significant byte first: 0x1234 with byteCount 2 gives 0x34 then 0x12, and -1 with
        // byteCount 2 gives 0xFF 0xFF.
        intBytes[i] = (byte) ((value >>> (i * 8)) & 0xFF);
      }
      writeFully(writer, intBytes);
    }

    public void writeMapStringLong(MySer.MyWriter writer,
                                   Map<String, Long> target) throws IOException {
      // Entries follow the map's iteration order; each is a size-prefixed key followed by 8 value
      // bytes.
      writeSize(writer, target.size());
      for (Map.Entry<String, Long> e : target.entrySet()) {
        writeString(writer, e.getKey());
        writeValue(writer, e.getValue(), 8);
      }
    }

    public void readMapStringLong(MySer.MyReader reader,
                                  Map<String, Long> target) throws IOException {
      int size = readSize(reader);
      // Clearing first leaves only the entries read, even if the caller passed a map that already
      // had entries.
      target.clear();
      for (int i = 0; i < size; i++) {
        target.put(readString(reader),
          readValue(reader, 8, SerField::decodeMapValue));
      }
    }

    public interface ToTargetType<T> {

      public T from(byte[] bs);
    }

    @Override
    public String toString() {
      return fieldPrefix;
    }
  }
}
