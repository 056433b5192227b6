package io.galvafen.library.mvp.ui.mvp;

/**
 * Marker type of the model side of a screen's contract.
 */
public interface IModel {
}
