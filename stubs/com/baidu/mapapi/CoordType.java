// Stand-in for the Baidu Map SDK's com.baidu.mapapi.CoordType (no registry serves that SDK): the coordinate systems.
package com.baidu.mapapi;

public enum CoordType {
    GCJ02
}
