package com.baidu.mapapi.map;

/** Stand-in for the map SDK's marker; the renderer that draws it is not here. */
public class Marker {
}
