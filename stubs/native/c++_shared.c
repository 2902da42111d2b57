/* Stand-in for the Android NDK C++ runtime libc++_shared.so, which CallWraperBase loads first; the host stand-in xnrtc_so needs nothing from it. */
