package com.zentatec.ngx.map;

// Stand-in for the map SDK: named by SKMapSurfaceListener only.
public class SKCoordinateRegion {
}
