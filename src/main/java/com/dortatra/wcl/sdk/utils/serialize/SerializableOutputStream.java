package com.dortatra.wcl.sdk.utils.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The SerializableOutputStream behaves like a DataOutputStream in that it writes primitives/objects into a byte array.
 *
 * The serialization implementation is similar to ProtoBuf's.
 */
public class SerializableOutputStream extends SerializableBase
{
    /**
     * Field counter for this nesting level. Each write increments it and stamps it into the tag,
     * so readers must call the matching reads in the same order.
     */
    private int mFieldNumber;
    private final ByteArrayOutputStream mOutput;

    /**
     * Creates an output stream.
     */
    public SerializableOutputStream()
    {
        mOutput = new ByteArrayOutputStream();
    }

    /**
     * Internal constructor used by nested objects.
     * @param output Byte array that will store the result.
     */
    private SerializableOutputStream(ByteArrayOutputStream output)
    {
        // A nested writer appends into the parent's buffer, and its field numbers restart at 1.
        mOutput = output;
    }

    /**
     * Returns the serialized data as written by <code>SerializableOutputStream</code> to a byte array.
     * @return The byte array containing the serialized elements.
     */
    public byte[] toByteArray()
    {
        return mOutput.toByteArray();
    }

    /**
     * Writes a boolean in the output stream (in 2 bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeBoolean(boolean value)
        throws IOException
    {
        // Takes one field: a tag plus the zigzagged value 0 or 2, two bytes in all.
        writeInt(value ? 1 : 0);
    }

    /**
     * Writes a byte array in the stream (in VARINT length and n bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeByteArray(byte[] value)
        throws IOException
    {
        // transform null to empty byte array
        if (value == null)
        {
            // Null is written as an empty array, so it reads back as a zero-length array, not
            // null.
            value = new byte[0];
        }

        // write the byte array
        writeTag(++mFieldNumber, WIRETYPE_LENGTH_DELIMITED);
        writeVarInt32NoTag(value.length);
        mOutput.write(value);
    }

    /**
     * Writes a double in the stream (in 8 bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeDouble(double value)
        throws IOException
    {
        // Takes one FIXED64 field, matching readDouble. Raw bits keep NaN payloads unchanged.
        writeLongFixed(Double.doubleToRawLongBits(value));
    }

    /**
     * Writes a float in the stream (in 4 bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeFloat(float value)
        throws IOException
    {
        // Takes one FIXED32 field, matching readFloat.
        writeIntFixed(Float.floatToRawIntBits(value));
    }

    /**
     * Writes an int in the stream (in VARINT: 1 to 5 bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeInt(int value)
        throws IOException
    {
        writeTag(++mFieldNumber, WIRETYPE_VARINT);
        // ZigZag maps -1 to 1 and 1 to 2, so small negative values take one byte instead of five.
        writeVarInt32NoTag(zigZagEncode32(value));
    }

    /**
     * Writes a fixed int in the stream (in 4 bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeIntFixed(int value)
        throws IOException
    {
        writeTag(++mFieldNumber, WIRETYPE_FIXED32);
        writeLittleEndian32NoTag(value);
    }

    /**
     * Writes a long in the stream (in VARINT: 1 to 10 bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeLong(long value)
        throws IOException
    {
        writeTag(++mFieldNumber, WIRETYPE_VARINT);
        // Without ZigZag, any negative long would take the full ten bytes.
        writeVarInt64NoTag(zigZagEncode64(value));
    }

    /**
     * Writes a fixed long in the stream (in 8 bytes).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeLongFixed(long value)
        throws IOException
    {
        writeTag(++mFieldNumber, WIRETYPE_FIXED64);
        writeLittleEndian64NoTag(value);
    }

    /**
     * Writes an object in the stream.
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeSerializable(ISerializable value)
        throws IOException
    {
        SerializableOutputStream serializableOutputStream = new SerializableOutputStream(mOutput);
        // No tag or length comes before the nested object. Its fields go straight into this
        // buffer, and this stream's counter is left unchanged.
        value.writeTo(serializableOutputStream);
    }

    /**
     * Writes a string in the stream (with a VARINT length before the data).
     * @param value The next value to write in the stream.
     * @throws IOException If some error occur when writing to the stream.
     */
    public void writeString(String value)
        throws IOException
    {
        if (value == null)
        {
            value = new String();
        }

        // Encodes as UTF-8, the same charset readString decodes with.
        writeByteArray(value.getBytes("UTF-8"));
    }

    /**
     * Writes 1 integer into 4 consecutive bytes in the temporary stream.
     * @param value Integer to write.
     * @throws IOException
     */
    private void writeLittleEndian32NoTag(int value)
        throws IOException
    {
        // writes the 4 bytes
        mOutput.write(value & 0xFF);
        mOutput.write((value >> 8) & 0xFF);
        mOutput.write((value >> 16) & 0xFF);
        // Low byte first, so 513 is written as 0x01 0x02 0x00 0x00.
        mOutput.write((value >> 24) & 0xFF);
    }

    /**
     * Writes 1 long into 8 consecutive bytes in the temporary stream.
     * @param value Long to write.
     * @throws IOException
     */
    private void writeLittleEndian64NoTag(long value)
        throws IOException
    {
        // writes the 8 bytes
        mOutput.write((int) value & 0xFF);
        mOutput.write((int) (value >> 8) & 0xFF);
        mOutput.write((int) (value >> 16) & 0xFF);
        mOutput.write((int) (value >> 24) & 0xFF);
        mOutput.write((int) (value >> 32) & 0xFF);
        mOutput.write((int) (value >> 40) & 0xFF);
        mOutput.write((int) (value >> 48) & 0xFF);
        mOutput.write((int) (value >> 56) & 0xFF);
    }

    /**
     * Writes 1 integer into maximum 5 consecutive bytes in the temporary stream (using a VARINT).
     * @param value Integer to write.
     * @throws IOException
     */
    private void writeVarInt32NoTag(int value)
        throws IOException
    {
        // writes bytes until the value fits into the currently written bytes
        while ((value & ~0x7F) != 0)
        {
            // Each byte holds seven data bits, and the high bit marks that more bytes follow. The
            // unsigned shift ends the loop for negative values too, so at most 5 bytes are
            // written.
            mOutput.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        mOutput.write(value);
    }

    /**
     * Writes 1 long into maximum 10 consecutive bytes in the temporary stream (using a VARINT).
     * @param value Long to write.
     * @throws IOException
     */
    private void writeVarInt64NoTag(long value)
        throws IOException
    {
        // writes bytes until the value fits into the currently written bytes
        while ((value & ~0x7FL) != 0)
        {
            mOutput.write((((int) value) & 0x7F) | 0x80);
            value >>>= 7;
        }
        mOutput.write((int) value);
    }

    /**
     * Writes the type of the field in the stream, so it can be properly read by a
     * <code>SerializableInputStream</code> right after.
     * @param fieldNumber Index of the field to write.
     * @param wiretype Type of the field to write.
     * @throws IOException If some error occur when writing to the stream.
     */
    private void writeTag(int fieldNumber, int wiretype)
        throws IOException
    {
        int tag = fieldNumber << 3;
        // The low 3 bits carry the wire type. Field 2 as LENGTH_DELIMITED gives (2 << 3) | 2 =
        // 0x12.
        tag |= wiretype & ((1 << 3) - 1);
        if (tag < 0x80)
        {
            mOutput.write(tag);
        }
        else if (tag < 0x4000)
        {
            // Two-byte varint for tags 0x80 to 0x3FFF; write(int) keeps only the low 8 bits. Field
            // 16 as VARINT gives tag 128, written as 0x80 0x01.
            mOutput.write(tag | 0x80);
            mOutput.write(tag >> 7);
        }
        else
        {
            writeVarInt32NoTag(tag);
        }
    }

    // ZigZag encoding
    private static int zigZagEncode32(int n)
    {
        // Note:  the right-shift must be arithmetic
        return (n << 1) ^ (n >> 31);
    }
    private static long zigZagEncode64(long n)
    {
        // Note:  the right-shift must be arithmetic
        return (n << 1) ^ (n >> 63);
    }
}
