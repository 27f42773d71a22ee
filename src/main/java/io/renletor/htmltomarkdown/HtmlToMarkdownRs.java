/*
 * Converts an HTML string to a ConversionResult by calling a native library through the NativeLib
 * method handles. Options are written to snake_case JSON with MAPPER and turned into a native
 * options object. That object is passed with the HTML to the converter, and the native result is
 * turned back into JSON and read with the same mapper. When the options carry a visitor, a second
 * path wraps it in a VisitorBridge and attaches a native visitor handle to the options. Native
 * failures are read back through checkLastError.
 */
package io.renletor.htmltomarkdown;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import org.jspecify.annotations.Nullable;

/**
 * HTML to Markdown converter backed by a native library via Panama FFM.
 */
public final class HtmlToMarkdownRs {

	private HtmlToMarkdownRs() {
	}

	/**
	 * Null options send MemorySegment.NULL as the options pointer. A NULL native result returns
	 * null when no error code is set. Every failure inside the try, including the typed exceptions
	 * thrown by checkLastError, is rethrown as an HtmlToMarkdownRsException with message "FFI call
	 * failed" and the original as cause.
	 */
	public static ConversionResult convert(String html, @Nullable ConversionOptionsUpdate options) throws HtmlToMarkdownRsException {
		// A visitor needs a native handle attached to the options, so it takes a separate path.
		if (options != null && options.visitor() != null) {
			return convertWithVisitorInternal(html, options);
		}
		// The shared arena owns the UTF-8, NUL-terminated copies of the HTML and the options JSON
		// and releases them when the block exits; pointers returned by the library are freed by
		// hand below.
		try (Arena arena = Arena.ofShared()) {
			MemorySegment chtml = arena.allocateFrom(html);
			String coptionsJson = (options != null) ? MAPPER.writeValueAsString(options) : null;
			MemorySegment coptionsJsonSeg = (coptionsJson != null) ? arena.allocateFrom(coptionsJson)
					: MemorySegment.NULL;
			MemorySegment coptions = (coptionsJson != null)
					? (MemorySegment) NativeLib.HTM_CONVERSION_OPTIONS_FROM_JSON.invoke(coptionsJsonSeg)
					: MemorySegment.NULL;
			// A NULL options pointer from non-null JSON means the library did not accept it;
			// checkLastError may throw a typed exception first, otherwise IllegalStateException is
			// raised.
			if (coptionsJson != null && coptions.equals(MemorySegment.NULL)) {
				checkLastError();
				throw new IllegalStateException("failed to create options from JSON");
			}
			MemorySegment resultPtr = (MemorySegment) NativeLib.HTM_CONVERT.invoke(chtml, coptions);
			// The options object is freed right after the conversion call, before the result is
			// examined, so no later exit path has to release it.
			if (!coptions.equals(MemorySegment.NULL)) {
				NativeLib.HTM_CONVERSION_OPTIONS_FREE.invoke(coptions);
			}
			if (resultPtr.equals(MemorySegment.NULL)) {
				checkLastError();
				return null;
			}
			// The native result is turned into JSON and freed at once, before the JSON pointer is
			// checked, so it is released on both outcomes.
			MemorySegment jsonPtr = (MemorySegment) NativeLib.HTM_CONVERSION_RESULT_TO_JSON.invoke(resultPtr);
			NativeLib.HTM_CONVERSION_RESULT_FREE.invoke(resultPtr);
			if (jsonPtr.equals(MemorySegment.NULL)) {
				checkLastError();
				throw new HtmlToMarkdownRsException("convert: failed to serialize response", null);
			}
			// The C string has no known length, so the segment is widened to Long.MAX_VALUE and
			// read up to its NUL terminator; this must happen before HTM_FREE_STRING releases it.
			String json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
			NativeLib.HTM_FREE_STRING.invoke(jsonPtr);
			return MAPPER.readValue(json, ConversionResult.class);
		} catch (Throwable e) {
			throw new HtmlToMarkdownRsException("FFI call failed", e);
		}
	}

	/**
	 * Follows the same steps as convert, with a VisitorBridge around options.visitor(). It is
	 * reached only with non-null options, so coptions cannot be NULL after the check below.
	 */
	private static ConversionResult convertWithVisitorInternal(String html, @Nullable ConversionOptionsUpdate options)
			throws HtmlToMarkdownRsException {
		try (Arena arena = Arena.ofShared(); VisitorBridge bridge = new VisitorBridge(options.visitor())) {
			MemorySegment chtml = arena.allocateFrom(html);
			String coptionsJson = (options != null) ? MAPPER.writeValueAsString(options) : null;
			MemorySegment coptionsJsonSeg = (coptionsJson != null) ? arena.allocateFrom(coptionsJson)
					: MemorySegment.NULL;
			MemorySegment coptions = (coptionsJson != null)
					? (MemorySegment) NativeLib.HTM_CONVERSION_OPTIONS_FROM_JSON.invoke(coptionsJsonSeg)
					: MemorySegment.NULL;
			if (coptionsJson != null && coptions.equals(MemorySegment.NULL)) {
				checkLastError();
				throw new IllegalStateException("failed to create options from JSON");
			}
			// The bridge's callbacks struct is handed to the library to build the handle; on
			// failure the options are freed here because the inner try that owns cleanup has not
			// started.
			MemorySegment visitorHandle = (MemorySegment) NativeLib.HTM_VISITOR_CREATE
					.invoke(bridge.callbacksStruct());
			if (visitorHandle.equals(MemorySegment.NULL)) {
				if (!coptions.equals(MemorySegment.NULL)) {
					NativeLib.HTM_CONVERSION_OPTIONS_FREE.invoke(coptions);
				}
				throw new HtmlToMarkdownRsException("Failed to create visitor handle", null);
			}
			try {
				NativeLib.HTM_OPTIONS_SET_VISITOR.invoke(coptions, visitorHandle);
				MemorySegment resultPtr = (MemorySegment) NativeLib.HTM_CONVERT.invoke(chtml, coptions);
				if (!coptions.equals(MemorySegment.NULL)) {
					NativeLib.HTM_CONVERSION_OPTIONS_FREE.invoke(coptions);
					coptions = MemorySegment.NULL;
				}
				if (resultPtr.equals(MemorySegment.NULL)) {
					checkLastError();
					return null;
				}
				MemorySegment jsonPtr = (MemorySegment) NativeLib.HTM_CONVERSION_RESULT_TO_JSON.invoke(resultPtr);
				NativeLib.HTM_CONVERSION_RESULT_FREE.invoke(resultPtr);
				if (jsonPtr.equals(MemorySegment.NULL)) {
					checkLastError();
					throw new HtmlToMarkdownRsException("convert: failed to serialize response", null);
				}
				String json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
				NativeLib.HTM_FREE_STRING.invoke(jsonPtr);
				return MAPPER.readValue(json, ConversionResult.class);
			} catch (Throwable e) {
				throw new HtmlToMarkdownRsException("FFI call failed", e);
			} finally {
				// Runs on every exit from the inner block: the handle is freed first, then
				// rethrowVisitorError is called, and anything it throws replaces the try's return
				// value or exception.
				NativeLib.HTM_VISITOR_FREE.invoke(visitorHandle);
				bridge.rethrowVisitorError();
			}
		} catch (HtmlToMarkdownRsException e) {
			throw e;
		} catch (Throwable e) {
			throw new HtmlToMarkdownRsException("FFI call failed", e);
		}
	}

	/**
	 * Returns normally when the native code is 0 or the library exports no error code, so callers
	 * follow with their own throw or null. Code 1 maps to InvalidInputException, code 2 to
	 * ConversionErrorException, and anything else to the base type carrying the code. Without an
	 * exported error context the message is null.
	 */
	private static void checkLastError() throws Throwable {
		if (NativeLib.HTM_LAST_ERROR_CODE == null) {
			return;
		}
		// The handle's result comes back boxed as Object holding a long, so it is unboxed to long
		// before narrowing to int.
		int errCode = (int) (long) NativeLib.HTM_LAST_ERROR_CODE.invoke();
		if (errCode != 0) {
			String msg = null;
			if (NativeLib.HTM_LAST_ERROR_CONTEXT != null) {
				MemorySegment ctxPtr = (MemorySegment) NativeLib.HTM_LAST_ERROR_CONTEXT.invoke();
				msg = ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
			}
			switch (errCode) {
				case 1 :
					throw new InvalidInputException(msg);
				case 2 :
					throw new ConversionErrorException(msg);
				default :
					throw new HtmlToMarkdownRsException(errCode, msg);
			}
		}
	}

	/**
	 * One mapper serves both directions: snake_case names, enums matched ignoring case, modules
	 * found on the classpath, and Include.ALWAYS so null option fields are written as JSON null
	 * rather than dropped.
	 */
	private static ObjectMapper createObjectMapper() {
		var mapper = new ObjectMapper().registerModule(new Jdk8Module()).findAndRegisterModules()
				.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
				.setSerializationInclusion(JsonInclude.Include.ALWAYS)
				.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
		var module = new SimpleModule();
		// byte[] values are written by ByteArraySerializer instead of Jackson's default handling
		// for byte arrays.
		module.addSerializer(byte[].class, new ByteArraySerializer());
		mapper.registerModule(module);
		return mapper;
	}

	private static final ObjectMapper MAPPER = createObjectMapper();
}
