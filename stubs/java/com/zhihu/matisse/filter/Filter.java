// Stand-in for Matisse (com.zhihu.matisse): base of the picker's item filters; not the real library.
package com.zhihu.matisse.filter;

/**
 * Base of the filters given to addFilter. The system picker that stands in for Matisse's grid
 * offers no place to reject items, so a filter only states its limits; K is one kibi (bytes).
 */
public abstract class Filter {
    public static final int K = 1024;
}
