package np;

/**
 * Stand-in for the resource-id decoder that the NP Manager obfuscator adds to an app: the code holds its raw
 * resource ids XOR-ed with the app's key, and d() gives the id back. The key's low half was worked out from the
 * ids BackgroundHomeActivity uses (res/values/public_bghome.xml pins the decoded ids).
 */
public final class NPFog {
    private static final int KEY = 0x03d2d3ce;

    private NPFog() {
    }

    public static int d(int id) {
        return id ^ KEY;
    }
}
