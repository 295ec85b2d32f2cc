package com.welnotix.jsmartcardexplorer;

import java.io.ByteArrayOutputStream;

/**
 * A short-form ISO 7816-4 command APDU: header, then Lc and the data when the length is above 0,
 * then one Le byte when Le is given (0 stands for 256).
 */
public class TWCACommandAPDU {

	private ByteArrayOutputStream apdu = new ByteArrayOutputStream();

	public TWCACommandAPDU(int cla, int ins, int p1, int p2) {
		this(cla, ins, p1, p2, new byte[0]);
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
		this(cla, ins, p1, p2, data, 0, data.length);
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data,
			int offset, int length) {
		apdu.write(cla);
		apdu.write(ins);
		apdu.write(p1);
		apdu.write(p2);
		if (length > 0) {
			apdu.write(length);
			apdu.write(data, offset, length);
		}
	}

	public TWCACommandAPDU(int cla, int ins, int p1, int p2, byte[] data,
			int offset, int length, int le) {
		this(cla, ins, p1, p2, data, offset, length);
		apdu.write(le);
	}

	public byte[] getBytes() {
		return apdu.toByteArray();
	}
}
