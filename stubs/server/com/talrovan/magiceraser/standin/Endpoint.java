package com.talrovan.magiceraser.standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** One endpoint of the stand-in server: computes a reply from a call. */
public interface Endpoint {
    Reply handle(Call call) throws Exception;

    /** What the client sent. {@code session} is the caller's session token (null on endpoints open to all). */
    final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;
        public final String session;

        Call(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body, String session) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.session = session;
        }
    }

    /** The answer: status, content type and body. */
    final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply bytes(byte[] body) {
            return new Reply(200, "application/octet-stream", body);
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        /** An error with the {"detail": ...} body the app shows. */
        public static Reply error(int status, String detail) {
            return json(status, "{\"detail\":\"" + detail.replace("\"", "'") + "\"}");
        }
    }
}
