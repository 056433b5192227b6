package io.galvafen.library.mvp.ui.mvp;

/**
 * Marker type of the view side of a screen's contract; the screen's activity implements it.
 */
public interface IView {
}
