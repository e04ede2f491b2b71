/*
 * Stand-in for libstlport_shared.so, the C++ runtime of the old Android NDK that OpenH264Encoder
 * loads after app264 and openh264. The app's JNI library (src/main/jni) is plain C and needs no C++
 * runtime, so this library only has to exist and load. The build makes it next to libapp264.so.
 */
