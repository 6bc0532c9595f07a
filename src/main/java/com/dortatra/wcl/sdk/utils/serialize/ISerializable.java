package com.dortatra.wcl.sdk.utils.serialize;

import java.io.IOException;

/**
 * Interface implemented by all objects that wants to use the <code>SerializableInputStream</code> and
 * <code>SerializableOutputStream</code>.
 * An object of this type should implement a nullary constructor.
 */
public interface ISerializable
{
    /**
     * Reads this object from the given <code>SerializableInputStream</code>.
     * @param in The stream used to read this object.
     * @throws IOException If some error occur during the operation.
     */
    public void readFrom(SerializableInputStream in) throws IOException;
    /**
     * Writes this object in the given <code>SerializableOutputStream</code>.
     * @param out The stream used to write this object.
     * @throws IOException If some error occur during the operation.
     */
    public void writeTo(SerializableOutputStream out) throws IOException;
}
