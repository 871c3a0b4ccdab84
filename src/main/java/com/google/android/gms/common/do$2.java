/*
 * Defines a CachedByteSource subclass that supplies its bytes through computeBytes, using
 * ByteCodec.toBytes on a constant string.
 */
package com.google.android.gms.common;

final class do$2 extends CachedByteSource {

	do$2(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] computeBytes() {
		return ByteCodec.toBytes("");
	}
}
