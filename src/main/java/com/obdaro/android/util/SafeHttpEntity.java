package com.obdaro.android.util;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;

import java.io.IOException;

/**
 * A response entity read whole into memory when built, so the connection goes back to its manager
 * at once and the content can still be read, more than once, afterwards.
 */
public class SafeHttpEntity extends BufferedHttpEntity {

	public SafeHttpEntity(HttpEntity entity) throws IOException {
		super(entity);
	}
}
