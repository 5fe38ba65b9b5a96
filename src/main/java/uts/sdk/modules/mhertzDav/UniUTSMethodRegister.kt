/*
 * Registers one dispatcher for the module "mhertz-dav" with UTSBridge, which calls it with a
 * numeric methodId and an argument array. Ids 0 to 10 each map to one module function, named in
 * that branch's error message. Every branch first checks the argument count, then casts the
 * arguments and calls the function. Synchronous calls hand back the function's return value.
 * Callback-taking calls return Unit and pass a wrapper that forwards each result to the caller's
 * UTSCallback. Any other id throws UTSError.
 */
package uts.sdk.modules.mhertzDav

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

public open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            // The lambda's return value is what the bridge gets back, so every branch ends in
            // either a result or Unit through return@registerUTSMethod.
            UTSBridge.registerUTSMethod("mhertz-dav", { methodId: Number, args: Array<Any?> ->
                when {
                    numberEquals(methodId, 0) -> {
                        // Counts are checked before any cast, so a wrong count fails with a
                        // UTSError naming the method rather than an index error; for example, one
                        // argument for id 0 gives "got 1 parameters".
                        if (args.size  != 0) {
                            throw UTSError("davDownloadStatus parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod davDownloadStatus()
                    }
                    numberEquals(methodId, 1) -> {
                        if (args.size  != 3) {
                            throw UTSError("davListAsync parameters length error, got " + args.size + " parameters")
                        }
                        // 复用回调上缓存的包装函数，没有时创建并缓存
                        var fnJS = (args[2] as UTSCallback).fnJS
                        if (fnJS == null) {
                            // The wrapper closes over args[2] and calls invoke on it with each
                            // DavListResult; once stored in fnJS, it is reused when the same
                            // callback object is passed again.
                            fnJS = fun (result: DavListResult) {
                                (args[2] as UTSCallback).invoke(result)
                            }
                            (args[2] as UTSCallback).fnJS = fnJS
                        }
                        // The as casts throw ClassCastException rather than UTSError when an
                        // argument has the wrong type.
                        davListAsync(args[0] as String, args[1] as String, fnJS as (DavListResult) -> Unit)
                        return@registerUTSMethod Unit
                    }
                    numberEquals(methodId, 2) -> {
                        if (args.size  != 4) {
                            throw UTSError("davDownloadAsync parameters length error, got " + args.size + " parameters")
                        }
                        // Ids 2 and 4 take three strings and read the callback from index 3,
                        // wrapping it for DavGetResult in the same cached way.
                        var fnJS = (args[3] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun (result: DavGetResult) {
                                (args[3] as UTSCallback).invoke(result)
                            }
                            (args[3] as UTSCallback).fnJS = fnJS
                        }
                        davDownloadAsync(args[0] as String, args[1] as String, args[2] as String, fnJS as (DavGetResult) -> Unit)
                        return@registerUTSMethod Unit
                    }
                    numberEquals(methodId, 3) -> {
                        if (args.size  != 0) {
                            throw UTSError("davCancelDownload parameters length error, got " + args.size + " parameters")
                        }
                        // Any value davCancelDownload returns is dropped; the bridge gets Unit for
                        // this id.
                        davCancelDownload()
                        return@registerUTSMethod Unit
                    }
                    numberEquals(methodId, 4) -> {
                        if (args.size  != 4) {
                            throw UTSError("davPeekAsync parameters length error, got " + args.size + " parameters")
                        }
                        var fnJS = (args[3] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun (result: DavGetResult) {
                                (args[3] as UTSCallback).invoke(result)
                            }
                            (args[3] as UTSCallback).fnJS = fnJS
                        }
                        davPeekAsync(args[0] as String, args[1] as String, args[2] as String, fnJS as (DavGetResult) -> Unit)
                        return@registerUTSMethod Unit
                    }
                    numberEquals(methodId, 5) -> {
                        if (args.size  != 2) {
                            throw UTSError("davMetaAsync parameters length error, got " + args.size + " parameters")
                        }
                        // Id 5 takes one string and its callback at index 1, wrapped for DavMeta.
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = fun (result: DavMeta) {
                                (args[1] as UTSCallback).invoke(result)
                            }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        davMetaAsync(args[0] as String, fnJS as (DavMeta) -> Unit)
                        return@registerUTSMethod Unit
                    }
                    numberEquals(methodId, 6) -> {
                        if (args.size  != 0) {
                            throw UTSError("davCacheDir parameters length error, got " + args.size + " parameters")
                        }
                        // Ids 6 to 10 take no callback: the function's own return value goes
                        // straight back through the bridge.
                        return@registerUTSMethod davCacheDir()
                    }
                    numberEquals(methodId, 7) -> {
                        if (args.size  != 1) {
                            throw UTSError("davFileSize parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod davFileSize(args[0] as String)
                    }
                    numberEquals(methodId, 8) -> {
                        if (args.size  != 1) {
                            throw UTSError("davDeleteFile parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod davDeleteFile(args[0] as String)
                    }
                    numberEquals(methodId, 9) -> {
                        if (args.size  != 0) {
                            throw UTSError("davCacheBytes parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod davCacheBytes()
                    }
                    numberEquals(methodId, 10) -> {
                        if (args.size  != 0) {
                            throw UTSError("davClearCache parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod davClearCache()
                    }
                    else -> {
                        // toString(10) prints the id in decimal, so id 11 gives "methodId 11 not
                        // found in module mhertz-dav".
                        throw UTSError("methodId " + methodId.toString(10) + " not found in module mhertz-dav")
                    }
                }
            })
        }
    }
}
