/*
 * Keeps one ShaderProgram per string key and builds it on first request through ShaderLoader. get
 * knows seven fixed names, each paired with a vertex and fragment file under core/, while load
 * accepts any key together with explicit paths. The preload methods warm the cache ahead of use,
 * and releaseAll deletes every GL program and empties the map so later calls rebuild from scratch.
 * Every call that can build a program needs a current GL context.
 */
package app.gl.shader;

import com.talrovan.magiceraser.utils.graphics.shader.ShaderLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShaderProgramCache {

    /**
     * Keyed by program name; it is filled by both get and load, which share one key space.
     */
    private final Map programs;
    private final ShaderLoader loader;

    public ShaderProgramCache() {
        HashMap programs = new HashMap();
        this.programs = programs;
        this.loader = new ShaderLoader();
    }

    /**
     * Builds one of seven known programs. For example, "blit" loads core/blit.vert and
     * core/blit.frag under the key "blit".
     */
    private ShaderProgram createProgram(String name) {
        if ("default".equals(name)) {
            return loader.loadProgram(name, "core/default.vert", "core/default.frag");
        }
        if ("light".equals(name)) {
            return loader.loadProgram(name, "core/light.vert", "core/light.frag");
        }
        if ("outline".equals(name)) {
            return loader.loadProgram(name, "core/outline.vert", "core/outline.frag");
        }
        if ("blit".equals(name)) {
            return loader.loadProgram(name, "core/blit.vert", "core/blit.frag");
        }
        if ("partial_gen_mask".equals(name)) {
            return loader.loadProgram(name, "core/partial_gen_mask.vert", "core/partial_gen_mask.frag");
        }
        if ("partial_effect".equals(name)) {
            return loader.loadProgram(name, "core/partial_effect.vert", "core/partial_effect.frag");
        }
        if ("partial_mask_viz".equals(name)) {
            return loader.loadProgram(name, "core/partial_mask_viz.vert", "core/partial_mask_viz.frag");
        }
        // Any other key reaches this line, including names that only load has registered. get
        // still returns those from the map first, so they never reach createProgram.
        throw new IllegalArgumentException("Unknown shader program: " + name);
    }

    public void preloadCoreShaders() {
        get("default");
        get("light");
        get("outline");
        get("blit");
    }

    /**
     * Loads the core set and the three partial programs, then the fourteen blend variants, which
     * all share one vertex shader.
     */
    public void preloadBlendShaders() {
        preloadCoreShaders();
        get("partial_gen_mask");
        get("partial_effect");
        get("partial_mask_viz");
        String[] fragments = {"blend/blend_multiply.frag", "blend/blend_screen.frag", "blend/blend_darken.frag",
                "blend/blend_lighten.frag", "blend/blend_difference.frag", "blend/blend_overlay.frag",
                "blend/blend_hardlight.frag", "blend/blend_softlight.frag", "blend/blend_colorburn.frag",
                "blend/blend_colordodge.frag", "blend/blend_hue.frag", "blend/blend_saturation.frag",
                "blend/blend_color.frag", "blend/blend_luminosity.frag"};
        for (int i = 0; i < fragments.length; i++) {
            String fragmentPath = fragments[i];
            // The key is "blend_" plus the whole path, so "blend/blend_multiply.frag" is stored as
            // "blend_blend/blend_multiply.frag", and a caller must use that exact key to fetch it
            // later.
            load("blend_" + fragmentPath, "blend/blend.vert", fragmentPath);
        }
    }

    /**
     * Deletes each GL program before clearing the map. Programs held elsewhere become invalid,
     * while later get or load calls create fresh ones.
     */
    public void releaseAll() {
        Iterator iterator = programs.values().iterator();
        while (iterator.hasNext()) {
            ((ShaderProgram) iterator.next()).delete();
        }
        programs.clear();
    }

    /**
     * On a miss it builds the program and stores it. If createProgram throws, nothing is stored,
     * and the next call tries again.
     */
    public ShaderProgram get(String key) {
        ShaderProgram existing = (ShaderProgram) programs.get(key);
        if (existing != null) {
            return existing;
        }
        ShaderProgram program = createProgram(key);
        programs.put(key, program);
        return program;
    }

    /**
     * On a hit the paths are ignored, so reusing a key with different files returns the first
     * program loaded under that key.
     */
    public ShaderProgram load(String key, String vertPath, String fragPath) {
        ShaderProgram existing = (ShaderProgram) programs.get(key);
        if (existing != null) {
            return existing;
        }
        ShaderProgram program = loader.loadProgram(key, vertPath, fragPath);
        programs.put(key, program);
        return program;
    }
}
