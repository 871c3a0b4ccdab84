package com.google.android.gms.common;

final class do_ {

	static final h[] a = {
		new do$1(h.a("")),
		new do$2(h.a("")),
	};
}
