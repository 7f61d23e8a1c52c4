/*
 * Runs one streaming session from start to end, driven by intent extras. onCreate sets the server
 * address and SDK keys, lists the apps and enters the first one. The config that comes back builds
 * an RtcClient that draws into the RtcRender content view. The activity also receives all of the
 * client's events: most only print, onDataChannelOpen sends sample input, and onPeerStatusReport
 * ends the session. mRtcClient exists only after entering succeeds, and close is reached only from
 * the client's own stats callback, so the client is set by then.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.request.AppListItem;
import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetAppliList;
import com.evvirex.larkcore.request.PageInfo;
import com.evvirex.lib_sr.RtcClient;
import com.evvirex.lib_sr.input.AppNotification;
import com.evvirex.lib_sr.input.WindowsKeyCodes;
import com.evvirex.lib_sr.render.RtcRender;

import java.util.List;

/**
 * The example app: sets the server address and keys, lists the apps, enters the first one, streams it
 * into an RtcRender, sends a key, a mouse move and a text once the app's data channel is open, prints
 * what comes back and closes after the first stats report.
 */
public class ExampleActivity extends Activity implements RtcClient.RtcClientEvent {
    /**
     * Intent extra keys; RunExample fills all three before it launches the activity.
     */
    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_APP_SECRET = "appSecret";

    /**
     * Created before any request, so the RtcClient built later in enter can draw into it.
     */
    private RtcRender mRender;
    /**
     * Null until enter's success callback assigns it.
     */
    private RtcClient mRtcClient;
    /**
     * Guards close so that the client is closed and released, and the activity finished, at most
     * once.
     */
    private boolean mClosed = false;
    /**
     * Counts stats reports; the session ends when this reaches 2.
     */
    private int mReports = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRender = new RtcRender(this);
        setContentView(mRender);

        // Set before the list request below is made.
        Base.setServerAddr(getIntent().getStringExtra(EXTRA_SERVER));
        // Replaces the shared settings; a missing key or secret extra becomes "", and then
        // Util.useAppKey adds no key or no signature to requests.
        CloudlarkManager.init(this, CloudlarkManager.APP_TYPE_SR,
                getIntent().getStringExtra(EXTRA_APP_KEY), getIntent().getStringExtra(EXTRA_APP_SECRET));

        // Prints every listed app and then enters only the first; an empty list leaves the
        // activity open with no session and nothing that calls close.
        new GetAppliList(new GetAppliList.Callback() {
            @Override
            public void onSuccess(List<AppListItem> data) {
                for (AppListItem item : data) {
                    print("app " + item.getAppliId() + " \"" + item.getAppliName() + "\"");
                }
                if (!data.isEmpty()) {
                    enter(data.get(0));
                }
            }

            @Override
            public void onFail(String errorMessage) {
                print("list apps failed: " + errorMessage);
                // Finishing also ends RunExample's wait, because that loop polls isFinishing.
                finish();
            }

            @Override
            public void onPageInfoChange(PageInfo pageInfo) {
                print("page info: " + pageInfo.getTotal() + " apps");
            }
        }).getAppliList();
    }

    private void enter(AppListItem item) {
        new EnterAppliInfo().enterApp(item, new EnterAppliInfo.Callback() {
            @Override
            public void onSuccess(EnterAppliInfo.Config config) {
                print("start info: task " + config.taskId + ", app server " + config.appServer + ":" + config.appPort);
                // The activity is passed twice, as the Android context and as the RtcClientEvent
                // listener, so every client event below comes back to this class.
                mRtcClient = new RtcClient(config, mRender, ExampleActivity.this, ExampleActivity.this);
                mRtcClient.connect();
            }

            @Override
            public void onFail(String msg) {
                print("enter app failed: " + msg);
                finish();
            }
        });
    }

    /**
     * Closes first, then releases the client, then finishes; the flag turns repeated calls into
     * no-ops.
     */
    private void close() {
        if (!mClosed) {
            mClosed = true;
            print("closing");
            mRtcClient.close();
            mRtcClient.release();
            finish();
        }
    }

    /**
     * Output goes to stdout with the same [example] tag that RunExample uses.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    public void onConnect() {
        print("connected");
    }

    @Override
    public void onDisconnect() {
        print("disconnected");
    }

    @Override
    public void onLoginSuccess(int uid) {
        print("login success, uid " + uid);
    }

    @Override
    public void onPlayerList(List<AppNotification.PlayerDesc> lst) {
        print("players " + lst);
    }

    /**
     * ++mReports makes the first call 1 and the second 2, so only the second report prints and
     * closes; later reports count past 2 and never match again.
     */
    @Override
    public void onPeerStatusReport(RtcClient.SampleRTCStats stats) {
        // The first report comes right after the connection; the second shows the server's statistics.
        if (++mReports == 2) {
            print("stats " + stats);
            close();
        }
    }

    @Override
    public void onMediaReady() {
        print("media ready");
    }

    @Override
    public void onInfo(String info) {
        print("info " + info);
    }

    @Override
    public void onError(String error) {
        print("error " + error);
    }

    @Override
    public void onMouseState(AppNotification.AppMouseMode mode) {
        print("mouse mode: show " + mode.isMouseShow() + ", lock " + mode.isMouseLock() + ", relative " + mode.isMouseRelative());
    }

    @Override
    public void onAppResize(AppNotification.AppResize resize) {
        print("app resize " + resize.getWidth() + "x" + resize.getHeight());
    }

    @Override
    public void onAppRequestInput(boolean enable) {
        print("app requests input " + enable);
    }

    @Override
    public void onAppRequestGamepadOutput() {
        print("app requests gamepad output");
    }

    /**
     * Sample input is sent only now, because it travels over the client's data channel.
     */
    @Override
    public void onDataChannelOpen() {
        print("data channel open: sending a key, a mouse move and a text");
        // Converts Android's KEYCODE_A to a Windows key code; a key down followed by a key up so
        // the key is not left held.
        int vkey = WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_A);
        mRtcClient.sendKeyDown(vkey, false);
        mRtcClient.sendKeyUp(vkey);
        mRtcClient.sendMouseMove(640, 360, 10, 5);
        mRtcClient.sendInputText("hello from the example");
    }

    @Override
    public void onDataChannelClose() {
        print("data channel closed");
    }

    @Override
    public void onDataChannelMessage(String msg) {
        print("app message " + msg);
    }

    @Override
    public void onDataChannelMessage(byte[] data) {
        // Binary messages are shown only by their length.
        print("app message of " + data.length + " bytes");
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        print("frame " + videoWidth + "x" + videoHeight);
    }

    @Override
    public void onNoOpreationTimeout() {
        print("no operation timeout");
    }
}
