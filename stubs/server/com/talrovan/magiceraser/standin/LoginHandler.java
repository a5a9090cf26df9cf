package com.talrovan.magiceraser.standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /login, headers "Authorization: Bearer <integrity token>" and "X-Platform: android", no body.
 * Reads the verdict the Play Integrity stand-in wrote (base64url JSON, requestDetails: requestPackageName,
 * nonce, timestampMillis), checks the package, that the verdict is at most 10 minutes old and that its nonce
 * was not used before, then answers {"access_token", "iat", "exp"} (seconds). Else 401 {"detail"}.
 */
final class LoginHandler implements Endpoint {
    private static final String PACKAGE = "com.talrovan.magiceraser";
    private static final long MAX_AGE_MS = 10 * 60 * 1000;

    private final StandInServer server;
    private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();

    LoginHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public Reply handle(Call call) throws Exception {
        if (!"POST".equals(call.method)) return Reply.error(405, "POST only");
        if (!"android".equals(call.headers.get("x-platform"))) return Reply.error(400, "Unknown platform");
        String authorization = call.headers.get("authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return Reply.error(401, "Missing integrity token");
        JSONObject details;
        try {
            String verdict = new String(Base64.getUrlDecoder().decode(authorization.substring(7)), StandardCharsets.UTF_8);
            details = new JSONObject(verdict).getJSONObject("requestDetails");
        } catch (Exception e) {
            return Reply.error(401, "Integrity token could not be read");
        }
        if (!PACKAGE.equals(details.optString("requestPackageName"))) return Reply.error(401, "Wrong package");
        long age = System.currentTimeMillis() - details.optLong("timestampMillis");
        if (age < 0 || age > MAX_AGE_MS) return Reply.error(401, "Integrity token expired");
        String nonce = details.optString("nonce");
        if (nonce.isEmpty() || !usedNonces.add(nonce)) return Reply.error(401, "Nonce missing or already used");

        String token = server.newToken();
        long iat = System.currentTimeMillis() / 1000;
        long exp = iat + server.tokenTtlSeconds;
        server.sessions.put(token, exp);
        return Reply.json(200, new JSONObject().put("access_token", token).put("iat", iat).put("exp", exp).toString());
    }
}
