/*
 * Checks the UzUMShare module against apps installed or opened through ModuleHost. installedQQ
 * follows the installed packages, and QQ and WX login answer with the user fields the opened app
 * returns. shareWebPage reports whether the picked app took the page. Failed or backed-out logins
 * still answer success, with FAILED as the body.
 */
package com.galrolio.umshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnerel.keyi.host.ModuleHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UzUMShareTest {
    /**
     * This is the failed-login body: every user field empty and status false.
     */
    private static final String FAILED = "{\"openId\":\"\",\"accessToken\":\"\",\"nickname\":\"\",\"figureurl_qq_1\":\"\",\"gender\":\"\",\"status\":false}";
    private final ModuleHost host = new ModuleHost();


    @Test
    public void installedQQFollowsTheDevicesPackages() throws Exception {
        assertEquals("[UzUMShare.installedQQ success {\"status\":false}, UzUMShare.installedQQ success {\"status\":true}]",
                host.steps("UzUMShare.installedQQ {}", "install com.tencent.mobileqq", "UzUMShare.installedQQ {}").toString());
    }

    @Test
    public void qqLoginAnsweredGivesTheUser() throws Exception {
        // The reply renames the answer's keys: openid becomes openId, name becomes nickname and
        // iconurl becomes figureurl_qq_1. JSONObject prints / as \/.
        List<String> out = host.steps("install com.tencent.mobileqq", "UzUMShare.QQlogin {}",
                "answer {\"openid\":\"O1\",\"accessToken\":\"T1\",\"name\":\"Ann\",\"iconurl\":\"http://i/1.png\",\"gender\":\"女\"}");
        assertTrue(out.get(0), out.get(0).startsWith("opened com.tencent.mobileqq"));
        assertEquals("UzUMShare.QQlogin success {\"openId\":\"O1\",\"accessToken\":\"T1\",\"nickname\":\"Ann\","
                + "\"figureurl_qq_1\":\"http:\\/\\/i\\/1.png\",\"gender\":\"女\",\"status\":true}", out.get(1));
    }

    @Test
    public void qqLoginBackedOutOrAppMissingFails() throws Exception {
        // Without the QQ package the call answers FAILED at once. With it, backing out of the
        // opened app gives the same body at index 1, after the opened line.
        assertEquals("[UzUMShare.QQlogin success " + FAILED + "]", host.steps("UzUMShare.QQlogin {}").toString());
        List<String> out = host.steps("install com.tencent.mobileqq", "UzUMShare.QQlogin {}", "back");
        assertEquals("UzUMShare.QQlogin success " + FAILED, out.get(1));
    }

    @Test
    public void wxLoginAnswersThroughWXEntryActivity() throws Exception {
        // ModuleHost delivers an answer to a plainly started app through the page package's
        // wxapi.WXEntryActivity, which is the path this test covers.
        List<String> out = host.steps("install com.tencent.mm", "UzUMShare.WXlogin {}",
                "answer {\"openid\":\"W1\",\"accessToken\":\"WT\",\"name\":\"Bob\",\"iconurl\":\"http://i/2.png\",\"gender\":\"男\"}");
        assertTrue(out.get(0), out.get(0).startsWith("opened com.tencent.mm"));
        assertEquals("UzUMShare.WXlogin success {\"openId\":\"W1\",\"accessToken\":\"WT\",\"nickname\":\"Bob\","
                + "\"figureurl_qq_1\":\"http:\\/\\/i\\/2.png\",\"gender\":\"男\",\"status\":true}", out.get(1));
    }

    @Test
    public void shareWebPageReachesThePickedApp() throws Exception {
        String share = "UzUMShare.shareWebPage {\"url\":\"http://e.com/p\",\"title\":\"T\",\"description\":\"D\"}";
        // With nothing installed, tapping QQ in the share dialog answers status false and opens
        // nothing.
        assertEquals("[UzUMShare.shareWebPage success {\"status\":false}]", host.steps(share, "tap QQ").toString());
        List<String> out = host.steps("install com.tencent.mobileqq", share, "tap QQ");
        // With QQ installed, the status line comes first, then the SEND intent to the QQ package
        // carrying the url.
        assertEquals("UzUMShare.shareWebPage success {\"status\":true}", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith("opened com.tencent.mobileqq android.intent.action.SEND")
                && out.get(1).contains("\"url\":\"http:\\/\\/e.com\\/p\""));
    }
}
