/*
 * Writes a byte array as a JSON array of unsigned numbers so the native side receives integers and
 * not a base64 string; the superclass constructor binds the serializer to byte[].
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a byte array as a JSON array of numbers 0..255, the form the native side reads, instead of
 * Jackson's base64 string.
 */
final class ByteArraySerializer extends StdSerializer<byte[]> {
	private static final long serialVersionUID = 1L;

	ByteArraySerializer() {
		super(byte[].class);
	}

	@Override
	public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartArray(value, value.length);
		for (byte b : value) {
			// Masking with 0xFF maps a signed byte into 0..255, so (byte) -1 is written as 255,
			// not -1.
			gen.writeNumber(b & 0xFF);
		}
		gen.writeEndArray();
	}
}
