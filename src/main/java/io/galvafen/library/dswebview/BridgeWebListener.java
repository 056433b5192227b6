package io.galvafen.library.dswebview;

/**
 * Receives the built-in bridge calls a page makes to {@link DSWebView} ("_dsb.setTitle" and
 * "_dsb.closePage"). Both are called on the main thread.
 */
public interface BridgeWebListener {

    /**
     * The page asks to change the title; msg is the argument the page passed (usually a JSON
     * object such as {"title": "..."}).
     */
    void setTitle(Object msg, CompletionHandler<String> handler);

    /**
     * The page asks to close; return true to let the hosting Activity finish.
     */
    boolean onClose(Object msg);
}
