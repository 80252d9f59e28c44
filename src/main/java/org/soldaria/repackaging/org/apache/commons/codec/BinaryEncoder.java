package org.soldaria.repackaging.org.apache.commons.codec;

import org.apache.commons.codec.EncoderException;

/**
 * Defines common encoding methods for byte array encoders.
 * 
 * 
 */
public interface BinaryEncoder extends Encoder {

    /**
     * Encodes a byte array and return the encoded data as a byte array.
     * 
     * @param pArray
     *            a byte array containing binary data
     * @return A byte array containing the binary data in a form suitable for some storage systems
     * @throws EncoderException
     *             An encoder exception is thrown if the encoder experiences a failure condition during the encoding
     *             process.
     */
    byte[] encode(byte[] pArray) throws EncoderException;

}
