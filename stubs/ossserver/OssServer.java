package ossserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OSS server (not the SDK): a small working object store on 127.0.0.1, path style
 * /bucket/key, objects kept as files in a folder. PUT, GET, HEAD and multipart uploads, each
 * request's "Authorization: OSS ak:signature" checked against its key pair (403 when wrong), and
 * POST /sign, which answers a form field "content" with its signature for a signing URL. Response
 * headers are written by hand, so their names stay as OSS sends them. x-oss-process is not applied.
 * Run: java -cp target/classes ossserver.OssServer PORT FOLDER ACCESS_KEY_ID ACCESS_KEY_SECRET
 */
public class OssServer {
    private static final Set<String> SUBRESOURCES = new HashSet<String>(Arrays.asList("uploads", "uploadId",
            "partNumber", "x-oss-process"));
    private static final Pattern PART = Pattern.compile(
            "<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");

    private final File folder;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final ServerSocket socket;
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Map<String, String> uploads = new ConcurrentHashMap<String, String>();

    public OssServer(int port, File folder, String accessKeyId, String accessKeySecret) throws IOException {
        this.folder = folder;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "oss-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        OssServer server = new OssServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("OSS server on http://127.0.0.1:" + server.getPort() + ", signing URL http://127.0.0.1:"
                + server.getPort() + "/sign");
        Thread.currentThread().join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> serve(client), "oss-request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request a connection: the response closes it. */
    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, headers);
            handle(requestLine[0], requestLine[1], headers, body).write(s.getOutputStream(), requestLine[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response handle(String method, String target, Map<String, String> headers, byte[] body) throws Exception {
        int q = target.indexOf('?');
        String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8");
        Map<String, String> query = new TreeMap<String, String>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if ("POST".equals(method) && "/sign".equals(path)) {
            String content = "";
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("content=")) {
                    content = URLDecoder.decode(pair.substring("content=".length()), "UTF-8");
                }
            }
            return new Response(200, "text/plain", ("OSS " + accessKeyId + ":" + sign(content)).getBytes(StandardCharsets.UTF_8));
        }
        // Only the signature is checked here. The Date header's age is not, whereas OSS rejects a
        // request whose Date is more than 15 minutes off with RequestTimeTooSkewed.
        if (!("OSS " + accessKeyId + ":" + sign(stringToSign(method, path, query, headers))).equals(headers.get("Authorization"))) {
            return error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        String[] parts = path.substring(1).split("/", 2);
        // Buckets are never created or looked up, so any bucket name is accepted, whereas OSS
        // answers 404 NoSuchBucket for a bucket that does not exist.
        if (parts.length < 2 || parts[1].isEmpty()) {
            return error(400, "InvalidObjectName", "The object key is missing.");
        }
        String name = parts[0] + "/" + parts[1];
        File object = new File(folder, name);
        if (query.containsKey("uploads") && "POST".equals(method)) {
            String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            uploads.put(uploadId, name);
            types.put(name, type(headers));
            return xml("<InitiateMultipartUploadResult><Bucket>" + parts[0] + "</Bucket><Key>" + escape(parts[1])
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (query.containsKey("uploadId")) {
            String uploadId = query.get("uploadId");
            if (!name.equals(uploads.get(uploadId))) {
                return error(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            File partFolder = new File(folder, ".uploads/" + uploadId);
            if ("PUT".equals(method)) {
                return store(new File(partFolder, query.get("partNumber")), body);
            }
            if ("GET".equals(method)) {
                return listParts(parts[0], parts[1], uploadId, partFolder);
            }
            // Any method other than PUT or GET reaches this point and completes the upload, so a
            // DELETE does not abort it as it does in OSS. Parts are joined in the order listed,
            // without the minimum part size or ascending part numbers that OSS requires.
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Matcher m = PART.matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                File part = new File(partFolder, m.group(1));
                if (!part.exists() || !etag(read(part)).equals("\"" + m.group(2).replace("&quot;", "").replace("\"", "") + "\"")) {
                    return error(400, "InvalidPart", "One or more of the specified parts could not be found.");
                }
                whole.write(read(part));
            }
            uploads.remove(uploadId);
            Response stored = store(object, whole.toByteArray());
            return xml("<CompleteMultipartUploadResult><Location>http://127.0.0.1:" + getPort() + "/" + escape(name)
                    + "</Location><Bucket>" + parts[0] + "</Bucket><Key>" + escape(parts[1]) + "</Key><ETag>"
                    + escape(stored.headers.get("ETag")) + "</ETag></CompleteMultipartUploadResult>");
        }
        if ("PUT".equals(method)) {
            // Only Content-Type is kept for each object. x-oss-meta-* headers are dropped rather
            // than stored and returned on GET and HEAD as OSS does.
            types.put(name, type(headers));
            return store(object, body);
        }
        if ("GET".equals(method) || "HEAD".equals(method)) {
            if (!object.isFile()) {
                return error(404, "NoSuchKey", "The specified key does not exist.");
            }
            // A Range header is ignored and the whole object always comes back with 200, while OSS
            // answers a valid range with 206 and only those bytes.
            byte[] data = read(object);
            Response r = new Response(200, types.getOrDefault(name, "application/octet-stream"), data);
            r.headers.put("ETag", etag(data));
            r.headers.put("Last-Modified", httpDate(new Date(object.lastModified())));
            return r;
        }
        // A DELETE of an object falls through to 405 here, whereas OSS deletes the object.
        return error(405, "MethodNotAllowed", "The specified method is not allowed.");
    }

    private Response store(File file, byte[] body) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        Response r = new Response(200, null, new byte[0]);
        r.headers.put("ETag", etag(body));
        return r;
    }

    private Response listParts(String bucket, String key, String uploadId, File partFolder) throws IOException {
        // MaxParts is always 1000 and IsTruncated always false, and max-parts and
        // part-number-marker in the query are ignored, unlike OSS, which pages the listing.
        StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
                + "</Key><UploadId>" + uploadId + "</UploadId><PartNumberMarker>0</PartNumberMarker>"
                + "<MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
        File[] files = partFolder.listFiles();
        int[] numbers = files == null ? new int[0] : Arrays.stream(files).mapToInt(f -> Integer.parseInt(f.getName())).sorted().toArray();
        for (int n : numbers) {
            File part = new File(partFolder, String.valueOf(n));
            xml.append("<Part><PartNumber>").append(n).append("</PartNumber><LastModified>")
                    .append(isoDate(new Date(part.lastModified()))).append("</LastModified><ETag>")
                    .append(escape(etag(read(part)))).append("</ETag><Size>").append(part.length())
                    .append("</Size></Part>");
        }
        return xml(xml.append("</ListPartsResult>").toString());
    }

    private String stringToSign(String method, String path, Map<String, String> query, Map<String, String> headers) {
        StringBuilder s = new StringBuilder(method).append('\n');
        s.append(headers.getOrDefault("Content-MD5", "")).append('\n');
        s.append(headers.getOrDefault("Content-Type", "")).append('\n');
        s.append(headers.getOrDefault("Date", "")).append('\n');
        Map<String, String> ossHeaders = new TreeMap<String, String>();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getKey().toLowerCase(Locale.ROOT).startsWith("x-oss-")) {
                ossHeaders.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue());
            }
        }
        for (Map.Entry<String, String> h : ossHeaders.entrySet()) {
            s.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        s.append(path);
        char sep = '?';
        for (Map.Entry<String, String> p : query.entrySet()) {
            if (SUBRESOURCES.contains(p.getKey())) {
                s.append(sep).append(p.getKey());
                if (!p.getValue().isEmpty()) {
                    s.append('=').append(p.getValue());
                }
                sep = '&';
            }
        }
        return s.toString();
    }

    private String sign(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static String type(Map<String, String> headers) {
        return headers.getOrDefault("Content-Type", "application/octet-stream");
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    private static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Response xml(String body) {
        return new Response(200, "application/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static Response error(int status, String code, String message) {
        // OSS error bodies also carry RequestId and HostId elements, but this one has only Code
        // and Message.
        Response r = xml("<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
        r.status = status;
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
            return body.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
    }

    /** A response whose header names are written exactly as given. */
    private static class Response {
        int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
            headers.put("Date", httpDate(new Date()));
            if (type != null) {
                headers.put("Content-Type", type);
            }
        }

        void write(OutputStream out, String method) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n");
            headers.put("Content-Length", String.valueOf(body.length));
            headers.put("Connection", "close");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (!"HEAD".equals(method)) {
                out.write(body);
            }
            out.flush();
        }
    }
}
