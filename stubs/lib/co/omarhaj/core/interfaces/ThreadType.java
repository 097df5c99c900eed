// Stand-in for the chat SDK's co.omarhaj.core.interfaces.ThreadType (Chat SDK v4 renamed; not served).
package co.omarhaj.core.interfaces;

public final class ThreadType {
    public static final int Public = 0x8;

    private ThreadType() {
    }
}
