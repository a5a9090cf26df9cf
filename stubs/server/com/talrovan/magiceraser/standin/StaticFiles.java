package com.talrovan.magiceraser.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * GET of the catalogues and the images they name: the files under stubs/server/resources/standin/static
 * (on the test classpath as /standin/static). In the JSON files every https://<host>.example/ is replaced
 * by this server's base URL, so the URLs they name lead back here. 404 for anything else.
 */
final class StaticFiles {
    private StaticFiles() {
    }

    static Endpoint.Reply get(String path, String baseUrl) throws IOException {
        if (path.contains("..")) return Endpoint.Reply.error(404, "Not found");
        try (InputStream in = StaticFiles.class.getResourceAsStream("/standin/static" + path)) {
            if (in == null) return Endpoint.Reply.error(404, "Not found: " + path);
            byte[] bytes = in.readAllBytes();
            if (path.endsWith(".json")) {
                String json = new String(bytes, StandardCharsets.UTF_8).replaceAll("https://[a-z0-9.-]+\\.example/", baseUrl + "/");
                return Endpoint.Reply.json(200, json);
            }
            return new Endpoint.Reply(200, path.endsWith(".png") ? "image/png" : "application/octet-stream", bytes);
        }
    }
}
