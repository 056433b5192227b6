/*
 * Tests editing each profile field: text fields on separate editor screens, option and
 * province/city wheels in dialog fragments, the birthday date picker, and an avatar upload through
 * the content picker. Every path ends in assertSaved, which waits for the screen to show or return
 * the value, then reopens the profile and reads the server's card. The helpers imitate real input:
 * save taps the toolbar's right button, tapRow sends touch events to a wheel and draws frames
 * until it settles, and find searches a dialog's views for the date picker. The main looper is
 * idled after actions because dialogs, results and toasts are posted rather than delivered at
 * once.
 */
package com.elvedor.android.usercenter.ui.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.entity.UserCardInfo;
import com.elvedor.android.commonres.widget.WheelView;
import com.elvedor.android.usercenter.R;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.api.IncServiceKtKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class IncUserProfileActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
        // CoreService (the upload's service) may have been built for the default address
        StubBackend.forgetService("com.elvedor.android.commonres.app.service.CoreService$Companion", "coreServiceAPI$delegate",
                com.elvedor.android.commonres.app.service.CoreService.class);
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void theNicknameIsSavedAndAnOverLongOneIsCutAt40Bytes() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncModifyNicknameActivity modify = openEditor(R.id.row_nick_name, IncModifyNicknameActivity.class);
        EditText field = modify.findViewById(R.id.et_nickname);

        field.setText("");
        // Fifteen characters of three UTF-8 bytes each make 45 bytes; the 40-byte cap keeps 13 of
        // them, 39 bytes, because a 14th would make 42.
        field.append("喵喵喵喵喵喵喵喵喵喵喵喵喵喵喵");
        assertEquals("喵喵喵喵喵喵喵喵喵喵喵喵喵", field.getText().toString()); // 13 x 3 bytes
        save(modify);

        assertSaved(modify, "喵喵喵喵喵喵喵喵喵喵喵喵喵", R.id.row_nick_name, UserCardInfo::getNick_name);
    }

    @Test
    public void theQQNumberIsSaved() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncModifyQQNumberActivity modify = openEditor(R.id.row_QQ, IncModifyQQNumberActivity.class);
        ((EditText) modify.findViewById(R.id.et_qq_number)).setText("123456789");
        save(modify);

        assertSaved(modify, "123456789", R.id.row_QQ, UserCardInfo::getQq);
    }

    @Test
    public void theWechatIdIsSavedAndAMalformedOneRefused() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncModifyWechatNumberActivity modify = openEditor(R.id.row_Wechat, IncModifyWechatNumberActivity.class);
        EditText field = modify.findViewById(R.id.et_wechat_number);
        // Two characters do not fit the required format, so the save is refused with a toast
        // starting 微信号须为 and the editor stays open.
        field.setText("12");
        save(modify);
        StubBackend.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("微信号须为"));
        assertFalse(modify.isFinishing());

        field.setText("miao_2024");
        Thread.sleep(600); // the save button takes one click in 600 ms
        save(modify);
        assertSaved(modify, "miao_2024", R.id.row_Wechat, UserCardInfo::getWechat);
    }

    @Test
    public void theSignatureIsSaved() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncModifySignatureActivity modify = openEditor(R.id.row_signature, IncModifySignatureActivity.class);
        ((EditText) modify.findViewById(R.id.et_signature)).setText("今天也要开心");
        save(modify);

        assertSaved(modify, "今天也要开心", R.id.row_signature, UserCardInfo::getSignature);
    }

    @Test
    public void theGenderIsSentAsItsCodeAndShownAsText() throws Exception {
        // rowsDown is also the index the wheel must land on: 1 picks the second option, shown as
        // 女, and the server card must hold the same text.
        pickOne(R.id.row_gender, 1, "女", UserCardInfo::getSex);
    }

    @Test
    public void theHeightIsSaved() throws Exception {
        // Index 2 of the height wheel is 142cm.
        pickOne(R.id.row_height, 2, "142cm", UserCardInfo::getHeight);
    }

    @Test
    public void theWeightIsSaved() throws Exception {
        pickOne(R.id.row_weight, 3, "38kg", UserCardInfo::getWeight);
    }

    @Test
    public void theEducationIsSaved() throws Exception {
        pickOne(R.id.row_education, 4, "本科", UserCardInfo::getEducation);
    }

    @Test
    public void theCareerIsSaved() throws Exception {
        pickOne(R.id.row_career, 1, "IT/互联网", UserCardInfo::getProfession);
    }

    @Test
    public void theSalaryIsSaved() throws Exception {
        pickOne(R.id.row_monthly_salary, 2, "5000-8000", UserCardInfo::getSalary);
    }

    @Test
    public void theHometownIsAProvinceAndOneOfItsCities() throws Exception {
        // Taps the left wheel to the third province and leaves the city wheel on its first entry,
        // which gives 河北省-石家庄市.
        pickProvinceAndCity(R.id.row_hometown, "河北省-石家庄市", UserCardInfo::getHome);
    }

    @Test
    public void theLocationIsAProvinceAndOneOfItsCities() throws Exception {
        pickProvinceAndCity(R.id.row_location, "河北省-石家庄市", UserCardInfo::getLocation);
    }

    @Test
    public void theBirthdayIsSavedButNotOneInTheFuture() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncUserProfileActivity profile = openProfile();

        DatePicker picker = openDatePicker(profile);
        // DatePicker months are zero-based, so this is 1 January 2099, a future date the profile
        // refuses.
        picker.updateDate(2099, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is posted, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("生日不能大于当前日期", ShadowToast.getTextOfLatestToast());

        picker = openDatePicker(profile);
        // Month 4 is May, so the value saved is 1995-05-20.
        picker.updateDate(1995, 4, 20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSaved(profile, "1995-05-20", R.id.row_birthday, UserCardInfo::getBirthday);
    }

    @Test
    public void theChosenAvatarIsUploadedAndServedBack() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        // Both permissions are granted before the tap, which is expected to start the picker right
        // away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        IncUserProfileActivity profile = openProfile();
        // Writes a known byte pattern, i cast to byte, so the served copy can be compared byte for
        // byte; the file is not a real image, and only the bytes' round trip is checked.
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }

        profile.findViewById(R.id.crv_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is started for a result, and its intent must be GET_CONTENT limited to JPEG
        // and PNG.
        ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertArrayEquals(new String[] {"image/jpeg", "image/png"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Returns the file's URI as if the user had picked it.
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Upload and save finish asynchronously; a non-null avatar on the cached card marks the
        // end.
        StubBackend.await("the saved avatar", () -> AppAccount.INSTANCE.getIncUserInfo().getUserCardInfo().getAvatar() != null);
        String url = AppAccount.INSTANCE.getIncUserInfo().getUserCardInfo().getAvatar();
        // The same URL must appear on the wallet info and the server card, and must serve exactly
        // the bytes uploaded.
        assertEquals(url, AppAccount.INSTANCE.getIncUserInfo().getUserWalletInfo().getAvatar());
        assertEquals(url, serverCard().getAvatar());
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    @Test
    public void aCancelledPickLeavesTheAvatar() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        IncUserProfileActivity profile = openProfile();

        profile.findViewById(R.id.crv_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled result carries no data intent.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh account has no avatar, so null on the server shows nothing was uploaded.
        assertNull(serverCard().getAvatar());
    }

    // ------------------------------------------------------------------ helpers

    private static IncUserProfileActivity openProfile() {
        IncUserProfileActivity profile = Robolectric.buildActivity(IncUserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IncUserProfileActivity.class)).setup().get();
        // Lets work posted during creation run before the test touches the views.
        shadowOf(Looper.getMainLooper()).idle();
        return profile;
    }

    /** Opens the profile, taps the row and opens the edit screen it starts for a result. */
    private static <T extends Activity> T openEditor(int rowId, Class<T> screen) {
        IncUserProfileActivity profile = openProfile();
        profile.findViewById(rowId).performClick();
        // The row starts its editor for a result, which assertSaved later reads back through the
        // result code and the result extra.
        Intent next = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void save(Activity editor) {
        // The save button sits in the shared title bar, whose ids come from the app module's R,
        // not this module's.
        editor.findViewById(com.elvedor.android.R.id.qmi_title_bar)
                .findViewById(com.elvedor.android.R.id.tvToolbarRightBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to show (an editor: to return) the value, then checks a reopened profile and the server. */
    private static void assertSaved(Activity screen, String value, int rowId, Function<UserCardInfo, String> field)
            throws InterruptedException {
        // A profile shows the value in place, while an editor finishes and returns the value as
        // the result extra.
        if (screen instanceof IncUserProfileActivity) {
            StubBackend.await("the saved value", () -> value.equals(rowText(screen, rowId)));
        } else {
            StubBackend.await("the saved value", screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(value, shadowOf(screen).getResultIntent().getStringExtra("result"));
        }
        // Reopening the profile checks that the value was stored, not only displayed.
        assertEquals(value, rowText(openProfile(), rowId));
        assertEquals(value, field.apply(serverCard()));
    }

    private static String rowText(Activity profile, int rowId) {
        // Each profile row shows its value in an inner tv_right view.
        return ((TextView) profile.findViewById(rowId).findViewById(R.id.tv_right)).getText().toString();
    }

    private static UserCardInfo serverCard() {
        // Fetched from the server on every call, blocking until the first emission.
        return IncServiceKtKt.getUserCardInfoAndWalletInfo().blockingFirst().getUserCardInfo();
    }

    private static void pickOne(int rowId, int rowsDown, String value, Function<UserCardInfo, String> field)
            throws InterruptedException {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncUserProfileActivity profile = openProfile();
        profile.findViewById(rowId).performClick();
        // Option rows show a dialog fragment tagged single_options; the province and city rows use
        // double_options.
        Dialog dialog = shownDialog(profile, "single_options");
        tapRow(dialog.findViewById(com.elvedor.android.R.id.WheelView_single), rowsDown);
        dialog.findViewById(com.elvedor.android.R.id.tv_wheel_dialog_right).performClick();

        assertSaved(profile, value, rowId, field);
    }

    private static void pickProvinceAndCity(int rowId, String value, Function<UserCardInfo, String> field)
            throws InterruptedException {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        IncUserProfileActivity profile = openProfile();
        // Waits until the activity holds the province list before the row is tapped.
        StubBackend.await("the provinces", () -> profile.getIncProvinceCityList() != null);
        profile.findViewById(rowId).performClick();
        Dialog dialog = shownDialog(profile, "double_options");
        tapRow(dialog.findViewById(com.elvedor.android.R.id.WheelView_left), 2); // 北京市, 天津市, 河北省
        dialog.findViewById(com.elvedor.android.R.id.tv_wheel_dialog_right).performClick();

        assertSaved(profile, value, rowId, field);
    }

    private static DatePicker openDatePicker(IncUserProfileActivity profile) throws InterruptedException {
        Thread.sleep(600); // the row takes one click in 600 ms
        profile.findViewById(R.id.row_birthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The date dialog is a platform AlertDialog, not a fragment, so its picker is found by
        // searching the window's view tree.
        return (DatePicker) find(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), DatePicker.class);
    }

    private static Dialog shownDialog(IncUserProfileActivity profile, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // The tagged fragment's dialog must already be showing, which the idle above allows for.
        Dialog dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the row that many rows below the centre, as a finger does, and lets the wheel settle. */
    private static void tapRow(WheelView wheel, int rowsDown) {
        // Treats the wheel as five equal rows; on a 500-pixel wheel the centre is at 250 and two
        // rows down is at 450.
        float rowHeight = wheel.getHeight() / 5f;
        float y = wheel.getHeight() / 2f + rowsDown * rowHeight;
        // DOWN and UP at the same point, 50 ms apart, read as a tap rather than a scroll.
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
        View root = wheel.getRootView();
        // Each 400 ms step is followed by a draw into an off-screen bitmap, so any work the wheel
        // does while drawing runs as well.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            root.draw(frame);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The wheel's value is the index of the option now centred, and it must equal rowsDown.
        assertEquals(rowsDown, wheel.getValue());
    }

    /**
     * Depth-first search that returns the first view of the type, or null when the tree has none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
