package com.zentatec.ngx.util;

import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SKFileUtils {

	/**
	 * private constructor to assure that this class cannot be instantiated
	 */
	private SKFileUtils() {
	}

	public static void copyAsset(AssetManager assetManager, String fileName, String destinationPath) throws IOException {
		SKLogging.writeLog("SKFileUtils", "Copy Asset " + fileName, 0);
		InputStream in = assetManager.open(fileName);
		// The target is destinationPath plus "/" plus fileName, so an asset inside a subfolder
		// needs that folder to exist on disk already.
		OutputStream out = new FileOutputStream(new File(destinationPath + "/" + fileName));

		// The finally block closes both streams whether or not the copy throws.
		try {
			ByteStreams.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

}
