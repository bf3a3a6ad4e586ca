package com.callalin.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the values the storage keeps as blobs.
 */
public class IOUtils {

    /**
     * Serializes any serializable value, null included, to bytes.
     */
    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream output = new ObjectOutputStream(bytes);
        output.writeObject(object);
        // close() flushes the stream's block-data buffer into the byte array; calling toByteArray
        // before it can return the data cut short.
        output.close();
        return bytes.toByteArray();
    }

    /**
     * The inverse of serialize.
     */
    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        // The constructor already reads the stream header, so an empty or header-less array fails
        // here, before readObject.
        ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return input.readObject();
        } finally {
            input.close();
        }
    }
}
