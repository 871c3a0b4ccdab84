package com.google.android.gms.common;

/**
 * Fixed table of two entries, each built from an encoded string.
 */
final class cb {

	static final h[] a = {
		new bj(h.a("")) {
			@Override
			protected byte[] b() {
				return h.a("");
			}
		},
		new bj(h.a("")) {
			@Override
			protected byte[] b() {
				return h.a("");
			}
		}
	};
}
