// Stands in for the cloud services the SDK and the demo app call: the "gauss" OCR/identity API (API_BASE_URL_2 and
// API_BASE_URL of com.garvorix.max_library.net.Api), the invoice reimbursement server (upload_verify_result.json) and
// Aliyun OSS. One JDK HTTP server on 127.0.0.1 and a free port; start() returns "http://127.0.0.1:PORT/", to which a
// test or the README points Api's system properties. Nothing is canned: every answer comes from what the app sent.
//
// Scene format. The OCR and identity answers come from the uploaded image, as the model answers come from the camera
// frame (TensorflowUtils): the image shows one or more QR codes whose text is a JSON object
//   {
//     "tf":     {"<mode>": "<comma-separated values>", ...},  model engine answers (see TensorflowUtils)
//     "ocr":    { ...the data object of the OCR answer... },    OCR endpoints answer {"success":true,"data":<ocr>}
//     "fail":   "<message>",                                   OCR endpoints answer
//                                                              {"success":false,"error_code":"201","message":<fail>}
//     "person": {"name": "<name>", "idCard": "<id number>"}    who the face in a real_auth_sdk image is
//   }
// Every key is optional; with several QR codes the first one holding a key answers for it. An image without any of
// them gets {"success":false,"error_code":"201","message":"图片中未识别到内容"}. The ocr objects are what the beans read,
// e.g. idcard_ocr_sdk {"name":..,"gender":..,...} (idcard/DataBean), vin_code_ocr_sdk {"code":"<VIN>"},
// multiple_invoice_sdk {"res":{"result":[{"type":"10100","details":{"number","code","check_code","pretax_amount",
// "total","date"}}]}}, vrc_ocr_sdk {"res":{...}} (carverify/Res), bank_slips_ocr {"flag":true,"code":..,"msg":..,"res":{..}}.
//
// Endpoints (paths after the base URL; POST bodies as form fields, multipart parts or a JSON object; "token" is the
// token header, which must hold a token this server issued, else {"success":false,"error_code":"401",...}):
//   POST gauss/authorization/token.json   secretKey (non-empty), expiresIn, platformNo -> {"success":true,"data":"<token>"}
//   POST set/identity_verify              JSON {name,idCard,backUrl,time,sign,global,action}, time non-empty
//                                         -> {"success":true,"data":"<base>set/identity_verify/<id>"}
//   GET  set/identity_verify/<id>         -> {"success":true,"data":{"token":"<token>"}}
//   POST set/sendMsg.json                 name, phoneNumber (non-empty), companyName, email, job, description -> {"success":true}
//   POST gauss/sdk/getModel.json          token; productCode (empty: all) -> {"success":true,"data":[{modelCode,url,version}]}
//                                         from models.json beside this file; url points at GET models/<modelCode>.pb here
//   POST gauss/sdk/ios_android_charging.json  token; outSideNo, platformNo, startTime, sign, type -> unpaid
//                                         {"success":false,"error_code":"402",...} unless a test called setPaid(true)
//   POST gauss/api/<ocr>.json             token; multipart "image" or base64 "image" inside the reqData JSON field; the scene
//                                         answer; <ocr> is one of idcard_ocr_sdk, multiple_invoice_sdk, vin_code_ocr_sdk,
//                                         vehicle_ocr_sdk, drivinglicence_ocr, bankcard_ocr, license_plate_ocr_sdk,
//                                         business_card_ocr_v2, vehicle_certificate_ocr, bizlicense_ocr, bank_slips_ocr;
//                                         multiple_invoice_sdk remembers the invoices of its answers
//   POST gauss/api/vrc_ocr_sdk.json       token; as an OCR endpoint, but stores the ocr object and answers
//                                         {"success":true,"data":"<no>"}
//   POST gauss/vrc_ocr/finalResult.json   token; no -> {"success":true,"data":<stored ocr>}, or for an unknown number
//                                         {"success":false,"data":"无效的编号或正在处理",...}
//   POST gauss/api/invoice_verify_sdk.json  token; reqData {no,code,codeLast6,total,createDate,...} compared with the
//                                         invoices multiple_invoice_sdk recognised -> {"success":true,"data":<details>}
//                                         or {"success":false,"error_code":"201","message":...}
//   POST gauss/api/real_auth_sdk.json     token; reqData {image (base64),idCard,name} compared with the scene's "person"
//                                         -> {"success":true,"data":{"code":"200"|"201","msg":..}}
//   POST .../upload_verify_result.json    headers token (issued here) and device_id (non-empty); no, code, ... ->
//                                         {"code":"200","data":<id>} or {"code":"401"|"400","message":..}
//   PUT  <any other path>                 OSS object upload: needs "Authorization: OSS <id>:<signature>" (or an issued
//                                         token header); stores the bytes; GET of the same path returns them.
package com.garvorix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private static final Set<String> OCR = Set.of("idcard_ocr_sdk", "multiple_invoice_sdk", "vin_code_ocr_sdk",
            "vehicle_ocr_sdk", "drivinglicence_ocr", "bankcard_ocr", "license_plate_ocr_sdk", "business_card_ocr_v2",
            "vehicle_certificate_ocr", "bizlicense_ocr", "bank_slips_ocr", "vrc_ocr_sdk");
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> VERIFY_IDS = ConcurrentHashMap.newKeySet();
    private static final Map<String, JsonElement> VRC_RESULTS = new ConcurrentHashMap<>();
    private static final List<JsonObject> INVOICES = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static volatile boolean paid;
    private static HttpServer server;
    private static String base;
    private static JsonArray catalogue;

    private StandInServer() {
    }

    /** Starts the server (once) and returns its base URL "http://127.0.0.1:PORT/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            InputStream in = StandInServer.class.getResourceAsStream("models.json");
            byte[] json = in != null ? in.readAllBytes()
                    : Files.readAllBytes(Paths.get("stubs/com/garvorix/standin/models.json"));
            catalogue = JsonParser.parseString(new String(json, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("models");
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return base;
    }

    /** Stops the server and forgets everything it issued and stored, billing included. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        TOKENS.clear();
        VERIFY_IDS.clear();
        VRC_RESULTS.clear();
        INVOICES.clear();
        OBJECTS.clear();
        paid = false;
    }

    /** Billing: a test that needs the paid path says so; otherwise ios_android_charging answers unpaid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, new Req(ex));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void route(HttpExchange ex, Req r) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.contains("/gauss/")) {
            gauss(ex, r, path.substring(path.indexOf("/gauss/") + 1), name);
        } else if (path.endsWith("/set/identity_verify") && method.equals("POST")) {
            if (r.field("time").isEmpty()) {
                json(ex, obj("success", false, "msg", "缺少time"));
            } else {
                String id = UUID.randomUUID().toString();
                VERIFY_IDS.add(id);
                json(ex, obj("success", true, "msg", "", "data", base + "set/identity_verify/" + id));
            }
        } else if (path.contains("/set/identity_verify/") && method.equals("GET")) {
            if (VERIFY_IDS.contains(name)) {
                json(ex, obj("success", true, "data", obj("token", issueToken())));
            } else {
                json(ex, obj("success", false, "msg", "无效的地址"));
            }
        } else if (path.endsWith("/set/sendMsg.json")) {
            if (r.field("name").isEmpty() || r.field("phoneNumber").isEmpty()) {
                json(ex, obj("success", false, "message", "姓名和电话不能为空"));
            } else {
                json(ex, obj("success", true, "message", ""));
            }
        } else if (path.endsWith("/upload_verify_result.json")) {
            if (!r.tokenOk() || r.header("device_id").isEmpty()) {
                json(ex, obj("code", "401", "message", "token或device_id无效"));
            } else if (r.field("no").isEmpty() || r.field("code").isEmpty()) {
                json(ex, obj("code", "400", "message", "缺少发票号码或代码"));
            } else {
                json(ex, obj("code", "200", "data", SEQ.incrementAndGet(), "message", "上传成功"));
            }
        } else if (method.equals("PUT")) {
            if (!r.header("Authorization").startsWith("OSS ") && !r.tokenOk()) {
                send(ex, 403, "text/plain", "AccessDenied".getBytes(StandardCharsets.UTF_8));
            } else {
                OBJECTS.put(path, r.body);
                send(ex, 200, "text/plain", new byte[0]);
            }
        } else if (method.equals("GET") && OBJECTS.containsKey(path)) {
            send(ex, 200, "application/octet-stream", OBJECTS.get(path));
        } else if (method.equals("GET") && path.contains("/models/") && model(name) != null) {
            JsonObject m = model(name);
            send(ex, 200, "application/octet-stream", ("stand-in model " + m.get("modelCode").getAsString() + " "
                    + m.get("version").getAsString()).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void gauss(HttpExchange ex, Req r, String endpoint, String name) throws IOException {
        if (endpoint.equals("gauss/authorization/token.json")) {
            if (r.field("secretKey").isEmpty()) {
                json(ex, fail("400", "secretKey不能为空"));
            } else {
                json(ex, obj("success", true, "data", issueToken()));
            }
            return;
        }
        if (!r.tokenOk()) {
            json(ex, fail("401", "token无效"));
            return;
        }
        JsonObject req = r.reqData();
        String service = name.replace(".json", "");
        if (endpoint.equals("gauss/sdk/getModel.json")) {
            JsonArray data = new JsonArray();
            for (JsonElement e : catalogue) {
                JsonObject m = e.getAsJsonObject();
                if (r.field("productCode").isEmpty() || r.field("productCode").equals(m.get("productCode").getAsString())) {
                    data.add(obj("modelCode", m.get("modelCode").getAsString(),
                            "url", base + m.get("url").getAsString(), "version", m.get("version").getAsString()));
                }
            }
            json(ex, data.size() == 0 ? fail("201", "没有该产品的模型: " + r.field("productCode"))
                    : obj("success", true, "message", "", "data", data));
        } else if (endpoint.equals("gauss/sdk/ios_android_charging.json")) {
            json(ex, paid ? obj("success", true, "message", "扣费成功")
                    : fail("402", "未开通付费服务: " + r.field("type")));
        } else if (endpoint.equals("gauss/vrc_ocr/finalResult.json")) {
            JsonElement result = VRC_RESULTS.get(r.field("no"));
            json(ex, result != null ? obj("success", true, "data", result)
                    : obj("success", false, "data", "无效的编号或正在处理", "error_code", "201", "message", "无效的编号或正在处理"));
        } else if (endpoint.equals("gauss/api/invoice_verify_sdk.json")) {
            json(ex, verifyInvoice(req));
        } else if (endpoint.equals("gauss/api/real_auth_sdk.json")) {
            List<JsonObject> scene = QrScene.read(QrScene.base64(str(req, "image")));
            JsonElement person = QrScene.find(scene, "person");
            if (person == null || !person.isJsonObject()) {
                json(ex, answer(scene));
            } else if (str(person.getAsJsonObject(), "name").equals(str(req, "name"))
                    && str(person.getAsJsonObject(), "idCard").equals(str(req, "idCard"))) {
                json(ex, obj("success", true, "data", obj("code", "200", "msg", "认证通过")));
            } else {
                json(ex, obj("success", true, "data", obj("code", "201", "msg", "姓名或身份证号与人脸不符")));
            }
        } else if (endpoint.startsWith("gauss/api/") && OCR.contains(service)) {
            byte[] image = r.files.get("image");
            if (image == null && !str(req, "image").isEmpty()) {
                image = QrScene.base64(str(req, "image"));
            }
            if (image == null) {
                json(ex, fail("400", "缺少图片"));
                return;
            }
            JsonObject answer = answer(QrScene.read(image));
            if (answer.get("success").getAsBoolean() && service.equals("vrc_ocr_sdk")) {
                String no = String.valueOf(SEQ.incrementAndGet());
                VRC_RESULTS.put(no, answer.get("data"));
                answer = obj("success", true, "data", no);
            } else if (answer.get("success").getAsBoolean() && service.equals("multiple_invoice_sdk")) {
                JsonObject data = answer.getAsJsonObject("data");
                JsonObject res = data.has("res") ? data.getAsJsonObject("res") : data;
                if (res.has("result")) {
                    for (JsonElement invoice : res.getAsJsonArray("result")) {
                        INVOICES.add(invoice.getAsJsonObject().getAsJsonObject("details"));
                    }
                }
            }
            json(ex, answer);
        } else {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The scene's OCR answer: its "ocr" object, its "fail" text, or no content. */
    private static JsonObject answer(List<JsonObject> scene) {
        JsonElement ocr = QrScene.find(scene, "ocr");
        if (ocr != null) {
            return obj("success", true, "message", "", "data", ocr);
        }
        JsonElement failure = QrScene.find(scene, "fail");
        return fail("201", failure != null ? failure.getAsString() : "图片中未识别到内容");
    }

    /** Compares the sent invoice with the recognised one of the same number and code. */
    private static JsonObject verifyInvoice(JsonObject req) {
        for (JsonObject details : INVOICES) {
            if (!str(details, "number").equals(str(req, "no")) || !str(details, "code").equals(str(req, "code"))) {
                continue;
            }
            StringBuilder differs = new StringBuilder();
            if (!str(details, "check_code").endsWith(str(req, "codeLast6"))) {
                differs.append(" 校验码");
            }
            if (!str(req, "total").isEmpty() && !str(req, "total").equals(str(details, "pretax_amount"))
                    && !str(req, "total").equals(str(details, "total"))) {
                differs.append(" 金额");
            }
            if (!str(req, "createDate").isEmpty() && !str(req, "createDate")
                    .equals(str(details, "date").replace("年", "").replace("月", "").replace("日", ""))) {
                differs.append(" 开票日期");
            }
            return differs.length() == 0 ? obj("success", true, "message", "核验一致", "data", details)
                    : fail("201", "发票信息不一致:" + differs);
        }
        return fail("201", "未查到该发票");
    }

    private static JsonObject model(String fileName) {
        for (JsonElement e : catalogue) {
            String url = e.getAsJsonObject().get("url").getAsString();
            if (url.substring(url.lastIndexOf('/') + 1).equals(fileName)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.add(token);
        return token;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject fail(String code, String message) {
        return obj("success", false, "error_code", code, "message", message);
    }

    /** A JSON object from key, value pairs (String, Boolean, Number or JsonElement values). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else {
                o.addProperty((String) kv[i], (String) v);
            }
        }
        return o;
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A request's fields (query, form, multipart or JSON body) and uploaded files. */
    private static final class Req {
        private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
        final HttpExchange ex;
        final byte[] body;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String type = header("Content-Type");
            if (ex.getRequestMethod().equals("PUT")) {
                return;
            }
            if (type.contains("multipart") || text.startsWith("--")) {
                multipart(text);
            } else if (text.trim().startsWith("{")) {
                JsonObject o = JsonParser.parseString(utf8(text)).getAsJsonObject();
                for (String key : o.keySet()) {
                    fields.put(key, str(o, key));
                }
            } else {
                form(text);
            }
        }

        private void form(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        /** Parts split at the delimiter line the body starts with; text kept byte for byte as ISO-8859-1. */
        private void multipart(String text) {
            int start = text.indexOf("--");
            if (start < 0) {
                return;
            }
            String delimiter = text.substring(start, text.indexOf("\r\n", start));
            for (String part : text.substring(start).split(Pattern.quote(delimiter))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher m = NAME.matcher(split < 0 ? "" : part.substring(0, split));
                if (!m.find()) {
                    continue;
                }
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                if (part.substring(0, split).contains("filename=")) {
                    files.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    fields.put(m.group(1), utf8(content));
                }
            }
        }

        private static String utf8(String latin1) {
            return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }

        String field(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }

        String header(String key) {
            String v = ex.getRequestHeaders().getFirst(key);
            return v == null ? "" : v;
        }

        boolean tokenOk() {
            return TOKENS.contains(header("token"));
        }

        /** The reqData field as a JSON object (empty when absent). */
        JsonObject reqData() {
            String v = field("reqData");
            return v.trim().startsWith("{") ? JsonParser.parseString(v).getAsJsonObject() : new JsonObject();
        }
    }
}
