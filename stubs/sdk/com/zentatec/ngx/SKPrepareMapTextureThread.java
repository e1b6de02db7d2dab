/*
 * On its own thread, unpacks the zip entry by entry under the path, deletes it, then reports on
 * the main looper whether this finished without an IOException.
 */
package com.zentatec.ngx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.io.ByteStreams;
import com.zentatec.ngx.util.SKFileUtils;
import com.zentatec.ngx.util.SKLogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Stand-in for the map SDK: copies the resources zip from the assets into path and unpacks it there.
public class SKPrepareMapTextureThread extends Thread {
	private final Context _context;
	private final String _path, _zipName;
	private final SKPrepareMapTextureListener _listener;

	public SKPrepareMapTextureThread(Context context, String path, String zipName, SKPrepareMapTextureListener listener) {
		_context = context;
		_path = path;
		_zipName = zipName;
		_listener = listener;
	}

	@Override
	public void run() {
		boolean ok = false;
		try {
			new File(_path).mkdirs();
			SKFileUtils.copyAsset(_context.getAssets(), _zipName, _path);
			File zip = new File(_path, _zipName);
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
					File f = new File(_path, e.getName());
					if (e.isDirectory()) {
						f.mkdirs();
					} else {
						f.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(f);
						try {
							ByteStreams.copy(in, out);
						} finally {
							out.close();
						}
					}
				}
			} finally {
				in.close();
			}
			zip.delete();
			ok = true;
		} catch (IOException e) {
			SKLogging.writeLog("SKPrepareMapTextureThread", e.toString(), 0);
		}
		final boolean prepared = ok;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				_listener.onMapTexturesPrepared(prepared);
			}
		});
	}
}
