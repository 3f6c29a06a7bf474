// Stand-in for Slidr's SlidrInterface: the handle of an attached swipe, which can be locked.
package com.r0adkll.slidr.model;

public interface SlidrInterface {
    void lock();

    void unlock();
}
