// Stand-in for RxImagePicker's ICustomPickerConfiguration (com.github.qingmei2:rximagepicker, not
// served), reduced to what the stand-in picker reads from a configuration.
package com.qingmei2.rximagepicker.ui;

import com.qingmei2.rximagepicker_extension.MimeType;

import java.util.Set;

/** The settings a picker screen is opened with. */
public interface ICustomPickerConfiguration {
    /** The kinds of file that may be chosen. */
    Set<MimeType> getMimeTypes();

    /** How many files may be chosen at once. */
    int getMaxSelectable();
}
