/*
 * Tests the account screens end to end against a StubServer started before each test and stopped
 * after it: sign-in, login history, registration, forgotten and changed passwords, changing the
 * phone number, and the dialing-code picker, plus input checks, a rejected token and network
 * timeouts. Each test builds activities with Robolectric, types and taps through the TestSupport
 * helpers, moves on to the started activity with next(), and waits on toasts, dialogs or the SMS
 * codes the server records. setUp clears the static classname and sets the four display flags in
 * StaticStateUtils before each test. The server field is replaced when a test restarts the server,
 * and the helpers read the current one.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.TestSupport;
import com.weltario.extremspeedup.stub.StubServer;
import com.weltario.extremspeedup.ui.dialog.NetworkTimeoutDialog;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Callable;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: sign in, login history, register, forgot/change password, change phone, dialing codes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The server's wrong-credentials message, which tests wait for as a toast after a refused
     * sign-in.
     */
    private static final String WRONG = "用户名或密码错误";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Reassigned by the network-failure test after it stops and restarts the server.
        server = startServer();
        StaticStateUtils.classname = "";
        StaticStateUtils.registereddisplayflag = true;
        StaticStateUtils.findpassworddisplayflag = true;
        StaticStateUtils.changepassworddisplayflag = true;
        StaticStateUtils.modifyaccountdisplayflag = true;
    }

    @After
    public void tearDown() {
        stopServer();
    }

    // ---- helpers ----

    /** The code the server sent by SMS, once the screen has the server's answer. */
    private String untilCode(final String phone) throws Exception {
        // Waits first for the server to have recorded a code for the phone, then for the screen's
        // "code sent" toast, so the code is only returned after the screen has handled the
        // server's answer.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return server.lastCode(phone) != null;
            }
        });
        untilToast("验证码已发送");
        return server.lastCode(phone);
    }

    /**
     * Once the countdown is over, asks for a code again and returns it: the new countdown shows, and only one
     * receiver takes its broadcast.
     */
    private String codeAgain(Activity screen, int button, String phone, String countdown) throws Exception {
        // Goes past the 60 s countdown so that the send button can be tapped again.
        idle(61000);
        final TextView send = (TextView) screen.findViewById(button);
        tap(send);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The button's text starting with the "send again" prefix shows that the new
                // countdown is running.
                return send.getText().toString().startsWith(string(R.string.send_verification_code_again1));
            }
        });
        // Exactly one receiver for the countdown action: a second request must not leave two
        // receivers taking the same broadcast.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(countdown)).size());
        // Returns the latest code, which the callers type in, so the code from the second request
        // is the one that has to work.
        return server.lastCode(phone);
    }

    /**
     * The request that the tap sends meets an unreachable server: the app moves on to the live one, and the
     * timeout screen's retry (3 s later) repeats the request there.
     */
    private void timesOutAndIsRetried(Activity screen, int button) throws Exception {
        // Opens and then closes a socket on a free port to get a port with nothing listening, so
        // requests sent to that address fail to connect.
        ServerSocket closed = new ServerSocket(0);
        StaticStateUtils.usebath = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        tap(screen, button);
        // Up to 1000 rounds of 10 ms, running the main looper each time, until the app has
        // switched its base address to the live server.
        for (int i = 0; i < 1000 && !server.baseUrl().equals(StaticStateUtils.usebath); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(server.baseUrl(), StaticStateUtils.usebath);
        resetClickGuards(); // the retry passes the repeated-tap guard
        // Gets past the 3 s delay so that the timeout screen's retry runs against the live server.
        idle(3000);
    }

    /** A finger's tap: unlike performClick, it clicks only a clickable view. */
    private static void touch(View view) {
        // Down and up share one timestamp and the point (1,1), which is inside the view, so the
        // pair counts as a tap only if the view is clickable.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
    }

    private static LoginSecondActivity login() {
        // setup() runs the activity through create, start and resume, so its views are laid out
        // and its start-up requests are sent.
        return Robolectric.buildActivity(LoginSecondActivity.class).setup().get();
    }

    private static void submitLogin(LoginSecondActivity login, String phone, String password) throws Exception {
        type(login, R.id.et_login_phonenumber, phone);
        type(login, R.id.et_login_newpassword, password);
        tap(login, R.id.btn_login_commit);
    }

    /** Signs in on the login screen and returns the main screen showing the account. */
    private static MainWisdomActivity signIn(LoginSecondActivity login, String phone, String password) throws Exception {
        submitLogin(login, phone, password);
        // Signing in finishes the login screen. The main screen it started is then checked for the
        // account.
        untilFinishing(login);
        return signedIn(login, phone);
    }

    private static MainWisdomActivity signedIn(Activity from, final String phone) throws Exception {
        final MainWisdomActivity main = next(from);
        tap(main, R.id.iv_user); // the user centre
        idle(1000);
        // Waits until the user centre shows the phone as the user name, which confirms that the
        // account is signed in.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return phone.equals(text(main, R.id.tv_user_username));
            }
        });
        return main;
    }

    /** Searches the dialing-code list, picks the first row and hands the result back to the caller. */
    private static void pickCode(Activity caller, Activity picker, String search) {
        type(picker, R.id.et_cac_search, search);
        idle(100);
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rv);
        // Taps the content view of the first row after filtering. The picker is then expected to
        // finish itself.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to the caller by hand through
        // receiveResult.
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void chooseChina() {
        new SPUtils("config").put("country_code_selected", 86); // as the dialing-code list stores a choice
    }

    // ---- jobs ----

    @Test
    public void signInWithPhoneAndPassword() throws Exception {
        LoginSecondActivity login = login();
        type(login, R.id.et_login_phonenumber, "13800000000");
        assertFalse(login.findViewById(R.id.btn_login_commit).isEnabled()); // empty password: nothing to tap
        // A wrong password brings the server's error toast and leaves the login screen open. The
        // correct password then signs in.
        submitLogin(login, "13800000000", "654321");
        untilToast(WRONG);
        assertFalse(login.isFinishing());
        signIn(login, "13800000000", "123456");
    }

    @Test
    public void loginHistoryFillsInTheEarlierAccount() throws Exception {
        MainWisdomActivity main = signIn(login(), "13800000000", "123456");
        tap(main, R.id.rl_user_change);
        LoginSecondActivity login = next(main);
        // The switch-account screen opens already filled with the signed-in account's password.
        assertEquals("123456", text(login, R.id.et_login_newpassword));
        type(login, R.id.et_login_phonenumber, "13900000000");
        // Typing another phone number clears the password field.
        assertEquals("", text(login, R.id.et_login_newpassword));
        tap(login, R.id.iv_login_history);
        idle(200);
        // The history list is in the latest popup window that the tap on the history icon opened.
        ListView list = (ListView) shadowOf(App.getContext()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview);
        // Picking the first history row fills in both the phone number and the password of the
        // earlier account.
        list.performItemClick(null, 0, 0);
        assertEquals("13800000000", text(login, R.id.et_login_phonenumber));
        assertEquals("123456", text(login, R.id.et_login_newpassword));
    }

    @Test
    public void registerANewAccount() throws Exception {
        // Another account was signed in on this phone: its line history goes when a new one registers.
        TestSupport.signIn("13800000000");
        // The earlier sign-in left a non-empty line history for that phone in "sp_historyuse".
        assertFalse(new SPUtils("sp_historyuse").getString("13800000000").isEmpty());
        LoginSecondActivity login = login();
        tap(login, R.id.tv_login_registered);
        RegisteredActivity reg = next(login);
        tap(reg, R.id.rl_registered_areacode);
        // Searching for "中国" and picking the first row sets the area to China with code +86.
        pickCode(reg, next(reg), "中国");
        assertEquals("中国(+86)", text(reg, R.id.tv_registered_areaname));
        type(reg, R.id.ed_registered_accounts, "13700000000");
        tap(reg, R.id.btn_registered_code);
        untilCode("13700000000");
        // The countdown runs on the button (60 s from the first tick).
        idle(10);
        // More than 50 s of the 60 are left. The button text is the "send again" prefix followed
        // by that remaining number.
        assertTrue(StaticStateUtils.registeredcountdown > 50);
        assertTrue(text(reg, R.id.btn_registered_code).startsWith(string(R.string.send_verification_code_again1) + StaticStateUtils.registeredcountdown));
        type(reg, R.id.ed_registered_code, codeAgain(reg, R.id.btn_registered_code, "13700000000", "Registered_verificationcode"));
        type(reg, R.id.ed_registered_password, "pass77");
        type(reg, R.id.ed_registered_confirmpassword, "pass77");
        tap(reg, R.id.btn_registered_commit);
        untilFinishing(reg);
        // After registering, the earlier account's line history is empty.
        assertEquals("", new SPUtils("sp_historyuse").getString("13800000000"));
        signedIn(reg, "13700000000");
    }

    @Test
    public void forgotPasswordResetsAndSignsIn() throws Exception {
        // The code request is refused while no dialing code is stored, as
        // formsRefuseBadInputBeforeSending shows, so one is stored first.
        chooseChina();
        LoginSecondActivity login = login();
        tap(login, R.id.btn_login_forget_password);
        FindPasswordSecondActivity find = next(login);
        type(find, R.id.et_findpassword_phonenumber, "13800000000");
        tap(find, R.id.btn_findpassword_code);
        untilCode("13800000000");
        // The second code is typed in, so the reset only passes if the server accepts the latest
        // code.
        type(find, R.id.et_findpassword_code, codeAgain(find, R.id.btn_findpassword_code, "13800000000", "FindPassword_verificationcode"));
        type(find, R.id.et_findpassword_newpassword, "newpass");
        tap(find, R.id.btn_findpassword_commit);
        untilFinishing(find);
        // The reset also closes the login screen that opened the find-password screen.
        assertTrue(login.isFinishing());
        signedIn(find, "13800000000");
    }

    @Test
    public void changePasswordWhileSignedIn() throws Exception {
        // No dialing code picked: the country of the sign-in's IP region gives it.
        MainWisdomActivity main = signIn(login(), "13900000000", "123456");
        tap(main, R.id.rl_user_password);
        ChangePasswordSecondActivity change = next(main);
        // The tap goes through touch() and not performClick, so the row must really be clickable
        // for the list to open.
        assertEquals("中国(+86)", text(change, R.id.tv_changepassword_areaname));
        // The account's area code shows the dialing-code row, and touching it opens the list.
        touch(change.findViewById(R.id.rl_changepassword_areacode));
        // Picking Hong Kong replaces the area shown, and the code request that follows goes out
        // with it.
        pickCode(change, next(change), "香港");
        assertEquals("香港(+852)", text(change, R.id.tv_changepassword_areaname));
        tap(change, R.id.btn_changepassword_code);
        untilCode("13900000000");
        type(change, R.id.et_changepassword_code, codeAgain(change, R.id.btn_changepassword_code, "13900000000", "ChangePassword_verificationcode"));
        type(change, R.id.et_changepassword_newpassword, "newpass");
        tap(change, R.id.btn_changepassword_commit);
        // The success toast shows and the screen closes. The old password is then refused and the
        // new one signs in.
        untilToast(string(R.string.tv_changepassword_changepasssuccess));
        assertTrue(change.isFinishing());
        LoginSecondActivity login = login();
        submitLogin(login, "13900000000", "123456");
        untilToast(WRONG);
        signIn(login, "13900000000", "newpass");
    }

    @Test
    public void changeThePhoneNumber() throws Exception {
        chooseChina();
        MainWisdomActivity main = signIn(login(), "13800000000", "123456");
        tap(main, R.id.rl_user_account);
        ModifyAccountSecondActivity modify = next(main);
        // The new phone number receives the codes. Signing in afterwards uses that number with the
        // unchanged password.
        type(modify, R.id.et_modifyaccount_phonenumber, "13700000001");
        tap(modify, R.id.btn_modifyaccount_code);
        untilCode("13700000001");
        type(modify, R.id.et_modifyaccount_code, codeAgain(modify, R.id.btn_modifyaccount_code, "13700000001", "modifyaccount_verificationcode"));
        tap(modify, R.id.btn_modifyaccount_commit);
        untilToast(string(R.string.tv_modifyaccount_modifyaccountsuccess));
        assertTrue(modify.isFinishing());
        signIn(login(), "13700000001", "123456");
    }

    @Test
    public void pickADialingCode() throws Exception {
        FindPasswordSecondActivity find = Robolectric.buildActivity(FindPasswordSecondActivity.class).setup().get();
        tap(find, R.id.rl_findpassword_areacode);
        CountryAreaCodeActivity picker = next(find);
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rv);
        // The full row count, which the clear button must bring back.
        int all = list.getAdapter().getItemCount();
        // Touching the last letter of the index bar scrolls the list to its group and shows the letter.
        View bar = picker.findViewById(R.id.indexBar);
        long t = SystemClock.uptimeMillis();
        // Touches the bar's bottom pixel (height minus 1), which is where the last letter is.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, bar.getHeight() - 1, 0));
        idle(100);
        TextView hint = (TextView) picker.findViewById(R.id.tvSideBarHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The list has scrolled away from its first row.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // Lifting the finger hides the letter hint again.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, bar.getHeight() - 1, 0));
        assertEquals(View.GONE, hint.getVisibility());
        // Search filters by name or code; the clear button brings the whole list back.
        type(picker, R.id.et_cac_search, "香");
        // Searching "香" leaves a single row.
        assertEquals(1, list.getAdapter().getItemCount());
        picker.findViewById(R.id.et_cac_clear).performClick();
        assertEquals(all, list.getAdapter().getItemCount());
        // Searching by the code "852" also finds Hong Kong. The pick is shown on the caller and
        // stored as 852 under "country_code_selected".
        pickCode(find, picker, "852");
        assertEquals("香港(+852)", text(find, R.id.tv_findpassword_areaname));
        assertEquals(852, new SPUtils("config").getInt("country_code_selected", -1));
    }

    // ---- rules and error paths ----

    @Test
    public void formsRefuseBadInputBeforeSending() throws Exception {
        // No dialing code chosen yet: no code is sent.
        FindPasswordSecondActivity find = Robolectric.buildActivity(FindPasswordSecondActivity.class).setup().get();
        // The find-password screen is built directly, and no dialing code has been stored in this
        // test.
        type(find, R.id.et_findpassword_phonenumber, "13800000000");
        tap(find, R.id.btn_findpassword_code);
        untilToast(string(R.string.prompt_country_code_selected));
        // A code shorter than 4 characters is refused here.
        type(find, R.id.et_findpassword_code, "123");
        // Filled in with a valid password, so the refusal can only come from the 3-character code.
        type(find, R.id.et_findpassword_newpassword, "newpass");
        tap(find, R.id.btn_findpassword_commit);
        untilToast(string(R.string.error_verificationcodeisshort));
        // Registering without a phone number, then with a wrong code (the server's message).
        chooseChina();
        // The code and both passwords are filled in, so the refusal that follows is about the
        // missing phone number only.
        RegisteredActivity reg = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
        type(reg, R.id.ed_registered_code, "1234");
        type(reg, R.id.ed_registered_password, "pass77");
        type(reg, R.id.ed_registered_confirmpassword, "pass77");
        tap(reg, R.id.btn_registered_commit);
        untilToast(string(R.string.error_phoneisnull));
        type(reg, R.id.ed_registered_accounts, "13700000000");
        tap(reg, R.id.btn_registered_code);
        untilCode("13700000000");
        // The code typed earlier ("1234") is still in the field, not the code just sent, so the
        // server refuses it.
        tap(reg, R.id.btn_registered_commit);
        untilToast("验证码错误");
        // No code was ever sent to the find-password screen's phone, because its request was
        // refused before reaching the server.
        assertNull(server.lastCode("13800000000"));
    }

    @Test
    public void rejectedTokenLeadsBackToLogin() throws Exception {
        chooseChina();
        // Stores a user name and a token as if left by an earlier sign-in. The stub server rejects
        // this token.
        new SPUtils("user").put("username", "13800000000");
        new SPUtils("user").put("api_token", "from-an-earlier-sign-in");
        ChangePasswordSecondActivity change = Robolectric.buildActivity(ChangePasswordSecondActivity.class).setup().get();
        tap(change, R.id.btn_changepassword_code);
        type(change, R.id.et_changepassword_code, untilCode("13800000000"));
        type(change, R.id.et_changepassword_newpassword, "newpass");
        tap(change, R.id.btn_changepassword_commit);
        // Confirming the dialog that appears after the rejected submit closes the screen and opens
        // the login screen.
        untilAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(change.isFinishing());
        assertTrue(next(change) instanceof LoginSecondActivity);
    }

    @Test
    public void networkFailureShowsTheTimeoutScreenAndRetries() throws Exception {
        LoginSecondActivity login = login();
        // Lets the login screen's start-up requests finish before the server is stopped.
        idle(10);
        final String address = server.baseUrl();
        // The server list holds the live address and then an unreachable one, and the server is
        // stopped so that the first attempt fails.
        StaticStateUtils.ipArray = new String[]{address, "http://localhost:1"};
        stopServer();
        submitLogin(login, "13800000000", "123456");
        // The timeout screen shows and the app moves on to its next server address.
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold at once: the timeout dialog is showing, and the base
                // address has moved off the stopped server's address.
                return ShadowDialog.getLatestDialog() instanceof NetworkTimeoutDialog && ShadowDialog.getLatestDialog().isShowing()
                        && !address.equals(StaticStateUtils.usebath);
            }
        });
        Dialog timeout = ShadowDialog.getLatestDialog();
        // The server is restarted while the timeout screen is still showing, before its retry
        // runs.
        server = startServer();
        resetClickGuards(); // the retried sign-in passes the repeated-tap guard
        // After the 3 s retry the timeout dialog has closed and the sign-in goes on to the main
        // screen.
        idle(3000);
        assertFalse(timeout.isShowing());
        untilFinishing(login);
        signedIn(login, "13800000000");
    }

    @Test
    public void aSecondTimeoutOnAnAccountScreenIsRetriedToo() throws Exception {
        // Each screen's code request times out and is retried, then its submit times out and is retried too.
        // Each screen is closed before the next opens (and the last before other tests), as the retries are
        // broadcast to every open screen.
        chooseChina();
        TestSupport.signIn("13900000000");
        // BaseActivity reads the top task as each screen goes: the login screen is there.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(App.getContext(), LoginSecondActivity.class);
        shadowOf((ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Controllers are kept so that each screen can be paused, stopped and destroyed before the
        // next one opens.
        ActivityController<ChangePasswordSecondActivity> change = Robolectric.buildActivity(ChangePasswordSecondActivity.class).setup();
        timesOutAndIsRetried(change.get(), R.id.btn_changepassword_code);
        // The code request was retried against the live server, so a code for this phone is now
        // recorded there.
        type(change.get(), R.id.et_changepassword_code, untilCode("13900000000"));
        type(change.get(), R.id.et_changepassword_newpassword, "newpass");
        // The submit also times out and is retried, and the success toast confirms that the retry
        // went through.
        timesOutAndIsRetried(change.get(), R.id.btn_changepassword_commit);
        untilToast(string(R.string.tv_changepassword_changepasssuccess));
        change.pause().stop().destroy();
        ActivityController<ModifyAccountSecondActivity> modify = Robolectric.buildActivity(ModifyAccountSecondActivity.class).setup();
        // The modify screen starts from the account that has just changed its password.
        type(modify.get(), R.id.et_modifyaccount_phonenumber, "13700000001");
        timesOutAndIsRetried(modify.get(), R.id.btn_modifyaccount_code);
        type(modify.get(), R.id.et_modifyaccount_code, untilCode("13700000001"));
        timesOutAndIsRetried(modify.get(), R.id.btn_modifyaccount_commit);
        untilToast(string(R.string.tv_modifyaccount_modifyaccountsuccess));
        modify.pause().stop().destroy();
        login(); // the sign-in after the reset closes it
        ActivityController<FindPasswordSecondActivity> find = Robolectric.buildActivity(FindPasswordSecondActivity.class).setup();
        // Resets the password of the number that the modify screen has just set.
        type(find.get(), R.id.et_findpassword_phonenumber, "13700000001");
        timesOutAndIsRetried(find.get(), R.id.btn_findpassword_code);
        type(find.get(), R.id.et_findpassword_code, untilCode("13700000001"));
        type(find.get(), R.id.et_findpassword_newpassword, "newpass2");
        timesOutAndIsRetried(find.get(), R.id.btn_findpassword_commit);
        untilFinishing(find.get());
        find.pause().stop().destroy();
        ActivityController<RegisteredActivity> reg = Robolectric.buildActivity(RegisteredActivity.class).setup();
        // Registers a number that no earlier step used.
        type(reg.get(), R.id.ed_registered_accounts, "13700000000");
        timesOutAndIsRetried(reg.get(), R.id.btn_registered_code);
        type(reg.get(), R.id.ed_registered_code, untilCode("13700000000"));
        type(reg.get(), R.id.ed_registered_password, "pass77");
        type(reg.get(), R.id.ed_registered_confirmpassword, "pass77");
        timesOutAndIsRetried(reg.get(), R.id.btn_registered_commit);
        untilFinishing(reg.get());
        reg.pause().stop().destroy();
    }

    @Test
    public void aResetPasswordIsStoredEncryptedBeforeTheSignInAfterIt() throws Exception {
        chooseChina();
        FindPasswordSecondActivity find = Robolectric.buildActivity(FindPasswordSecondActivity.class).setup().get();
        type(find, R.id.et_findpassword_phonenumber, "13800000000");
        tap(find, R.id.btn_findpassword_code);
        type(find, R.id.et_findpassword_code, untilCode("13800000000"));
        type(find, R.id.et_findpassword_newpassword, "newpass");
        // The server's token for the phone before the reset. A change in it shows that the server
        // has handled the reset.
        String token = server.token("13800000000");
        resetClickGuards();
        // Clicked directly, after the click guards have been reset, so that this submit is not
        // refused as a repeated tap.
        find.findViewById(R.id.btn_findpassword_commit).performClick();
        // Waits up to 1000 rounds of 10 ms without running the main looper, so only the server
        // thread moves forward here.
        for (int i = 0; i < 1000 && token.equals(server.token("13800000000")); i++) {
            Thread.sleep(10);
        }
        // The server has reset the password; the sign-in that follows waits on it, so it replaces nothing yet.
        synchronized (server) {
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return !new SPUtils("user").getString("password").isEmpty();
                }
            });
        }
        // The stored value is encrypted with StaticStateUtils.key and decrypts to the new
        // password.
        assertEquals("newpass", AESCrypt.decrypt(StaticStateUtils.key, new SPUtils("user").getString("password")));
    }
}
