package com.talrovan.magiceraser.standin;

/**
 * GET /quota_v1: the caller's session may do 50 jobs; answers {"remaining", "limit", "reset_in"} where
 * remaining = 50 minus the jobs the session did, and reset_in = seconds until the session expires.
 */
final class QuotaHandler implements Endpoint {
    private static final int LIMIT = 50;
    private final StandInServer server;

    QuotaHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public Reply handle(Call call) {
        int used = server.jobs.getOrDefault(call.session, 0);
        long resetIn = Math.max(0, server.sessions.get(call.session) - System.currentTimeMillis() / 1000);
        return Reply.json(200, "{\"remaining\":" + Math.max(0, LIMIT - used) + ",\"limit\":" + LIMIT
                + ",\"reset_in\":" + resetIn + "}");
    }
}
