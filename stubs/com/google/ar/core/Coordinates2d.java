// Stand-in for ARCore's Coordinates2d (com.google.ar.core, not served by any registry): the two
// coordinate systems the backend transforms between.
package com.google.ar.core;

public enum Coordinates2d {
    OPENGL_NORMALIZED_DEVICE_COORDINATES,
    TEXTURE_NORMALIZED
}
