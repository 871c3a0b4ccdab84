/*
 * Holds a static array of two ByteCodec entries, a do$1 and a do$2, each constructed from
 * ByteCodec.toBytes output.
 */
package com.google.android.gms.common;

final class do_ {

	static final ByteCodec[] a = {
		new do$1(ByteCodec.toBytes("")),
		new do$2(ByteCodec.toBytes("")),
	};
}
