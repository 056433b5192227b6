/*
 * Opens each chat viewer activity directly with the extras the chat would send, then checks what
 * the viewer shows, starts or returns. The tests cover a big expression that is long-pressed and
 * saved into a second expression group, and a big image closed by a single tap. They also cover a
 * file message that is either downloaded through the IM client and opened, or reported expired.
 * The camera screen must return the picture it took, and a link span must skip the one click that
 * follows a long press. The backend starts once per class with expression services forgotten, and
 * the router is reset after each test.
 */
package com.elvedor.android.im.easeui.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.component.webview.mvp.ui.base.BaseWebActivity;
import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.controller.EaseUI;
import com.elvedor.android.im.easeui.utils.AutolinkSpan;
import com.elvedor.android.im.ui.expr.ChooseExprGroupActivity;
import com.elvedor.android.im.ui.expr.ExprTesting;
import com.elvedor.android.usercenter.TestAccounts;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The chat's viewers: big expression, big image, file, camera, and links in messages. */
@RunWith(RobolectricTestRunner.class)
public class EaseViewersTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
        // Runs once, after the backend is up, so that expression services are set up afresh for
        // the tests below.
        ExprTesting.forgetServices();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aBigExpressionIsShownAndAddedToAnotherGroup() throws Exception {
        // Expression groups belong to the signed-in account, so sign-in comes before creating
        // them.
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExprTesting.createGroup("搞笑");
        ExprTesting.createGroup("可爱");
        File picture = ExprTesting.pictureFile("big.png", 3);
        // Index 0 is the first group created, which the next line reads back by the name it was
        // created with.
        ExprTesting.saveInto(0, picture);
        String url = ExprTesting.localGroup("搞笑").getEmojiconList().get(0).getBigIconPath();

        // as a tap on a big expression in the chat opens it
        EaseShowBigExprActivity viewer = (EaseShowBigExprActivity) ExprTesting.start(
                new Intent(RuntimeEnvironment.getApplication(), EaseShowBigExprActivity.class).putExtra("bigExpr", url));
        // The local-load progress bar going to GONE marks the picture as loaded; the long press
        // waits for that.
        StubBackend.await("the loaded picture", () -> viewer.findViewById(R.id.pb_load_local).getVisibility() == View.GONE);
        viewer.findViewById(R.id.pvp_photo).performLongClick();
        StubBackend.await("the add sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The add entry in the sheet starts the group chooser, taken from the viewer's next
        // started intent below.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvAddToExpr).performClick();

        ChooseExprGroupActivity choose = (ChooseExprGroupActivity) ExprTesting.start(shadowOf(viewer).getNextStartedActivity());
        // Index 1 picks the second group created, which is then read back by its name.
        ExprTesting.chooseAndSave(choose, 1);
        String saved = ExprTesting.localGroup("可爱").getEmojiconList().get(0).getBigIconPath();
        // The saved URL is opened with java.net.URL. Its bytes must equal the source file's, so
        // the saved copy is byte-for-byte the original.
        try (InputStream in = new URL(saved).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aBigImageIsShownAndATapClosesIt() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 40 by 30 solid blue PNG in the cache dir is what the viewer loads from the imagePath
        // extra.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EaseShowBigImageActivity viewer = (EaseShowBigImageActivity) ExprTesting.start(
                new Intent(RuntimeEnvironment.getApplication(), EaseShowBigImageActivity.class).putExtra("imagePath", image.getPath()));
        View photo = viewer.findViewById(R.id.pvp_photo);
        // A non-null drawable means decoding finished, so the photo has its laid-out size before
        // the tap point is computed.
        StubBackend.await("the picture", () -> ((android.widget.ImageView) photo).getDrawable() != null);

        int[] at = new int[2];
        photo.getLocationInWindow(at);
        // The tap point is the photo's centre in window coordinates. For example, a view at (0, 0)
        // sized 400 by 300 gives (200, 150).
        float x = at[0] + photo.getWidth() / 2f;
        float y = at[1] + photo.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point form a single tap.
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper for 500 ms lets any delayed tap handling run before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aFileIsDownloadedThroughTheImClientAndOpened() throws Exception {
        // true writes the file's content on the served side, so the download succeeds.
        Activity viewer = openFile("report.txt", true);
        StubBackend.await("the downloaded file", viewer::isFinishing);

        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The MIME type follows from the .txt name.
        assertEquals("text/plain", open.getType());
        // The URI maps the local path set in openFile, filesDir/downloads/report.txt, through the
        // app's file provider.
        assertEquals("content://com.elvedor.android.fileprovider/files/downloads/report.txt", open.getData().toString());
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/report.txt");
        // The downloaded copy holds exactly the UTF-8 bytes written to the served file.
        assertEquals("季度报告", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileGoneFromTheServerIsReportedExpired() throws Exception {
        // false leaves the served file unwritten, so the download fails.
        Activity viewer = openFile("gone.txt", false);
        StubBackend.await("the failure", viewer::isFinishing);

        assertEquals("文件已过期file expired", ShadowToast.getTextOfLatestToast());
        // On failure the viewer shows the expiry toast and finishes without starting anything.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void theCameraScreenReturnsThePictureItTook() throws Exception {
        // Camera, audio and storage permissions are granted up front so the camera screen does not
        // stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as IM start does for each app (IMInitialHelper is not in the build yet): the SDK's media folders
        EaseUI.getInstance().init(RuntimeEnvironment.getApplication(), new EMOptions());
        // setup drives the activity through create, start and resume before the shutter is
        // clicked.
        EaseTakePhotoActivity camera = Robolectric.buildActivity(EaseTakePhotoActivity.class).setup().get();
        ViewGroup cameraView = camera.findViewById(R.id.cameraview);
        cameraView.getChildAt(0).performClick(); // the shutter

        // The asserts run without idling any looper, so the click itself must write the photo and
        // set the result.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertTrue(result.getBooleanExtra("take_photo", false));
        // The path extra names the taken picture, which must be a non-empty file.
        File photo = new File(result.getStringExtra("path"));
        assertTrue(photo.length() > 0);
    }

    @Test
    public void aLinkOpensTheWebBrowserButNotRightAfterALongPress() throws Exception {
        // The big image viewer, opened with no extras, only provides a context for the TextView.
        Activity chat = Robolectric.buildActivity(EaseShowBigImageActivity.class).setup().get();
        TextView text = new TextView(chat);
        AutolinkSpan link = new AutolinkSpan("https://example.com/a");

        // The long_click tag marks a click that arrives right after a long press. onClick swallows
        // that one click, starts nothing and clears the tag.
        text.setTag(R.id.long_click, true);
        link.onClick(text);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(text.getTag(R.id.long_click));

        // With the tag gone, the same click now starts the web screen.
        link.onClick(text);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
        // The web screen receives the span's URL unchanged in param_web_url.
        assertEquals("https://example.com/a", web.getStringExtra("param_web_url"));
    }

    /** Opens the file viewer on a received file message whose file is (or is no longer) on the server side. */
    private static Activity openFile(String name, boolean onServer) throws Exception {
        // The served file sits in the cache dir with a served- prefix, and the message body is
        // built from it. When onServer is false it is never written, so it does not exist.
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served-" + name);
        if (onServer) {
            Files.write(served.toPath(), "季度报告".getBytes(StandardCharsets.UTF_8));
        }
        EMFileMessageBody body = new EMFileMessageBody(served);
        // The local URL under filesDir/downloads is where the download lands, which the provider
        // URI in the first file test maps.
        body.setLocalUrl(new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/" + name).getPath());
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.FILE);
        message.addBody(body);
        // The message is passed in as the msg extra, the form the file viewer reads it from.
        return ExprTesting.start(new Intent(RuntimeEnvironment.getApplication(), EaseShowNormalFileActivity.class)
                .putExtra("msg", message));
    }
}
