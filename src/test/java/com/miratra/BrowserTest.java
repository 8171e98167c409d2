/*
 * Checks the in-app browser in both forms, MyWebBrowserActivity started by intent and
 * WebBrowserDialog shown over the launched game. Tests drive the WebView through Robolectric's
 * ShadowWebView, calling the chrome client and download listener directly instead of loading real
 * pages. What the browser passes back to the game is read as "nativeWebBrowserCloseClick <n>"
 * lines in the Cocos2dxHelper log. The number is the value given when the browser was built:
 * origFPS 30 for the activity, 12 or 13 for the dialogs.
 */
package com.miratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.GameActivity;
import com.game.GameHost;
import com.xyqlb.lhh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browser, as an activity and as a dialog over the game. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Page address the browser is asked to load; the JS alert title expected later is its scheme
     * and host.
     */
    private static final String URL = "http://127.0.0.1/news.html";
    private GameActivity game;

    @Before
    public void setUp() {
        game = GameHost.launch().get();
    }

    private MyWebBrowserActivity open() {
        // Extras turn the top nav bar on and the bottom toolbar off and keep the close button;
        // origFPS 30 comes back in the close message.
        Intent intent = new Intent(game, MyWebBrowserActivity.class).putExtra("url", URL).putExtra("navBarOn", true)
                .putExtra("toolBarOn", false).putExtra("hideCloseBtn", false).putExtra("origFPS", 30);
        return Robolectric.buildActivity(MyWebBrowserActivity.class, intent).setup().get();
    }

    private static boolean nativeGot(String msg) {
        return GameHost.logged("Cocos2dxHelper").contains(msg);
    }

    private static View closeButton(View root) {
        ViewGroup bg = root.findViewById(R.id.RelativeLayout_bg);
        // The close button is taken as the last child of RelativeLayout_bg, so a view added after
        // it in the layout would change what this returns.
        return bg.getChildAt(bg.getChildCount() - 1);
    }

    @Test
    public void activityShowsThePageWithItsBarsButtonsAndClose() {
        MyWebBrowserActivity browser = open();
        WebView web = browser.findViewById(R.id.webshow);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(URL, shadowWeb.getLastLoadedUrl());
        // The page must get file URL access from neither setting.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.MyLayout_top).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.MyLayout_bottom).getVisibility());

        // canGoBack is set first so the Back button has history to go back through; one goBack
        // call is expected.
        shadowWeb.setCanGoBack(true);
        browser.findViewById(R.id.BackBtn).performClick();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        // Titles reported by the page appear in the WebTitle view.
        shadowWeb.getWebChromeClient().onReceivedTitle(web, "News");
        assertEquals("News", ((TextView) browser.findViewById(R.id.WebTitle)).getText().toString());

        // BrowserBtn opens the current URL outside the app with ACTION_VIEW, started from the game
        // activity rather than the browser.
        browser.findViewById(R.id.BrowserBtn).performClick();
        Intent outside = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(URL, outside.getDataString());

        // A download is handed off as a view intent for the file URL, started from the browser.
        shadowWeb.getDownloadListener().onDownloadStart("http://127.0.0.1/f.apk", "", "", "", 10);
        assertEquals("http://127.0.0.1/f.apk", shadowOf(browser).getNextStartedActivity().getDataString());

        closeButton(browser.getWindow().getDecorView()).performClick();
        assertTrue(browser.isFinishing());
        assertTrue(nativeGot("nativeWebBrowserCloseClick 30"));
    }

    @Test
    public void backKeyClosesTheActivityAndJsDialogsAnswerThePage() {
        MyWebBrowserActivity browser = open();
        WebView web = browser.findViewById(R.id.webshow);
        List<Boolean> answers = new ArrayList<Boolean>();
        // Collects each answer the browser gives the page for a JS dialog.
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());

        // The alert's title is the page's origin, scheme and host without the path; pressing OK
        // answers the page true.
        shadowOf(web).getWebChromeClient().onJsAlert(web, URL, "Saved", new JsResult(receiver));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("http://127.0.0.1", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handling finish before the next dialog is opened.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(web).getWebChromeClient().onJsConfirm(web, URL, "Leave?", new JsResult(receiver));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(confirm).getMessage().toString());
        // The confirm dialog also wires a negative button, but OK is pressed, so both recorded
        // answers are true.
        assertTrue(confirm.getButton(DialogInterface.BUTTON_NEGATIVE).hasOnClickListeners());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, true), answers);

        // The back key closes the activity and reports origFPS 30 to the game, like the close
        // button.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
        assertTrue(nativeGot("nativeWebBrowserCloseClick 30"));
    }

    /**
     * Opens the file chooser for a PNG-only request and returns the intent the browser started; it
     * must be started for result with request code 100, which is how receiveResult routes the
     * answer back.
     */
    private Intent chooseFile(MyWebBrowserActivity browser, List<Uri[]> answers) {
        WebView web = browser.findViewById(R.id.webshow);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/png"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // true means the browser took the callback; answers::add is the callback that receives the
        // chosen Uri array.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params));
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        return started.intent;
    }

    @Test
    public void fileChooserAnswersThePageWithThePickedFileOrTheCameraCapture() throws Exception {
        MyWebBrowserActivity browser = open();
        List<Uri[]> answers = new ArrayList<Uri[]>();

        Intent chooser = chooseFile(browser, answers);
        // The chooser wraps a content intent typed image/png.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://media/1");
        // A picked content Uri comes back to the page as a one-element array.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        chooser = chooseFile(browser, answers);
        // A cancelled pick delivers no answer, so the list stays at one entry.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());

        chooser = chooseFile(browser, answers);
        // An OK result with no data and no photo file created answers the page with null.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertNull(answers.get(1));

        chooser = chooseFile(browser, answers);
        // The camera intent sits in EXTRA_INITIAL_INTENTS with an output file. Creating that file
        // before an OK result without data makes the browser answer with its file Uri and
        // broadcast a media scanner request.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {Uri.fromFile(photo)}, answers.get(2));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(browser).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void dialogShowsThePageClampedToTheScreenAndClosesWithItsId() {
        // Width and height of 100000 exceed any screen, so the window width is expected to be
        // clamped to the display width; this dialog is expected to hide its top bar.
        WebBrowserDialog dialog = new WebBrowserDialog(game, URL, 100000, 100000, false, true, 12, true);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        assertEquals(game.getWindowManager().getDefaultDisplay().getWidth(), dialog.getWindow().getAttributes().width);
        assertEquals(View.GONE, root.findViewById(R.id.MyLayout_top).getVisibility());
        WebView web = root.findViewById(R.id.webshow);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true);
        root.findViewById(R.id.BackBtn).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Refresh reloads the page, so the last loaded URL is still URL.
        root.findViewById(R.id.RefrashBtn).performClick();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        // Closing dismisses the dialog and reports its 12 to the game.
        closeButton(root).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(nativeGot("nativeWebBrowserCloseClick 12"));

        ShadowLog.clear();
        // A second, 300 by 200 dialog is closed with the back key instead and reports its 13.
        dialog = new WebBrowserDialog(game, URL, 300, 200, true, true, 13, false);
        dialog.show();
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(nativeGot("nativeWebBrowserCloseClick 13"));
    }
}
