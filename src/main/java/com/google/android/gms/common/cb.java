package com.google.android.gms.common;

/**
 * Fixed table of two entries, each built from an encoded string.
 */
final class cb {

	static final ByteCodec[] a = {
		new CachedByteSource(ByteCodec.toBytes("")) {
			@Override
			protected byte[] computeBytes() {
				return ByteCodec.toBytes("");
			}
		},
		new CachedByteSource(ByteCodec.toBytes("")) {
			@Override
			protected byte[] computeBytes() {
				return ByteCodec.toBytes("");
			}
		}
	};
}
