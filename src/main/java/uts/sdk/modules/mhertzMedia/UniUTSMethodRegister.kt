/*
 * Exposes native functions to the script side by registering a single dispatcher under the module
 * name "mhertz-media" with UTSBridge. Each call arrives as a numeric method id plus an argument
 * array. The dispatcher tests ids 0 through 36 in order and rejects a wrong argument count with a
 * UTSError naming the method. It then casts each argument to its expected type and forwards to the
 * matching top-level function. Callback arguments arrive as UTSCallback objects and are adapted
 * into typed Kotlin lambdas, cached on fnJS. Synchronous methods return the callee's result,
 * callback-driven ones return Unit, and an unmatched id ends in a UTSError.
 */
package uts.sdk.modules.mhertzMedia

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Has no instance state; registration lives in the companion, so it is called on the class without
 * creating an instance.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Each call passes UTSBridge a fresh anonymous function for the same module name. The
         * function closes over nothing but its own parameters, so every branch depends only on
         * methodId and args.
         */
        fun registerUTSMethod() {
            // Every branch either returns or throws, so at most one branch runs per call, and the
            // order of the checks only matters for speed, not for the result.
            UTSBridge.registerUTSMethod("mhertz-media", fun (methodId: Number, args: Array<Any?>): Any? {
                // Ids are tested with numberEquals instead of ==, because methodId is typed
                // Number. A boxed Double 0.0 would not equal the Int 0 under Kotlin's equals.
                if (numberEquals(methodId, 0)) {
                    // The argument count must match exactly. For example, one argument sent to
                    // this id throws "hasAudioPermission parameters length error, got 1
                    // parameters" before anything is called.
                    if (args.size != 0) {
                        throw UTSError("hasAudioPermission parameters length error, got " + args.size + " parameters");
                    }
                    return hasAudioPermission();
                }
                // Same zero-argument pattern as id 0: check the count, then return whatever the
                // callee returns.
                if (numberEquals(methodId, 1)) {
                    if (args.size != 0) {
                        throw UTSError("hasNotifyPermission parameters length error, got " + args.size + " parameters");
                    }
                    return hasNotifyPermission();
                }
                // Id 2 is the first callback-driven method: its single argument must be a
                // UTSCallback, and nothing is returned through the bridge.
                if (numberEquals(methodId, 2)) {
                    if (args.size != 1) {
                        throw UTSError("requestAudioPermission parameters length error, got " + args.size + " parameters");
                    }
                    // The adapter turns a Kotlin call with two Booleans into an invoke on the
                    // script callback. It re-reads args[0] each time it runs, so it always targets
                    // the UTSCallback captured by this dispatch.
                    var callback = fun (arg0: Boolean, arg1: Boolean) {
                        (args[0] as UTSCallback).invoke(arg0, arg1);
                    };
                    // Reuse the callback already bound to the JS function, otherwise bind a new one
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        // This branch only runs when an earlier dispatch already stored a lambda
                        // on the same UTSCallback. The callee then receives that first lambda
                        // object again rather than the one just built, so repeated requests with
                        // one script function hand over an identical Kotlin function.
                        callback = (args[0] as UTSCallback).fnJS as (Boolean, Boolean) -> Unit;
                    }
                    // The callback is handed over only after fnJS has been settled, so the callee
                    // sees the cached lambda whenever one exists.
                    requestAudioPermission(callback);
                    // Results reach the script through the callback, so the bridge call itself
                    // yields Unit.
                    return Unit;
                }
                if (numberEquals(methodId, 3)) {
                    if (args.size != 1) {
                        throw UTSError("requestNotifyPermission parameters length error, got " + args.size + " parameters");
                    }
                    var callback = fun (arg0: Boolean, arg1: Boolean) {
                        (args[0] as UTSCallback).invoke(arg0, arg1);
                    };
                    // Same caching logic as id 2, keyed on the UTSCallback in args[0] and typed
                    // (Boolean, Boolean) -> Unit.
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        callback = (args[0] as UTSCallback).fnJS as (Boolean, Boolean) -> Unit;
                    }
                    requestNotifyPermission(callback);
                    return Unit;
                }
                // Ids 4 to 6 take no arguments and pass the callee's return value straight back.
                if (numberEquals(methodId, 4)) {
                    if (args.size != 0) {
                        throw UTSError("hasAllFilesAccess parameters length error, got " + args.size + " parameters");
                    }
                    return hasAllFilesAccess();
                }
                if (numberEquals(methodId, 5)) {
                    if (args.size != 0) {
                        throw UTSError("openAppPermissionSetting parameters length error, got " + args.size + " parameters");
                    }
                    return openAppPermissionSetting();
                }
                if (numberEquals(methodId, 6)) {
                    if (args.size != 0) {
                        throw UTSError("openAllFilesAccessSetting parameters length error, got " + args.size + " parameters");
                    }
                    return openAllFilesAccessSetting();
                }
                if (numberEquals(methodId, 7)) {
                    if (args.size != 1) {
                        throw UTSError("openExternal parameters length error, got " + args.size + " parameters");
                    }
                    // An argument that is not a String fails this cast with a ClassCastException,
                    // not with a UTSError like the count check.
                    val urlString = args[0] as String;
                    return openExternal(urlString);
                }
                if (numberEquals(methodId, 8)) {
                    if (args.size != 1) {
                        throw UTSError("pickFolderAsync parameters length error, got " + args.size + " parameters");
                    }
                    // The adapter forwards three Strings, in the same order, to the script
                    // callback.
                    var callback = fun (arg0: (String), arg1: (String), arg2: String) {
                        (args[0] as UTSCallback).invoke(arg0, arg1, arg2);
                    };
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        // The cached value is cast to the three-String signature this branch
                        // stores, so the callee always receives a (String, String, String) ->
                        // Unit.
                        callback = (args[0] as UTSCallback).fnJS as (String, String, String) -> Unit;
                    }
                    pickFolderAsync(callback);
                    return Unit;
                }
                // Takes no arguments and returns the callee's value unchanged.
                if (numberEquals(methodId, 9)) {
                    if (args.size != 0) {
                        throw UTSError("musicDir parameters length error, got " + args.size + " parameters");
                    }
                    return musicDir();
                }
                if (numberEquals(methodId, 10)) {
                    if (args.size != 1) {
                        throw UTSError("pickAudioFilesAsync parameters length error, got " + args.size + " parameters");
                    }
                    // The first two callback values are UTSArray<String> and are passed to the
                    // script callback as they are, followed by one String.
                    var callback = fun (arg0: UTSArray<String>, arg1: UTSArray<String>, arg2: String) {
                        (args[0] as UTSCallback).invoke(arg0, arg1, arg2);
                    };
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        callback = (args[0] as UTSCallback).fnJS as (UTSArray<String>, UTSArray<String>, String) -> Unit;
                    }
                    pickAudioFilesAsync(callback);
                    return Unit;
                }
                // Takes no arguments and returns the callee's result as is.
                if (numberEquals(methodId, 11)) {
                    if (args.size != 0) {
                        throw UTSError("scanAudioMedia parameters length error, got " + args.size + " parameters");
                    }
                    return scanAudioMedia();
                }
                if (numberEquals(methodId, 12)) {
                    // Two arguments in fixed order: a String path, then a Boolean flag.
                    if (args.size != 2) {
                        throw UTSError("buildWashImage parameters length error, got " + args.size + " parameters");
                    }
                    val srcPath = args[0] as String;
                    // The flag must already be a Boolean; a number or string here fails the cast.
                    val isDark = args[1] as Boolean;
                    return buildWashImage(srcPath, isDark);
                }
                if (numberEquals(methodId, 13)) {
                    if (args.size != 1) {
                        throw UTSError("indexFolderBegin parameters length error, got " + args.size + " parameters");
                    }
                    // Takes one String and returns the callee's result. Id 14 is the companion
                    // call that takes a time budget.
                    val folderPath = args[0] as String;
                    return indexFolderBegin(folderPath);
                }
                if (numberEquals(methodId, 14)) {
                    if (args.size != 1) {
                        throw UTSError("indexFolderStep parameters length error, got " + args.size + " parameters");
                    }
                    // The budget is passed on as the raw Number. Any rounding or unit handling is
                    // left to indexFolderStep.
                    val budgetMs = args[0] as Number;
                    return indexFolderStep(budgetMs);
                }
                if (numberEquals(methodId, 15)) {
                    if (args.size != 4) {
                        throw UTSError("readCover parameters length error, got " + args.size + " parameters");
                    }
                    // Four positional arguments: three Strings then a Number. For example, [uri,
                    // dirUrl, key, 300] maps uri to args[0] and 300 to maxSize.
                    val uri = args[0] as String;
                    val coverDirUrl = args[1] as String;
                    val coverKey = args[2] as String;
                    val maxSize = args[3] as Number;
                    return readCover(uri, coverDirUrl, coverKey, maxSize);
                }
                if (numberEquals(methodId, 16)) {
                    // Same four leading arguments as id 15, plus a callback in the fifth slot.
                    if (args.size != 5) {
                        throw UTSError("readCoverAsync parameters length error, got " + args.size + " parameters");
                    }
                    val uri = args[0] as String;
                    val coverDirUrl = args[1] as String;
                    val coverKey = args[2] as String;
                    val maxSize = args[3] as Number;
                    // Because four plain values come first, the callback is read from args[4]
                    // here, not args[0] as in the other async branches.
                    var callback = fun (arg0: CoverResult) {
                        (args[4] as UTSCallback).invoke(arg0);
                    };
                    if ((args[4] as UTSCallback).fnJS == null) {
                        (args[4] as UTSCallback).fnJS = callback;
                    } else {
                        // The cached lambda is cast to (CoverResult) -> Unit, matching what this
                        // branch stores on first use.
                        callback = (args[4] as UTSCallback).fnJS as (CoverResult) -> Unit;
                    }
                    readCoverAsync(uri, coverDirUrl, coverKey, maxSize, callback);
                    return Unit;
                }
                if (numberEquals(methodId, 17)) {
                    if (args.size != 1) {
                        throw UTSError("loadCoverIndexAsync parameters length error, got " + args.size + " parameters");
                    }
                    // Adapts a single String result for the script callback.
                    var callback = fun (arg0: String) {
                        (args[0] as UTSCallback).invoke(arg0);
                    };
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        callback = (args[0] as UTSCallback).fnJS as (String) -> Unit;
                    }
                    loadCoverIndexAsync(callback);
                    return Unit;
                }
                if (numberEquals(methodId, 18)) {
                    if (args.size != 1) {
                        throw UTSError("coverCacheBytesAsync parameters length error, got " + args.size + " parameters");
                    }
                    // Adapts a single Number result. The value goes to the script callback without
                    // conversion.
                    var callback = fun (arg0: Number) {
                        (args[0] as UTSCallback).invoke(arg0);
                    };
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        callback = (args[0] as UTSCallback).fnJS as (Number) -> Unit;
                    }
                    coverCacheBytesAsync(callback);
                    return Unit;
                }
                if (numberEquals(methodId, 19)) {
                    if (args.size != 1) {
                        throw UTSError("clearCoverCacheAsync parameters length error, got " + args.size + " parameters");
                    }
                    // A callback with no parameters: invoking it only signals completion to the
                    // script side.
                    var callback = fun () {
                        (args[0] as UTSCallback).invoke();
                    };
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        // As in other async branches, a lambda already on fnJS wins over the one
                        // just built.
                        callback = (args[0] as UTSCallback).fnJS as () -> Unit;
                    }
                    clearCoverCacheAsync(callback);
                    return Unit;
                }
                // Three String arguments, forwarded in the order received.
                if (numberEquals(methodId, 20)) {
                    if (args.size != 3) {
                        throw UTSError("readSidecarLyrics parameters length error, got " + args.size + " parameters");
                    }
                    val uri = args[0] as String;
                    val originalPath = args[1] as String;
                    val title = args[2] as String;
                    return readSidecarLyrics(uri, originalPath, title);
                }
                if (numberEquals(methodId, 21)) {
                    if (args.size != 3) {
                        throw UTSError("readEmbeddedLyrics parameters length error, got " + args.size + " parameters");
                    }
                    val uri = args[0] as String;
                    val originalPath = args[1] as String;
                    // Unlike id 20, the third argument is a Number, so passing a title String here
                    // fails the cast.
                    val durationSec = args[2] as Number;
                    return readEmbeddedLyrics(uri, originalPath, durationSec);
                }
                if (numberEquals(methodId, 22)) {
                    if (args.size != 1) {
                        throw UTSError("listSubDirs parameters length error, got " + args.size + " parameters");
                    }
                    // Takes one String and returns the callee's result as is.
                    val rootUri = args[0] as String;
                    return listSubDirs(rootUri);
                }
                if (numberEquals(methodId, 23)) {
                    if (args.size != 1) {
                        throw UTSError("extractCoverColor parameters length error, got " + args.size + " parameters");
                    }
                    // Ids 23 and 24 both take one String and return the callee's result directly.
                    val uri = args[0] as String;
                    return extractCoverColor(uri);
                }
                if (numberEquals(methodId, 24)) {
                    if (args.size != 1) {
                        throw UTSError("makeBlurBackdrop parameters length error, got " + args.size + " parameters");
                    }
                    val uri = args[0] as String;
                    return makeBlurBackdrop(uri);
                }
                if (numberEquals(methodId, 25)) {
                    if (args.size != 1) {
                        throw UTSError("registerBackHandler parameters length error, got " + args.size + " parameters");
                    }
                    // The zero-argument adapter is cached on fnJS. Registering the same script
                    // function twice therefore passes the same lambda object both times.
                    var callback = fun () {
                        (args[0] as UTSCallback).invoke();
                    };
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        callback = (args[0] as UTSCallback).fnJS as () -> Unit;
                    }
                    registerBackHandler(callback);
                    return Unit;
                }
                if (numberEquals(methodId, 26)) {
                    if (args.size != 0) {
                        throw UTSError("moveTaskToBack parameters length error, got " + args.size + " parameters");
                    }
                    // Unlike the other zero-argument branches, the callee's result is not
                    // returned; Unit is always sent back.
                    moveTaskToBack();
                    return Unit;
                }
                if (numberEquals(methodId, 27)) {
                    if (args.size != 1) {
                        throw UTSError("refreshBackHandler parameters length error, got " + args.size + " parameters");
                    }
                    // Same adapter and caching as id 25, forwarded to refreshBackHandler instead.
                    var callback = fun () {
                        (args[0] as UTSCallback).invoke();
                    };
                    if ((args[0] as UTSCallback).fnJS == null) {
                        (args[0] as UTSCallback).fnJS = callback;
                    } else {
                        callback = (args[0] as UTSCallback).fnJS as () -> Unit;
                    }
                    refreshBackHandler(callback);
                    return Unit;
                }
                if (numberEquals(methodId, 28)) {
                    if (args.size != 1) {
                        throw UTSError("decryptQrc parameters length error, got " + args.size + " parameters");
                    }
                    // The single String is passed through untouched; any parsing happens in the
                    // callee.
                    val encryptedHex = args[0] as String;
                    return decryptQrc(encryptedHex);
                }
                if (numberEquals(methodId, 29)) {
                    if (args.size != 0) {
                        throw UTSError("coverCacheDirUrl parameters length error, got " + args.size + " parameters");
                    }
                    // Takes no arguments and returns the callee's result as is.
                    return coverCacheDirUrl();
                }
                if (numberEquals(methodId, 30)) {
                    if (args.size != 2) {
                        throw UTSError("saveOnlineCover parameters length error, got " + args.size + " parameters");
                    }
                    // Two Strings in order: the source path first, then the id.
                    val srcPath = args[0] as String;
                    val id = args[1] as String;
                    return saveOnlineCover(srcPath, id);
                }
                if (numberEquals(methodId, 31)) {
                    if (args.size != 1) {
                        throw UTSError("deleteOnlineCover parameters length error, got " + args.size + " parameters");
                    }
                    // Ids 31 and 32 each take one String key and return the callee's result.
                    val coverKey = args[0] as String;
                    return deleteOnlineCover(coverKey);
                }
                if (numberEquals(methodId, 32)) {
                    if (args.size != 1) {
                        throw UTSError("hasOnlineCover parameters length error, got " + args.size + " parameters");
                    }
                    val coverKey = args[0] as String;
                    return hasOnlineCover(coverKey);
                }
                if (numberEquals(methodId, 33)) {
                    if (args.size != 2) {
                        throw UTSError("writeFileLyrics parameters length error, got " + args.size + " parameters");
                    }
                    val dataDirUrl = args[0] as String;
                    // The second argument is passed as one String, not as a map object. Any
                    // parsing of it happens in the callee.
                    val lyricsMap = args[1] as String;
                    return writeFileLyrics(dataDirUrl, lyricsMap);
                }
                if (numberEquals(methodId, 34)) {
                    if (args.size != 2) {
                        throw UTSError("writeFileCover parameters length error, got " + args.size + " parameters");
                    }
                    val dataDirUrl = args[0] as String;
                    // Same shape as id 33: a directory String and a single String payload.
                    val coverMap = args[1] as String;
                    return writeFileCover(dataDirUrl, coverMap);
                }
                if (numberEquals(methodId, 35)) {
                    if (args.size != 1) {
                        throw UTSError("filterMissingFiles parameters length error, got " + args.size + " parameters");
                    }
                    // The paths arrive as one String and are forwarded unparsed.
                    val pathsJson = args[0] as String;
                    return filterMissingFiles(pathsJson);
                }
                if (numberEquals(methodId, 36)) {
                    if (args.size != 1) {
                        throw UTSError("dirExists parameters length error, got " + args.size + " parameters");
                    }
                    // Takes one String and returns the callee's result as is.
                    val dirUrl = args[0] as String;
                    return dirExists(dirUrl);
                }
                // Reached only when no branch matched, for any id outside 0 through 36. For
                // example, id 37 produces "methodId 37 not found in module mhertz-media".
                throw UTSError("methodId " + methodId.toString(10) + " not found in module mhertz-media");
            });
        }
    }
}
