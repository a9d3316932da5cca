/*
 * Stand-in for libmepc.so, the native PC runtime that PcGameActivity looks for in
 * nativeLibraryDir and hands to nativeStart. The real library runs the game with DXVK on
 * Vulkan; this one only marks the place, which the libmepcjni stand-in checks exists.
 */
const char mepc_stand_in[] = "libmepc.so stand-in: the native PC runtime is not part of this build";
