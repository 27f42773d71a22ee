/*
 * Loads the html_to_markdown_ffi native library when the class initializes and exposes its C
 * functions as static downcall handles. The static block calls loadNativeLibrary, which first
 * extracts the platform's bundled resource directory to a temp directory and loads it by absolute
 * path, then falls back to System.loadLibrary and a java.library.path search. The resulting path,
 * or the default lookup when there is none, becomes LIB. Each handle field below resolves its
 * symbol from LIB. Required handles fail class initialization when the symbol is absent; optional
 * ones are null. Extraction results are cached under a lock, keyed by code location and resource
 * directory.
 */
package io.renletor.htmltomarkdown;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Internal FFI bindings to the native Rust library.
 * Uses Java's Foreign Function & Memory API to call C functions directly.
 */
final class NativeLib {
    /**
     * The one platform linker, used to build every downcall handle and as the last-resort symbol
     * source through its default lookup.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * Assigned once in the static block and read by every handle initializer. Static initializers
     * run in textual order, so that block must stay above the handle fields or they would see LIB
     * as null.
     */
    private static SymbolLookup LIB;

    // Guards extraction of the native directory and the cached extraction result.
    private static final Object NATIVE_EXTRACT_LOCK = new Object();

    /**
     * Holds the absolute code-source path plus "::" plus the natives directory. Together with
     * cachedExtractDir it lets a repeated call for the same key reuse one temp directory. Both
     * fields are read and written only while holding NATIVE_EXTRACT_LOCK.
     */
    private static String cachedExtractKey;
    private static Path cachedExtractDir;

    static {
        // The result is either an absolute path to a loaded file or null, when System.loadLibrary
        // succeeded but no matching file was found. An UnsatisfiedLinkError from it is thrown
        // before the try and leaves the initializer as that Error.
        Path loadedLibraryPath = loadNativeLibrary();
        try {
            // A shared arena allows its segments to be used from any thread. It is closed nowhere
            // here, so the library lookup it scopes stays valid for the rest of the process.
            var arena = Arena.ofShared();
            if (loadedLibraryPath != null) {
                try {
                    // Looks symbols up in exactly the file that was loaded. If the lookup cannot
                    // be created, the default lookup is used instead.
                    LIB = SymbolLookup.libraryLookup(loadedLibraryPath, arena);
                } catch (RuntimeException | Error inner) {
                    LIB = LINKER.defaultLookup();
                }
            } else {
                // This is reached when loadLibrary worked but findLoadedLibraryPath found no file.
                LIB = LINKER.defaultLookup();
            }
        } catch (RuntimeException | Error e) {
            // Any other failure while setting up LIB is rethrown as an initializer error, with the
            // original kept as its cause.
            var error = new ExceptionInInitializerError(
                "Failed to initialize library symbols: " + e.getMessage()
            );
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Tries the bundled resource first and the system library path second. For example, macOS
     * yields libhtml_to_markdown_ffi.dylib, Windows yields html_to_markdown_ffi.dll, and every
     * other OS name yields libhtml_to_markdown_ffi.so.
     */
    private static Path loadNativeLibrary() {
        Path loadedLibraryPath = null;
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        final String libName;
        final String libExt;
        // The macOS test must come before the Windows test, because "darwin" contains "win".
        if (osName.contains("mac") || osName.contains("darwin")) {
            libName = "libhtml_to_markdown_ffi";
            libExt = ".dylib";
        } else if (osName.contains("win")) {
            libName = "html_to_markdown_ffi";
            libExt = ".dll";
        } else {
            libName = "libhtml_to_markdown_ffi";
            libExt = ".so";
        }

        // Example: os.name "Linux" with os.arch "amd64" gives RID "linux-x86_64" and the directory
        // "/natives/linux-x86_64".
        String nativesRid = resolveNativesRid(osName, osArch);
        String nativesDir = NATIVES_RESOURCE_ROOT + "/" + nativesRid;

        // A null result means the resource is absent, or that extraction or loading failed after
        // printing a message to stderr.
        var extracted = tryExtractAndLoadFromResources(nativesDir, libName, libExt);
        if (extracted != null) {
            return extracted;
        }

        try {
            // Takes the bare base name; the JVM adds the platform prefix and extension when
            // searching java.library.path.
            System.loadLibrary("html_to_markdown_ffi");
            // Try to find the loaded library path from java.library.path
            loadedLibraryPath = findLoadedLibraryPath(libName, libExt);
        } catch (UnsatisfiedLinkError e) {
            // The message names the exact resource and RID that were expected, so a packaging gap
            // can be traced from the error alone.
            var msg = "Failed to load html_to_markdown_ffi native library. "
                + "Expected resource: " + nativesDir + "/" + libName + libExt + " (RID: " + nativesRid + "). "
                + "Ensure the library is bundled in the JAR under natives/{os-arch}/, "
                + "or place it on the system library path (java.library.path).";
            var out = new UnsatisfiedLinkError(msg + " Original error: " + e.getMessage());
            out.initCause(e);
            throw out;
        }

        return loadedLibraryPath;
    }

    /**
     * The single library resource serves only as an existence check. The whole directory is then
     * extracted, so any companion files under it end up beside the library.
     */
    private static Path tryExtractAndLoadFromResources(String nativesDir, String libName, String libExt) {
        String resourcePath = nativesDir + "/" + libName + libExt;
        var resource = NativeLib.class.getResource(resourcePath);
        // With no bundled library for this RID, the caller moves on to System.loadLibrary.
        if (resource == null) {
            return null;
        }

        try {
            // Extract all platform artifacts into one shared directory.
            var tempDir = extractOrReuseNativeDirectory(nativesDir);

            var libPath = tempDir.resolve(libName + libExt);
            // Extraction copies whatever lies under the directory. This confirms the expected file
            // name was among the copied files.
            if (!Files.exists(libPath)) {
                throw new UnsatisfiedLinkError("Missing extracted native library: " + libPath);
            }

            // Load with absolute path to ensure it's found
            var absPath = libPath.toAbsolutePath();
            // System.load needs an absolute path, unlike loadLibrary.
            System.load(absPath.toString());
            return absPath;
        } catch (Exception | Error e) {
            System.err.println("[NativeLib] Failed to extract and load native library from resources: " + e.getMessage());
            return null;
        }
    }

    /**
     * Resolves where this class was loaded from, which is either a JAR file or an exploded class
     * directory.
     */
    private static Path extractOrReuseNativeDirectory(String nativesDir) throws Exception {
        var location = NativeLib.class.getProtectionDomain().getCodeSource().getLocation();
        if (location == null) {
            throw new IllegalStateException("Missing code source location for html_to_markdown_ffi JAR");
        }

        // Path.of throws for a URI scheme that has no installed file system provider. The caller
        // catches that and returns null.
        Path codePath = Path.of(location.toURI());
        // Example key: "/app/lib/x.jar::/natives/linux-x86_64".
        final String key = codePath.toAbsolutePath() + "::" + nativesDir;

        // The lock makes the cache check and the extraction one step, so concurrent callers with
        // the same key do not create two temp directories.
        synchronized (NATIVE_EXTRACT_LOCK) {
            if (cachedExtractDir != null && key.equals(cachedExtractKey)) {
                return cachedExtractDir;
            }

            // deleteOnExit runs in reverse order of registration. The directory is registered
            // before its files, so the files are deleted first and the directory is empty when its
            // own turn comes.
            Path tempDir = Files.createTempDirectory("html_to_markdown_ffi_native");
            tempDir.toFile().deleteOnExit();
            var extracted = extractNativeDirectory(codePath, nativesDir, tempDir);
            // An empty result would leave nothing to load, so it is treated as failure.
            if (extracted.isEmpty()) {
                throw new IllegalStateException("No native files extracted from resources dir: " + nativesDir);
            }

            // The cache is filled only after a successful extraction, so a failed attempt is
            // retried on the next call.
            cachedExtractKey = key;
            cachedExtractDir = tempDir;
            return tempDir;
        }
    }

    /**
     * Handles both code-source layouts: a class directory is copied with copyDirectory, and a JAR
     * is scanned entry by entry.
     */
    private static java.util.List<Path> extractNativeDirectory(Path codePath, String nativesDir, Path destDir) throws Exception {
        if (!Files.exists(destDir) || !Files.isDirectory(destDir)) {
            throw new IllegalArgumentException("Destination directory does not exist: " + destDir);
        }

        // Normalizes the resource directory into the form JAR entry names use, for example
        // "/natives/linux-x86_64" becomes "natives/linux-x86_64/". The trailing slash keeps
        // "natives/linux-x86_64_extra/..." from matching.
        String prefix = nativesDir.startsWith("/") ? nativesDir.substring(1) : nativesDir;
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        if (Files.isDirectory(codePath)) {
            Path nativesPath = codePath.resolve(prefix);
            if (!Files.exists(nativesPath) || !Files.isDirectory(nativesPath)) {
                // An empty list here makes extractOrReuseNativeDirectory throw.
                return java.util.List.of();
            }
            return copyDirectory(nativesPath, destDir);
        }

        var extracted = new java.util.ArrayList<Path>();
        // Every entry is examined because JarFile offers no lookup by prefix. Nested subpaths
        // under the prefix are kept.
        try (var jar = new java.util.jar.JarFile(codePath.toFile())) {
            var entries = jar.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                var name = entry.getName();
                // Directory entries are skipped; the parents they stand for are created on demand
                // just below.
                if (!name.startsWith(prefix) || entry.isDirectory()) {
                    continue;
                }
                // Example: "natives/linux-x86_64/libhtml_to_markdown_ffi.so" becomes
                // "libhtml_to_markdown_ffi.so".
                String relative = name.substring(prefix.length());
                var out = safeResolve(destDir, relative);
                Files.createDirectories(out.getParent());
                try (var in = jar.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                // Registered after the temp directory, so each file is deleted before it.
                out.toFile().deleteOnExit();
                extracted.add(out);
            }
        }
        return extracted;
    }

    /**
     * Walks the source tree recursively and copies each regular file to the same relative path
     * under destDir.
     */
    private static java.util.List<Path> copyDirectory(Path srcDir, Path destDir) throws Exception {
        var copied = new java.util.ArrayList<Path>();
        try (var paths = Files.walk(srcDir)) {
            // The cast lets the stream's iterator drive a for-each loop. The try-with-resources
            // closes the stream that Files.walk opens.
            for (Path src : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(src)) {
                    continue;
                }
                Path relative = srcDir.relativize(src);
                var out = safeResolve(destDir, relative.toString());
                Files.createDirectories(out.getParent());
                Files.copy(src, out, StandardCopyOption.REPLACE_EXISTING);
                out.toFile().deleteOnExit();
                copied.add(out);
            }
        }
        return copied;
    }

    /**
     * Normalizes the joined path and requires it to stay under destDir. Example: with destDir
     * "/tmp/d", the name "../x.so" normalizes to "/tmp/x.so" and is rejected. Path.startsWith
     * compares whole name elements, so "/tmp/d2" does not count as inside "/tmp/d".
     */
    private static Path safeResolve(Path destDir, String relative) throws Exception {
        var normalizedDest = destDir.toAbsolutePath().normalize();
        var out = normalizedDest.resolve(relative).normalize();
        if (!out.startsWith(normalizedDest)) {
            throw new SecurityException("Blocked extracting native file outside destination directory: " + relative);
        }
        return out;
    }

    /**
     * As a compile-time constant, its value is inlined where it is used. That is why
     * loadNativeLibrary, which runs from the static block above this declaration, already sees it.
     */
    private static final String NATIVES_RESOURCE_ROOT = "/natives";

    /**
     * Builds "<os>-<arch>". For example, macOS on "aarch64" gives "macos-arm64", Linux on
     * "aarch64" gives "linux-aarch64", and "amd64" maps to "x86_64". Any other arch keeps only the
     * characters a-z, 0-9 and _, so "ppc64le" stays as it is.
     */
    private static String resolveNativesRid(String osName, String osArch) {
        boolean isMac = osName.contains("mac") || osName.contains("darwin");
        boolean isWindows = osName.contains("win");

        String arch;
        if (osArch.contains("aarch64") || osArch.contains("arm64")) {
            arch = isMac ? "arm64" : "aarch64";
        } else if (osArch.contains("x86_64") || osArch.contains("amd64")) {
            arch = "x86_64";
        } else {
            arch = osArch.replaceAll("[^a-z0-9_]+", "");
        }

        String os;
        // isMac is tested first because a "darwin" name also sets isWindows.
        if (isMac) {
            os = "macos";
        } else if (isWindows) {
            os = "windows";
        } else {
            os = "linux";
        }
        return os + "-" + arch;
    }

    /**
     * Returns the first java.library.path entry that holds the expected file name, with symlinks
     * resolved when possible. It returns null when the property is unset or nothing matches. This
     * is a name search, separate from whichever file loadLibrary actually picked.
     */
    private static Path findLoadedLibraryPath(String fullLibName, String libExt) {
        var javaLibPath = System.getProperty("java.library.path");
        if (javaLibPath != null) {
            for (var path : javaLibPath.split(java.io.File.pathSeparator)) {
                var libPath = java.nio.file.Paths.get(path, fullLibName + libExt);
                if (Files.exists(libPath)) {
                    try {
                        return libPath.toRealPath();
                    } catch (java.io.IOException e) {
                        return libPath.toAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    // Core conversion functions
    static final MethodHandle HTM_CONVERT = LINKER.downcallHandle(
        LIB.find("htm_convert")
            .or(() -> LIB.find("_htm_convert"))
            .or(() -> LINKER.defaultLookup().find("htm_convert"))
            .or(() -> LINKER.defaultLookup().find("_htm_convert"))
            .orElseThrow(() -> new ExceptionInInitializerError(
                "Native symbol not found: htm_convert (tried: htm_convert, _htm_convert). " +
                "Ensure the native library was compiled with this function exported. " +
                "If this is an optional feature, check that all required features are enabled."
            )),
        FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS)
    );

    /**
     * Tries four places in order: LIB, LIB with a leading "_", the default lookup, and the default
     * lookup with "_". The later suppliers run only if earlier ones miss. If all four miss,
     * orElseThrow throws NoSuchElementException, and class initialization fails.
     */
    static final MethodHandle HTM_FREE_STRING = LINKER.downcallHandle(
        LIB.find("htm_free_string")
            .or(() -> LIB.find("_htm_free_string"))
            .or(() -> LINKER.defaultLookup().find("htm_free_string"))
            .or(() -> LINKER.defaultLookup().find("_htm_free_string"))
            .orElseThrow(),
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    /**
     * A required handle taking one address and two longs, resolved through the same four-step
     * chain.
     */
    static final MethodHandle HTM_FREE_BYTES = LINKER.downcallHandle(
        LIB.find("htm_free_bytes")
            .or(() -> LIB.find("_htm_free_bytes"))
            .or(() -> LINKER.defaultLookup().find("htm_free_bytes"))
            .or(() -> LINKER.defaultLookup().find("_htm_free_bytes"))
            .orElseThrow(),
        FunctionDescriptor.ofVoid(ADDRESS, JAVA_LONG, JAVA_LONG)
    );

    /**
     * Looked up only in LIB, with no "_" or default-lookup fallback.
     * Optional: null when the symbol is not exported by the native library.
     */
    static final MethodHandle HTM_LAST_ERROR_CODE = LIB
        .find("htm_last_error_code")
        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(JAVA_LONG)))
        .orElse(null);

    /**
     * Searched only under the exact name in LIB. It is null when absent, so callers must check it
     * before invoking.
     */
    static final MethodHandle HTM_LAST_ERROR_CONTEXT = LIB
        .find("htm_last_error_context")
        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(ADDRESS)))
        .orElse(null);

    // Conversion result API
    // Optional: null when the symbol is not exported by the native library
    static final MethodHandle HTM_CONVERSION_RESULT_TO_JSON = LIB
        .find("htm_conversion_result_to_json")
        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(ADDRESS, ADDRESS)))
        .orElse(null);

    /**
     * A required handle, resolved through the same four-step chain as the other free functions.
     */
    static final MethodHandle HTM_CONVERSION_RESULT_FREE = LINKER.downcallHandle(
        LIB.find("htm_conversion_result_free")
            .or(() -> LIB.find("_htm_conversion_result_free"))
            .or(() -> LINKER.defaultLookup().find("htm_conversion_result_free"))
            .or(() -> LINKER.defaultLookup().find("_htm_conversion_result_free"))
            .orElseThrow(),
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    // Conversion options functions
    static final MethodHandle HTM_CONVERSION_OPTIONS_FROM_JSON = LINKER.downcallHandle(
        LIB.find("htm_conversion_options_from_json")
            .or(() -> LIB.find("_htm_conversion_options_from_json"))
            .or(() -> LINKER.defaultLookup().find("htm_conversion_options_from_json"))
            .or(() -> LINKER.defaultLookup().find("_htm_conversion_options_from_json"))
            .orElseThrow(),
        FunctionDescriptor.of(ADDRESS, ADDRESS)
    );

    /**
     * A required handle, resolved through the four-step chain like the other free functions.
     */
    static final MethodHandle HTM_CONVERSION_OPTIONS_FREE = LINKER.downcallHandle(
        LIB.find("htm_conversion_options_free")
            .or(() -> LIB.find("_htm_conversion_options_free"))
            .or(() -> LINKER.defaultLookup().find("htm_conversion_options_free"))
            .or(() -> LINKER.defaultLookup().find("_htm_conversion_options_free"))
            .orElseThrow(),
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    // Visitor functions
    static final MethodHandle HTM_VISITOR_HANDLE_FREE = LINKER.downcallHandle(
        LIB.find("htm_visitor_handle_free")
            .or(() -> LIB.find("_htm_visitor_handle_free"))
            .or(() -> LINKER.defaultLookup().find("htm_visitor_handle_free"))
            .or(() -> LINKER.defaultLookup().find("_htm_visitor_handle_free"))
            .orElseThrow(),
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    // Optional: null when the symbol is not exported by the native library
    static final MethodHandle HTM_REGISTER_HTML_VISITOR = LIB
        .find("htm_register_html_visitor")
        .map(s -> LINKER.downcallHandle(
            s,
            FunctionDescriptor.of(JAVA_LONG, ADDRESS, ADDRESS, ADDRESS, ADDRESS)
        ))
        .orElse(null);

    /**
     * Searched only in LIB, plain and with "_", never in the default lookup. If LIB is a path
     * lookup that lacks it, class initialization fails, even when other symbols could be found
     * through the default lookup.
     */
    static final MethodHandle HTM_VISITOR_CREATE = LINKER.downcallHandle(
        LIB.find("htm_visitor_create")
            .or(() -> LIB.find("_htm_visitor_create"))
            .orElseThrow(),
        FunctionDescriptor.of(ADDRESS, ADDRESS)
    );

    /**
     * Uses the same LIB-only, two-name search as HTM_VISITOR_CREATE.
     */
    static final MethodHandle HTM_VISITOR_FREE = LINKER.downcallHandle(
        LIB.find("htm_visitor_free")
            .or(() -> LIB.find("_htm_visitor_free"))
            .orElseThrow(),
        FunctionDescriptor.ofVoid(ADDRESS)
    );

    /**
     * Uses the LIB-only, two-name search and takes two addresses with no return value.
     */
    static final MethodHandle HTM_OPTIONS_SET_VISITOR = LINKER.downcallHandle(
        LIB.find("htm_options_set_visitor")
            .or(() -> LIB.find("_htm_options_set_visitor"))
            .orElseThrow(),
        FunctionDescriptor.ofVoid(ADDRESS, ADDRESS)
    );
}
