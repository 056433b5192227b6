// Stand-in for RxImagePicker's RxImagePicker (com.github.qingmei2:rximagepicker, not served). Its
// own picker screens are not available, so every gallery method of a picker interface opens the
// system's document picker (ACTION_GET_CONTENT) for the configured MIME types and emits the
// chosen file's Uri; the grid options of the configuration (span count, counting, camera tile)
// have no equivalent there.
package com.qingmei2.rximagepicker.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.qingmei2.rximagepicker.entity.Result;
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration;
import com.qingmei2.rximagepicker_extension.MimeType;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

/**
 * Makes an implementation of a picker interface whose methods take the calling activity (and
 * optionally an ICustomPickerConfiguration) and return Observable&lt;Result&gt;: one Result per
 * chosen file, then completion; completion alone when the user backs out.
 */
public final class RxImagePicker {
    /**
     * Every Uri the document picker returns is emitted, with no cap at getMaxSelectable, unlike
     * the library's own picker screens, which stop the selection at that count.
     */
    private static final AtomicInteger LAST_KEY = new AtomicInteger();

    private RxImagePicker() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> pickerInterface) {
        return (T) Proxy.newProxyInstance(pickerInterface.getClassLoader(), new Class<?>[]{pickerInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                return pickerInterface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                        }
                    }
                    Context context = null;
                    ICustomPickerConfiguration configuration = null;
                    for (Object arg : args == null ? new Object[0] : args) {
                        if (arg instanceof Context) {
                            context = (Context) arg;
                        } else if (arg instanceof ICustomPickerConfiguration) {
                            configuration = (ICustomPickerConfiguration) arg;
                        }
                    }
                    return openGallery(context, configuration);
                });
    }

    private static Observable<Result> openGallery(Context context, ICustomPickerConfiguration configuration) {
        return Observable.create(emitter -> {
            if (!(context instanceof ComponentActivity)) {
                emitter.onError(new IllegalArgumentException("RxImagePicker needs the calling activity, got " + context));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
            Set<MimeType> mimeTypes = configuration == null ? null : configuration.getMimeTypes();
            if (mimeTypes == null || mimeTypes.isEmpty()) {
                intent.setType("image/*");
            } else {
                String[] names = new String[mimeTypes.size()];
                boolean images = true;
                int i = 0;
                for (MimeType mimeType : mimeTypes) {
                    names[i++] = mimeType.getMimeTypeName();
                    images &= mimeType.getMimeTypeName().startsWith("image/");
                }
                intent.setType(images ? "image/*" : "*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, names);
            }
            if (configuration != null && configuration.getMaxSelectable() > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            ActivityResultLauncher<Intent> launcher = ((ComponentActivity) context).getActivityResultRegistry().register(
                    "rximagepicker_" + LAST_KEY.incrementAndGet(), new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Intent data = result.getData();
                        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    emitter.onNext(new Result(clipData.getItemAt(i).getUri()));
                                }
                            } else if (data.getData() != null) {
                                emitter.onNext(new Result(data.getData()));
                            }
                        }
                        emitter.onComplete();
                    });
            emitter.setCancellable(launcher::unregister);
            launcher.launch(intent);
        });
    }
}
