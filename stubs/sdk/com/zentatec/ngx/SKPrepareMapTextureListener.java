package com.zentatec.ngx;

// Stand-in for the map SDK.
public interface SKPrepareMapTextureListener {
	void onMapTexturesPrepared(boolean prepared);
}
