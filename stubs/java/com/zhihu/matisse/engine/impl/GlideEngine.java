// Stand-in for Matisse (com.zhihu.matisse): the image engine choice; the system picker loads its own thumbnails; not the real library.
package com.zhihu.matisse.engine.impl;

/**
 * Empty here; Matisse's GlideEngine loads images through Glide.
 */
public class GlideEngine {
}
