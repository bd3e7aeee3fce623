package de.teldatix.android.eyeguidecf.content;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decides once, on the first write, whether the whole file is written plain or xored.
 */
public class XorOutputStream extends FileOutputStream {

	private Boolean xorEnabled = null;
	private int keyPos = 0;
	private final byte[] key;

	public XorOutputStream(@NonNull File file, String key) throws FileNotFoundException {
		super(file);
		this.key = key.getBytes();
	}

	@Override
	public void write(int oneByte) throws IOException {
		write(new byte[] { (byte) oneByte }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {

		// Looks at buffer[0] rather than buffer[byteOffset], so the first write should start at
		// offset 0.
		if (xorEnabled == null) {
			// lazy evaluation

			// Plain zip archives start with 'PK' and are written as they are,
			// anything else is xor-encrypted.
			if(buffer[0] == 0x50)
			{
				xorEnabled = false;
			}
			else
			{
				xorEnabled = true;
			}
		}

		if (xorEnabled) {

			byte[] xored = new byte[byteCount];
			for (int i = 0; i < byteCount; ++i) {
				// keyPos runs across writes, so the key stream stays aligned however data is
				// chunked; an empty key would divide by zero here.
				keyPos %= key.length;
				// Each byte is xored with the inverted key byte, e.g. key 0x41 and data 0x00 give
				// 0xBE.
				xored[i] = (byte) ((key[keyPos] ^ 0xff ^ buffer[byteOffset + i]) & 0xff);
				++keyPos;
			}
			buffer = xored;
			// the xored copy starts at index 0
			byteOffset = 0;
		}

		super.write(buffer, byteOffset, byteCount);
	}
}
