package com.baidu.mapapi.map;

/** Stand-in for the map SDK's marker icon; the renderer that draws it is not here. */
public class BitmapDescriptor {
}
