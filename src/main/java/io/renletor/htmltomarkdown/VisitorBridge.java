/*
 * Adapts a Java VisitorHandle to a native callback. The constructor creates an upcall stub bound
 * to this bridge and stores its address in a one-pointer struct, which callbacksStruct returns for
 * native code. Each native call runs visitElement, which parses the context JSON, asks the visitor
 * and writes back any replacement. Call rethrowVisitorError after the conversion and close only
 * after that, since close frees the stub and every replacement string.
 */
package io.renletor.htmltomarkdown;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.jspecify.annotations.Nullable;

/**
 * Turns a {@link VisitorHandle} into the native callbacks struct. The struct holds one function
 * pointer, {@code int32_t visit_element(const char* context_json, const char* markdown, char**
 * replacement)}, answering KEEP, REPLACE (with the replacement written through the third argument)
 * or STOP. The upcall stub, the struct and the replacements live in an arena of the bridge's own,
 * confined to the converting thread and closed by {@link #close()}.
 */
final class VisitorBridge implements AutoCloseable {
	private static final int KEEP = 0;
	private static final int REPLACE = 1;
	private static final int STOP = 2;

	private static final FunctionDescriptor VISIT_ELEMENT_DESCRIPTOR = FunctionDescriptor.of(JAVA_INT, ADDRESS,
			ADDRESS, ADDRESS);
	/**
	 * Resolved once when the class loads; a failed lookup surfaces as ExceptionInInitializerError
	 * and the class cannot be used.
	 */
	private static final MethodHandle VISIT_ELEMENT = findVisitElement();

	private final VisitorHandle visitor;
	private final Arena arena = Arena.ofConfined();
	private final MemorySegment callbacks;
	/**
	 * The first Throwable thrown by the visitor; the callback answers STOP once it is set.
	 */
	private @Nullable Throwable visitorError;

	VisitorBridge(VisitorHandle visitor) {
		this.visitor = visitor;
		// bindTo(this) fixes the receiver, so the stub's native signature keeps only the three
		// pointers declared in VISIT_ELEMENT_DESCRIPTOR.
		MemorySegment stub = Linker.nativeLinker().upcallStub(VISIT_ELEMENT.bindTo(this), VISIT_ELEMENT_DESCRIPTOR,
				arena);
		callbacks = arena.allocate(ADDRESS);
		callbacks.set(ADDRESS, 0, stub);
	}

	private static MethodHandle findVisitElement() {
		try {
			return MethodHandles.lookup().findVirtual(VisitorBridge.class, "visitElement",
					MethodType.methodType(int.class, MemorySegment.class, MemorySegment.class, MemorySegment.class));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	MemorySegment callbacksStruct() {
		return callbacks;
	}

	/**
	 * Never throws: an exception crossing an upcall would end the JVM, so it is kept for
	 * rethrowVisitorError and the native side is told to stop.
	 */
	private int visitElement(MemorySegment contextJson, MemorySegment markdown, MemorySegment replacement) {
		try {
			// Pointers arriving from native code are zero-length segments; reinterpreting them to
			// Long.MAX_VALUE lets getString read up to the terminating NUL.
			NodeContext context = JsonUtil.fromJson(contextJson.reinterpret(Long.MAX_VALUE).getString(0),
					NodeContext.class);
			String result = visitor.visitElement(context, markdown.reinterpret(Long.MAX_VALUE).getString(0));
			if (result == null) {
				return KEEP;
			}
			// The string is allocated in the bridge's arena and stays valid until close; the
			// char** argument is resized to one pointer so its address can be written there.
			replacement.reinterpret(ADDRESS.byteSize()).set(ADDRESS, 0, arena.allocateFrom(result));
			return REPLACE;
		} catch (Throwable e) {
			visitorError = e;
			return STOP;
		}
	}

	/**
	 * Throws when the visitor failed during the conversion, with the visitor's exception as cause.
	 */
	void rethrowVisitorError() throws HtmlToMarkdownRsException {
		if (visitorError != null) {
			throw new HtmlToMarkdownRsException("visitor failed: " + visitorError, visitorError);
		}
	}

	@Override
	public void close() {
		arena.close();
	}
}
