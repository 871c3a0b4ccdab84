package com.google.android.gms.common;

final class do$2 extends bj {

	do$2(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] b() {
		return h.a("");
	}
}
