/*
 * Defines a CachedByteSource whose computeBytes hook returns ByteCodec.toBytes applied to a fixed
 * string literal.
 */
package com.google.android.gms.common;

final class do$1 extends CachedByteSource {

	do$1(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] computeBytes() {
		return ByteCodec.toBytes("");
	}
}
