package uts.sdk.modules.mhertzDav

private const val CONNECT_MS = 15000
private const val SOCKET_MS = 40000
private const val CHUNK = 65536
/**
 * 4 * 1024 * 1024 = 4194304 bytes; PROBE_BYTES below is 1048576 bytes as a Long.
 */
private const val MAX_BODY = 4 * 1024 * 1024
private const val PROBE_BYTES = 1024L * 1024
