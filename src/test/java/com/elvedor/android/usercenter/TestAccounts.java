package com.elvedor.android.usercenter;

import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.aidl.IMServiceAIDL;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.entity.HxUserInfo;
import com.elvedor.android.commonres.entity.IncUserInfo;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.commonres.entity.TokenAPIResponseData;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.usercenter.api.IncService;
import com.elvedor.android.usercenter.api.IncServiceKtKt;
import com.elvedor.android.usercenter.api.LoginRequestInfo;
import com.elvedor.android.usercenter.api.OTPRequestInfo;
import com.elvedor.android.usercenter.api.RegisterRequestInfo;

import io.galvafen.library.mvp.util.GsonUtils;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/**
 * Test helper: accounts made through the app's own IncService calls against the stand-in backend,
 * and the signed-in state a completed sign-in leaves (token, number and the cached account).
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    /** Registers mobile with password, using the code the backend logged for it. */
    public static void register(String mobile, String password) {
        IncService api = IncService.Companion.getIncServiceAPI();
        api.issueSendOTP(APIDataHelper.INSTANCE.generateRequestBody(
                new OTPRequestInfo.Register("", mobile).apiParameters())).blockingFirst();
        String code = StubBackend.server().lastCode(mobile, 1);
        assertTrue(api.register(APIDataHelper.INSTANCE.generateRequestBody(
                new RegisterRequestInfo.mobile("", mobile, password, code).apiParameters())).blockingFirst().isSuccessful());
    }

    /** The server's answer to a password sign-in, without storing anything. */
    public static TokenAPIResponseData login(String mobile, String password) {
        String raw = IncService.Companion.getIncServiceAPI().issueGetLoginToken(APIDataHelper.INSTANCE.generateRequestBody(
                new LoginRequestInfo.Password("", mobile, password).apiParameters())).blockingFirst();
        return GsonUtils.fromJson(raw, TokenAPIResponseData.class);
    }

    /**
     * Registers and signs in as IncSignInActivity does: token and number, card and wallet, the IM
     * login through IMServiceAIDL, then the account stored once that succeeded.
     */
    public static void signedIn(String mobile, String password) {
        register(mobile, password);
        Token token = login(mobile, password).getData();
        AppAccount.INSTANCE.setLoginToken(token);
        AppAccount.INSTANCE.setLoginMobileNumber(mobile);
        IncUserInfo account = IncServiceKtKt.getUserCardInfoAndWalletInfo().blockingFirst();
        account.setHxUserInfo(new HxUserInfo(token.getHx_user(), token.getHx_pwd()));
        account.setUser_id(token.getUser_id());
        IMServiceAIDL im = (IMServiceAIDL) ARouter.getInstance().build("/iIM/ServiceIMPL").navigation();
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        im.loginHX(token.getHx_user(), token.getHx_pwd(), success -> {
            loggedIn.set(success);
            return Unit.INSTANCE;
        });
        try {
            StubBackend.await("the IM login", () -> loggedIn.get() != null);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        assertTrue("IM login of " + token.getHx_user(), loggedIn.get());
        AppAccount.INSTANCE.setIncUserInfo(account);
    }
}
