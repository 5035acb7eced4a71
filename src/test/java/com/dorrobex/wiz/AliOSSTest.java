/*
 * Drives the AliOSS module through ModuleHost against a local OssServer that keeps objects under
 * the temporary folder oss, one folder per bucket. Each test inits with an endpoint, bucket bkt
 * and key ak. It then checks the printed answers for upload, resumable upload, download and head
 * calls, and compares stored or downloaded bytes with the 300000 random bytes written to fs/a.bin.
 * Argument errors answer 412, a missing local file 404, and server or file failures 500.
 */
package com.dorrobex.wiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melnerel.keyi.host.ModuleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ossserver.OssServer;

@RunWith(RobolectricTestRunner.class)
public class AliOSSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OssServer server;
    private File fs;
    private String endpoint;
    private ModuleHost host;
    private final byte[] data = new byte[300000];

    @Before
    public void setUp() throws Exception {
        // The server is given key ak and secret sk. The endpoint uses whatever port getPort
        // reports.
        server = new OssServer(0, tmp.newFolder("oss"), "ak", "sk");
        endpoint = "http://127.0.0.1:" + server.getPort();
        fs = tmp.newFolder("fs");
        System.setProperty("fs", fs.getPath());
        // Seed 7 makes the payload the same on every run.
        new Random(7).nextBytes(data);
        Files.write(new File(fs, "a.bin").toPath(), data);
        host = new ModuleHost();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        System.clearProperty("fs");
    }


    /**
     * init("wrong") uses a secret that does not match the server's sk, which
     * serverAndFileFailuresAnswer500 relies on for its signature error.
     */
    private String init(String secret) {
        return "AliOSS.init {\"endpoint\":\"" + endpoint + "\",\"bucketName\":\"bkt\",\"accessKeyId\":\"ak\",\"accessKeySecret\":\"" + secret + "\"}";
    }

    /**
     * This throws IndexOutOfBoundsException when nothing was printed, which fails the test.
     */
    private static String last(List<String> out) {
        return out.get(out.size() - 1);
    }

    @Test
    public void initWithKeyAndSecret() throws Exception {
        assertEquals("[AliOSS.init success {\"msg\":\"初始化成功！\"}]", host.steps(init("sk")).toString());
    }

    @Test
    public void initRejectsMissingParametersAndBadSignUrl() throws Exception {
        // The three calls are a missing secret with no signUrl, an ftp signUrl, and a missing
        // endpoint. Each gives one error answer, in that order.
        List<String> out = host.steps("AliOSS.init {\"endpoint\":\"" + endpoint + "\",\"bucketName\":\"bkt\",\"accessKeyId\":\"ak\"}",
                "AliOSS.init {\"endpoint\":\"" + endpoint + "\",\"bucketName\":\"bkt\",\"signUrl\":\"ftp://x/sign\"}",
                "AliOSS.init {\"bucketName\":\"bkt\",\"signUrl\":\"http://x/sign\"}");
        assertEquals("[AliOSS.init error {\"msg\":\"缺少必要参数！\"}, AliOSS.init error {\"msg\":\"签名URL不合法！\"}, "
                + "AliOSS.init error {\"msg\":\"缺少必要参数！\"}]", out.toString());
    }

    @Test
    public void uploadReportsProgressThenCompletes() throws Exception {
        List<String> out = host.steps(init("sk"), "AliOSS.upload {\"file\":\"fs://a.bin\",\"name\":\"d/a.bin\"}");
        // out.get(0) is the init answer, so index 1 is the first upload answer: a percentage with
        // two decimals, such as 45.67%.
        assertTrue(out.get(1), out.get(1).matches("AliOSS.upload success \\{\"oper\":\"progress\",\"progress\":\"\\d+\\.\\d\\d%\"}"));
        assertTrue(last(out), last(out).matches("AliOSS.upload success \\{\"oper\":\"complete\",\"requestId\":\"\\w+\",\"etag\":\"\\w{32}\"}"));
        // The server stores key d/a.bin as the file oss/bkt/d/a.bin.
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "oss/bkt/d/a.bin").toPath()));
    }

    @Test
    public void initWithSignUrlSignsThroughTheUrl() throws Exception {
        List<String> out = host.steps("AliOSS.init {\"endpoint\":\"" + endpoint + "\",\"bucketName\":\"bkt\",\"signUrl\":\"" + endpoint + "/sign\"}",
                "AliOSS.upload {\"file\":\"fs://a.bin\",\"name\":\"a.bin\"}");
        assertTrue(last(out), last(out).contains("\"oper\":\"complete\""));
    }

    @Test
    public void resumableUploadKeepsRecordAndCompletes() throws Exception {
        List<String> out = host.steps(init("sk"), "AliOSS.resumableUpload {\"file\":\"fs://a.bin\",\"name\":\"r.bin\"}");
        assertTrue(out.get(1), out.get(1).contains("\"oper\":\"progress\""));
        assertTrue(last(out), last(out).matches("AliOSS.resumableUpload success \\{\"oper\":\"complete\",\"requestId\":\"\\w+\"}"));
        // A resumable upload leaves a record folder named oss_record under fs.
        assertTrue(new File(fs, "oss_record").isDirectory());
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "oss/bkt/r.bin").toPath()));
    }

    @Test
    public void getObjectWritesTheFile() throws Exception {
        List<String> out = host.steps(init("sk"), "AliOSS.upload {\"file\":\"fs://a.bin\",\"name\":\"a.bin\"}",
                "AliOSS.getObject {\"objectKey\":\"a.bin\",\"saveAs\":\"fs://copy.bin\"}");
        // JSONObject writes / as \/, so the date part matches a four-digit year, two-digit month
        // and day separated by backslash-slash, then a space and hh:mm:ss.
        assertTrue(last(out), last(out).matches("AliOSS.getObject success \\{\"oper\":\"complete\",\"path\":\".*copy.bin\","
                + "\"contentLength\":300000,\"contentType\":\"[^\"]+\",\"ETag\":\"\\w{32}\",\"lastModified\":\"\\d{4}\\\\/\\d\\d\\\\/\\d\\d \\d\\d:\\d\\d:\\d\\d\"}"));
        // Besides the complete line, the download must report progress of exactly 100.00%.
        assertTrue(out.contains("AliOSS.getObject success {\"oper\":\"progress\",\"progress\":\"100.00%\"}"));
        assertArrayEquals(data, Files.readAllBytes(new File(fs, "copy.bin").toPath()));
    }

    @Test
    public void getHeadGivesMetadata() throws Exception {
        List<String> out = host.steps(init("sk"), "AliOSS.upload {\"file\":\"fs://a.bin\",\"name\":\"a.bin\"}",
                "AliOSS.getHead {\"objectKey\":\"a.bin\"}");
        // The date is 21 characters: 4 year digits, two escaped slashes of 2 characters each, 2
        // month digits, 2 day digits, a space and 8 characters of time.
        assertTrue(last(out), last(out).matches("AliOSS.getHead success \\{\"oper\":\"success\",\"contentLength\":300000,"
                + "\"contentType\":\"[^\"]+\",\"ETag\":\"\\w{32}\",\"lastModified\":\"[\\d\\\\/ :]{21}\"}"));
    }

    @Test
    public void badArgumentsAndAbsentFilesAreRejected() throws Exception {
        // The calls are an upload without name, a resumableUpload of an absent file, a getObject
        // without saveAs and a getHead without objectKey.
        List<String> out = host.steps(init("sk"), "AliOSS.upload {\"file\":\"fs://a.bin\"}",
                "AliOSS.resumableUpload {\"file\":\"fs://none.bin\",\"name\":\"n\"}",
                "AliOSS.getObject {\"objectKey\":\"a.bin\"}", "AliOSS.getHead {}");
        assertEquals("[AliOSS.init success {\"msg\":\"初始化成功！\"}, "
                + "AliOSS.upload error {\"code\":412,\"msg\":\"参数设置不正确！\"}, "
                + "AliOSS.resumableUpload error {\"code\":404,\"msg\":\"file not exists!\"}, "
                + "AliOSS.getObject error {\"code\":412,\"msg\":\"参数设置不正确！\"}, "
                + "AliOSS.getHead error {\"code\":412,\"msg\":\"参数设置不正确！\"}]", out.toString());
    }

    @Test
    public void serverAndFileFailuresAnswer500() throws Exception {
        List<String> out = host.steps(init("sk"), "AliOSS.upload {\"file\":\"fs://a.bin\",\"name\":\"a.bin\"}",
                "AliOSS.getObject {\"objectKey\":\"a.bin\",\"saveAs\":\"fs://no/such/dir/a.bin\"}", init("wrong"),
                "AliOSS.upload {\"file\":\"fs://a.bin\",\"name\":\"x.bin\"}");
        // Saving into a folder that does not exist must produce an error line with code 500.
        assertTrue(out.toString(), out.stream().anyMatch(l -> l.startsWith("AliOSS.getObject error {\"code\":500")));
        assertTrue(last(out), last(out).matches("AliOSS.upload error \\{\"code\":500,\"msg\":\"Error:ServiceException:.*signature.*"));
        // a write that fails mid-download leaves no stream open on the file
        List<String> full = host.steps(init("sk"), "AliOSS.getObject {\"objectKey\":\"a.bin\",\"saveAs\":\"/dev/full\"}");
        // /dev/full rejects every write on Linux, so getObject fails once it starts writing the
        // body.
        assertTrue(last(full), last(full).startsWith("AliOSS.getObject error {\"code\":500"));
        // Each entry of /proc/self/fd links to a file this process holds open, so this part only
        // runs on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("/dev/full", fd.getCanonicalPath());
        }
    }
}
