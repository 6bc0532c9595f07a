package com.dortatra.wcl.sdk.utils.serialize;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Similar to the DataInputStream, it allows reading from a byte array (instead of a stream).
 * The serialization implementation is similar to ProtoBuf's.
 */
public class SerializableInputStream extends SerializableBase
{
    /**
     * Counts fields at this nesting level. Each read first increments it and requires that number
     * in the tag, so values must be read in the order and with the methods they were written. The
     * first field is 1.
     */
    private int mFieldNumber;
    private ByteBuffer mInput;

    /**
     * Creates an input for a given byte array.
     * @param data Byte array from source (file, stream, etc...).
     */
    public SerializableInputStream(byte[] data)
    {
        // Read-only view over the caller's array. Reading past the end throws the unchecked
        // BufferUnderflowException, not IOException.
        mInput = ByteBuffer.wrap(data).asReadOnlyBuffer();
    }

    /**
     * Internal constructor used by nested objects.
     * @param input Buffer shared with the parent stream.
     */
    private SerializableInputStream(ByteBuffer input)
    {
        // Shares the parent's buffer, so the child's reads advance the parent's position. The
        // child's field counter starts again at zero.
        mInput = input;
    }

    /**
     * Reads a boolean from the input (in 2 bytes).
     * @return The next boolean represented on the input.
     * @throws IOException If the next boolean cannot be read.
     */
    public boolean readBoolean()
        throws IOException
    {
        int booleanValue = readInt();
        // Only 0 and 1 are accepted. Any other value means the reads and the written data are out
        // of step.
        if (booleanValue != 0 && booleanValue != 1) throw new IOException();
        return booleanValue == 1;
    }

    /**
     * Reads a byte array from the input (in VARINT length and n bytes).
     * @return The next byte array represented on the input.
     * @throws IOException If the next byte array cannot be read.
     */
    public byte[] readByteArray()
        throws IOException
    {
        if (!verifyTag(++mFieldNumber, WIRETYPE_LENGTH_DELIMITED)) throw new IOException();
        int length = readVarInt32NoTag();
        // A length above Integer.MAX_VALUE decodes as negative.
        if (length < 0) throw new IOException();
        byte[] data = new byte[length];
        // If fewer than length bytes remain, this throws BufferUnderflowException and leaves the
        // position unchanged.
        mInput.get(data);
        return data;
    }

    /**
     * Reads a double from the stream (in 8 bytes).
     * @return The next double represented on the input.
     * @throws IOException If the next double cannot be read.
     */
    public double readDouble()
        throws IOException
    {
        if (!verifyTag(++mFieldNumber, WIRETYPE_FIXED64)) throw new IOException();
        return Double.longBitsToDouble(readLittleEndian64NoTag());
    }

    /**
     * Reads a float from the stream (in 4 bytes).
     * @return The next float represented on the input.
     * @throws IOException If the next float cannot be read.
     */
    public float readFloat()
        throws IOException
    {
        if (!verifyTag(++mFieldNumber, WIRETYPE_FIXED32)) throw new IOException();
        return Float.intBitsToFloat(readLittleEndian32NoTag());
    }

    /**
     * Reads an int from the stream (in VARINT: 1 to 5 bytes).
     * @return The next int represented on the input.
     * @throws IOException If the next int cannot be read.
     */
    public int readInt()
        throws IOException
    {
        if (!verifyTag(++mFieldNumber, WIRETYPE_VARINT)) throw new IOException();
        return zigZagDecode32(readVarInt32NoTag());
    }

    /**
     * Reads a fixed int from the stream (in 4 bytes).
     * @return The next int represented on the input.
     * @throws IOException If the next int cannot be read.
     */
    public int readIntFixed()
        throws IOException
    {
        if (!verifyTag(++mFieldNumber, WIRETYPE_FIXED32)) throw new IOException();
        return readLittleEndian32NoTag();
    }

    /**
     * Reads a long from the stream (in VARINT: 1 to 10 bytes).
     * @return The next long represented on the input.
     * @throws IOException If the next long cannot be read.
     */
    public long readLong()
        throws IOException
    {
        if (!verifyTag(++mFieldNumber, WIRETYPE_VARINT)) throw new IOException();
        return zigZagDecode64(readVarInt64NoTag());
    }

    /**
     * Reads a fixed long from the stream (in 8 bytes).
     * @return The next long represented on the input.
     * @throws IOException If the next long cannot be read.
     */
    public long readLongFixed()
        throws IOException
    {
        if (verifyTag(++mFieldNumber, WIRETYPE_FIXED64)) return readLittleEndian64NoTag();
        throw new IOException();
    }

    /**
     * Reads an object from the stream.
     * @param classType Class of the object to instantiate and read.
     * @param <T> Type of the object to instantiate and read.
     * @return The next object represented on the input.
     * @throws IOException If the next object cannot be read.
     */
    public <T extends ISerializable> T readSerializable(Class<T> classType)
        throws IOException
    {
        // instantiate a new object
        T serializable = null;
        try
        {
            // Needs an accessible nullary constructor, as ISerializable requires. Any failure to
            // create the object becomes an IOException.
            serializable = classType.newInstance();
        }
        catch (Exception e)
        {
            // any exception that occurs during instantiation is interpreted as an IOException
            throw new IOException(e);
        }

        // read the object
        SerializableInputStream in = new SerializableInputStream(mInput);
        // A nested object has no tag or length of its own. Its fields follow directly with their
        // own numbering, and this stream's counter does not advance. This mirrors
        // writeSerializable.
        serializable.readFrom(in);

        // return the new object
        return serializable;
    }

    /**
     * Reads a string from the stream (with a VARINT length before the data).
     * @return The next string represented on the input.
     * @throws IOException If the next string cannot be read.
     */
    public String readString()
        throws IOException
    {
        // Decodes as UTF-8, the same charset writeString encodes with. A null string that was
        // written reads back as empty.
        return new String(readByteArray(), "UTF-8");
    }

    /**
     * Reads 4 consecutive bytes from the stream to represent 1 integer.
     * @return The next integer represented in the stream in 4 consecutive bytes.
     * @throws IOException If some error occur when reading the input.
     */
    private int readLittleEndian32NoTag()
        throws IOException
    {
        // get the 4 bytes and converts them to an integer
        byte b1 = mInput.get();
        byte b2 = mInput.get();
        byte b3 = mInput.get();
        byte b4 = mInput.get();
        // Masking with 0xFF stops sign extension. Bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513.
        return ((b1 & 0xFF)
            | ((b2 & 0xFF) << 8)
            | ((b3 & 0xFF) << 16)
            | ((b4 & 0xFF) << 24));
    }

    /**
     * Reads 8 consecutive bytes from the stream to represent 1 long.
     * @return The next long represented in the steam in 8 consecutive bytes.
     * @throws IOException If some error occur when reading the input.
     */
    private long readLittleEndian64NoTag()
        throws IOException
    {
        // get the 8 bytes and converts them to a long
        byte b1 = mInput.get();
        byte b2 = mInput.get();
        byte b3 = mInput.get();
        byte b4 = mInput.get();
        byte b5 = mInput.get();
        byte b6 = mInput.get();
        byte b7 = mInput.get();
        byte b8 = mInput.get();
        return ((b1 & 0xFF)
            | ((b2 & 0xFFL) << 8)
            | ((b3 & 0xFFL) << 16)
            | ((b4 & 0xFFL) << 24)
            | ((b5 & 0xFFL) << 32)
            | ((b6 & 0xFFL) << 40)
            | ((b7 & 0xFFL) << 48)
            | ((b8 & 0xFFL) << 56));
    }

    /**
     * Reads variable amount of bytes from the stream to represent 1 integer (a VARINT).
     * The result can be represented by 1 to 5 bytes, depending on the integer's value.
     * @return The next integer represented in the stream (through a VARINT).
     * @throws IOException If some error occur when reading the input.
     */
    private int readVarInt32NoTag()
        throws IOException
    {
        // read the first byte
        byte b = mInput.get();
        // A non-negative byte has the continuation bit clear, so it is the last byte. For example,
        // 300 arrives as 0xAC 0x02, and 0x2C | (0x02 << 7) = 300.
        if (b >= 0)
        {
            // if the value is positive, then only 1 byte is necessary, so just return it
            return b;
        }

        // discard the most significant bit that indicates if more bytes should be read
        int result = b & 0x7F;

        // read a second byte since the flag indicated that more bytes are needed
        b = mInput.get();
        if (b >= 0)
        {
            return result | (b << 7);
        }
        result |= (b & 0x7F) << 7;

        // read a third byte if the flag indicated that more bytes are needed
        b = mInput.get();
        if (b >= 0)
        {
            return result | (b << 14);
        }
        result |= (b & 0x7F) << 14;

        // read a fourth byte if the flag indicated that more bytes are needed
        b = mInput.get();
        if (b >= 0)
        {
            return result | (b << 21);
        }
        result |= (b & 0x7F) << 21;

        // read a fifth byte if the flag indicated that more bytes are needed
        b = mInput.get();
        // Only the low 4 bits of the fifth byte fit into an int; the shift drops the rest.
        result |= (b << 28);

        if (b < 0)
        {
            // 5 bytes are enough for 32 bits integer, discard the remaining bytes if more were written
            for (int i = 0; i < 5; ++i)
            {
                if (mInput.get() >= 0)
                {
                    return result;
                }
            }

            // throw an exception if too many bytes were used, the integer was probably not written with this stream
            throw new IOException();
        }

        // return the integer
        return result;
    }

    /**
     * Reads variable amount of bytes from the stream to represent 1 long (a VARINT).
     * The result can be represented by 1 to 10 bytes, depending on the long's value.
     * @return The next long represented in the stream (through a VARINT).
     * @throws IOException If some error occur when reading the input.
     */
    private long readVarInt64NoTag()
        throws IOException
    {
        long result = 0;
        // At most ten bytes: shifts 0, 7, ..., 63 cover all 64 bits.
        for (int shift = 0; shift < 64; shift += 7)
        {
            // get and store the next byte
            byte b = mInput.get();
            result |= (long) (b & 0x7F) << shift;

            // check if it was the last byte
            if ((b & 0x80) == 0)
            {
                // stop here
                return result;
            }
        }

        // throw an exception if more than 10 bytes were used for the long, the long was not written using this stream
        throw new IOException();
    }

    /**
     * Consumes the next tag and checks that it equals (fieldNumber << 3) | wiretype. For example,
     * field 1 as VARINT is the single byte 0x08.
     */
    private boolean verifyTag(int fieldNumber, int wiretype)
        throws IOException
    {
        // read the next tag in the input (single byte tags have the most significant bit cleared)
        int tag;
        // The absolute get only peeks at the byte and does not move the position.
        if ((mInput.get(mInput.position()) & 0xFF) < 0x80)
        {
            tag = mInput.get();
        }
        else
        {
            tag = readVarInt32NoTag();
        }

        // return the result of the comparison between the tags
        return wiretype == (tag & ((1 << 3) - 1))
            && fieldNumber == (tag >> 3);
    }

    // ZigZag decoding
    private static int zigZagDecode32(int n)
    {
        // ZigZag decoding maps 0 to 0, 1 to -1, 2 to 1 and 3 to -2.
        return (n >>> 1) ^ -(n & 1);
    }
    private static long zigZagDecode64(long n)
    {
        return (n >>> 1) ^ -(n & 1);
    }
}
