package io.galvafen.library.mvp.ui.mvp;

/**
 * Marker type of every presenter; activities and fragments are typed by their presenter.
 */
public interface IPresenter {
}
