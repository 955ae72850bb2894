/*
 * Converts a Serializable object to a string and back. serialize writes the object into an
 * in-memory byte stream and encodes the bytes as one line, and deserialize reverses both steps.
 */
package com.obdaro.android.util.thirdparty;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into a String (Java serialization, Base64) that fits in preferences, and
 * back. null stays null both ways.
 */
public class ObjectSerializer {

	private ObjectSerializer() {
	}

	public static String serialize(Serializable object) throws IOException {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the object stream's buffered block data into the byte array; reading the
		// array before this could lose the tail.
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String serialized) throws IOException, ClassNotFoundException {
		if (serialized == null) {
			return null;
		}
		// The NO_WRAP flag must match the one used in serialize so the same string decodes back to
		// the same bytes.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
