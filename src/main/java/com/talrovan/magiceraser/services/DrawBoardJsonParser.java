/*
 * Turns a JSON template document into a DrawBoard populated with material layers. parseDrawBoard
 * reads the canvas size and builds a table from assetId to AssetInfo, with relative URLs resolved
 * against the directory of the source URL. It then passes each layer object to parseLayer, which
 * picks a factory from an explicit or inferred type. Each factory first applies the shared layer
 * properties through applyCommonProps and then its own keys, mostly through the opt* helpers, so
 * absent or malformed values fall back to the material's current values instead of throwing. The
 * class keeps no state: every method is static, and the asset table is passed down explicitly.
 */
package com.talrovan.magiceraser.services;

import android.graphics.Color;
import android.text.TextUtils;

import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.GradientMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.data.models.params.ReflectionParams;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;
import com.talrovan.magiceraser.data.models.params.ShadowParams;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.data.models.sources.font.FontSetSource;
import com.talrovan.magiceraser.data.models.sources.font.FontSource;
import com.talrovan.magiceraser.data.models.sources.font.SystemFontSource;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.data.models.sources.image.NetworkImageSource;
import com.talrovan.magiceraser.effects.hsl.HslParams;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.models.AdjustParams;
import com.talrovan.magiceraser.models.CropParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, with only static members, so it is used through the class itself rather than through
 * instances.
 */
public abstract class DrawBoardJsonParser {

    /**
     * Tells template JSON apart from other content. It returns true only when the text parses as a
     * JSON object that has both a "layers" and a "canvas" key. Null, empty or unparseable input
     * gives false rather than an exception.
     */
    public static boolean isDrawBoardJson(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(content);
            return root.has("layers") && root.has("canvas");
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Works in a fixed order: the asset table first, because the layer factories look assets up by
     * id, then the layers in array order, then the fallback background. Only a content string that
     * is not a JSON object makes this throw; everything inside is read with opt calls. sourceUrl
     * may be null, in which case relative asset paths stay unresolved and the template id can only
     * come from the "id" key.
     */
    public static DrawBoard parseDrawBoard(String content, String sourceUrl) throws JSONException {
        JSONObject root = new JSONObject(content);
        // For a sourceUrl of "a/b/t1/metadata.json" this yields "a/b/t1/", which is later prefixed
        // to every relative asset path.
        String baseAssetUrl = parseBaseAssetUrl(sourceUrl);
        String templateId = trimToNull(root.optString("id", null));
        // An "id" that is missing or only whitespace was turned into null by trimToNull, so the id
        // derived from the URL is used instead; for "a/b/t1/metadata.json" that is "t1".
        if (TextUtils.isEmpty(templateId)) {
            templateId = parseTemplateId(sourceUrl);
        }

        JSONObject canvas = root.optJSONObject("canvas");
        // A missing canvas object gives a 0x0 board, and every layer then receives 0 as its
        // fallback width and height.
        int width = canvas != null ? optRoundedInt(canvas, "width", 0) : 0;
        int height = canvas != null ? optRoundedInt(canvas, "height", 0) : 0;

        DrawBoard board = new DrawBoard(width, height);
        board.setRemoteTemplateId(templateId);
        // The board always receives a non-null base URL, which is empty when none could be
        // derived.
        if (!TextUtils.isEmpty(baseAssetUrl)) {
            board.setBaseAssetUrl(baseAssetUrl);
        }
        else {
            board.setBaseAssetUrl("");
        }

        Map<String, AssetInfo> assets = parseAssets(root.optJSONArray("assets"), baseAssetUrl);
        JSONArray layers = root.optJSONArray("layers");
        boolean hasBackgroundLayer = false;
        if (layers != null) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layerJson = layers.optJSONObject(i);
                if (layerJson == null) {
                    continue;
                }
                // The flag is computed from the raw JSON before parseLayer runs. A layer that
                // looks like a background therefore suppresses the canvas fallback even when its
                // factory returns null, for example a background object with neither an assetId
                // nor a color.
                hasBackgroundLayer = hasBackgroundLayer || isBackgroundLayer(layerJson);
                // Layers with an unknown type or without the matching material block come back
                // null and are skipped, so the board can hold fewer items than the layers array
                // has entries.
                MaterialBase material = parseLayer(layerJson, assets, width, height);
                if (material != null) {
                    board.addItem(material);
                }
            }
        }

        if (!hasBackgroundLayer) {
            // Fall back to canvas.background when no layer provides a background.
            MaterialBase backgroundMaterial = createLegacyBackground(canvas, assets, width, height);
            if (backgroundMaterial != null) {
                board.addItem(backgroundMaterial);
            }
        }

        return board;
    }

    /**
     * Builds the lookup that every factory uses to resolve asset ids. Entries that are not
     * objects, or that lack an assetId, are skipped. A repeated assetId replaces the earlier
     * entry, because put overwrites. The result is never null; it is empty when the array is
     * absent.
     */
    private static Map<String, AssetInfo> parseAssets(JSONArray assetsArray, String baseAssetUrl) {
        Map<String, AssetInfo> result = new HashMap<>();
        if (assetsArray == null) {
            return result;
        }
        for (int i = 0; i < assetsArray.length(); i++) {
            JSONObject assetJson = assetsArray.optJSONObject(i);
            if (assetJson == null) {
                continue;
            }
            String assetId = assetJson.optString("assetId", null);
            if (TextUtils.isEmpty(assetId)) {
                continue;
            }
            // Both URLs are resolved against the base. A missing url or previewUrl stays null, and
            // missing dimensions become 0, which applyAssetToImage treats as unknown.
            result.put(assetId, new AssetInfo(
                resolveUrl(assetJson.optString("url", null), baseAssetUrl),
                resolveUrl(assetJson.optString("previewUrl", null), baseAssetUrl),
                optRoundedInt(assetJson, "width", 0),
                optRoundedInt(assetJson, "height", 0)
            ));
        }
        return result;
    }

    /**
     * Uses the same test that parseLayer uses to infer a type: an explicit "background" type, or
     * else a material object that has a background key.
     */
    private static boolean isBackgroundLayer(JSONObject layer) {
        if (layer == null) {
            return false;
        }
        if ("background".equals(layer.optString("type", ""))) {
            return true;
        }
        JSONObject material = layer.optJSONObject("material");
        return material != null && material.has("background");
    }

    /**
     * An explicit "type" wins. When it is empty, the type is inferred from the first material key
     * found in the order background, brush, image, text, color, gradient, vector, so a material
     * that holds both "image" and "text" is built as an image.
     */
    private static MaterialBase parseLayer(JSONObject layerJson, Map<String, AssetInfo> assets, int canvasWidth, int canvasHeight) {
        JSONObject material = layerJson.optJSONObject("material");
        String type = layerJson.optString("type", "");
        if (TextUtils.isEmpty(type) && material != null) {
            if (material.has("background")) {
                type = "background";
            }
            else if (material.has("brush")) {
                type = "brush";
            }
            else if (material.has("image")) {
                type = "image";
            }
            else if (material.has("text")) {
                type = "text";
            }
            else if (material.has("color")) {
                type = "color";
            }
            else if (material.has("gradient")) {
                type = "gradient";
            }
            else if (material.has("vector")) {
                type = "vector";
            }
        }

        // type is never null here, because optString was given "" as its fallback. Any unmatched
        // value, including an empty type with no recognized material key, falls to default and
        // yields null.
        switch (type) {
            case "background":
                return createBackgroundMaterial(layerJson, material, assets, canvasWidth, canvasHeight);
            case "vector":
                return createVectorMaterial(layerJson, material, canvasWidth, canvasHeight);
            case "image":
                return createImageMaterial(layerJson, material, assets, canvasWidth, canvasHeight);
            case "brush":
                return createBrushMaterial(layerJson, material, assets, canvasWidth, canvasHeight);
            case "text":
                return createTextMaterial(layerJson, material, assets, canvasWidth, canvasHeight);
            case "color":
                return createColorMaterial(layerJson, material, canvasWidth, canvasHeight);
            case "gradient":
                return createGradientMaterial(layerJson, material, canvasWidth, canvasHeight);
            default:
                return null;
        }
    }

    /**
     * An assetId takes priority over a color. A background object with neither gives null, and the
     * caller then adds nothing for this layer.
     */
    private static MaterialBase createBackgroundMaterial(
        JSONObject layerJson,
        JSONObject material,
        Map<String, AssetInfo> assets,
        int canvasWidth,
        int canvasHeight) {

        if (material == null) {
            return null;
        }
        JSONObject background = material.optJSONObject("background");
        if (background == null) {
            return null;
        }

        String assetId = background.optString("assetId", null);
        if (!TextUtils.isEmpty(assetId)) {
            ImageMaterial imageMaterial = new ImageMaterial();
            // Common props run before the asset is applied, so the layer's own size or, failing
            // that, the canvas size is already in place. The asset's dimensions only fill a side
            // that is still 0, which can happen here only on a 0-sized canvas.
            applyCommonProps(imageMaterial, layerJson, canvasWidth, canvasHeight);
            applyAssetToImage(imageMaterial, assets.get(assetId));
            // For background layers, effects are read from the layer's "effects" object rather
            // than from inside the material.
            applyBackgroundEffects(imageMaterial, layerJson.optJSONObject("effects"), assets);
            return imageMaterial;
        }

        if (background.has("color")) {
            // The fallback is Color.TRANSPARENT, so an unreadable color string gives a transparent
            // fill instead of failing the layer.
            int color = optColor(background, "color", Color.TRANSPARENT);
            ColorMaterial colorMaterial = new ColorMaterial(color, canvasWidth, canvasHeight);
            applyCommonProps(colorMaterial, layerJson, canvasWidth, canvasHeight);
            return colorMaterial;
        }

        return null;
    }

    /**
     * Reads the canvas.background form. Only type "color" and type "image" are handled. Any other
     * type, or an image with no assetId, returns null, and the board then gets no background at
     * all.
     */
    private static MaterialBase createLegacyBackground(JSONObject canvas, Map<String, AssetInfo> assets, int canvasWidth, int canvasHeight) {
        if (canvas == null) {
            return null;
        }
        JSONObject background = canvas.optJSONObject("background");
        if (background == null) {
            return null;
        }

        String type = background.optString("type", null);
        if ("color".equals(type)) {
            // The fallback 0 equals Color.TRANSPARENT. optColor returns a fallback unchanged,
            // without passing it through normalizeColor.
            int color = optColor(background, "color", 0);
            ColorMaterial colorMaterial = new ColorMaterial(color, canvasWidth, canvasHeight);
            applyFullCanvasLayout(colorMaterial, canvasWidth, canvasHeight);
            return colorMaterial;
        }

        ImageMaterial imageMaterial = null;
        if ("image".equals(type)) {
            String assetId = background.optString("assetId", null);
            if (TextUtils.isEmpty(assetId)) {
                return null;
            }
            imageMaterial = new ImageMaterial();
            // The layout runs first and fills in the canvas size, so the asset's own dimensions
            // are used only when the canvas side is 0.
            applyFullCanvasLayout(imageMaterial, canvasWidth, canvasHeight);
            applyAssetToImage(imageMaterial, assets.get(assetId));
        }
        return imageMaterial;
    }

    /**
     * Pins the material to the origin with no rotation and fills zero dimensions with the canvas
     * size. A width or height that is already non-zero is kept.
     */
    private static void applyFullCanvasLayout(MaterialBase material, int canvasWidth, int canvasHeight) {
        // Legacy backgrounds sit beneath every other layer.
        material.layerIndex = -1000;
        VisibleParams visibleParams = material.getVisibleParams();
        visibleParams.x = 0f;
        visibleParams.y = 0f;
        visibleParams.rotation = 0f;
        if (visibleParams.width == 0) {
            visibleParams.width = canvasWidth;
        }
        if (visibleParams.height == 0) {
            visibleParams.height = canvasHeight;
        }
    }

    /**
     * Each property falls back to the value already on the freshly constructed material, so keys
     * that are missing keep the VectorShapeMaterial defaults. A missing shapeKind or arrowHeadMode
     * key passes null to fromKey.
     */
    private static MaterialBase createVectorMaterial(JSONObject layerJson, JSONObject materialJson, int canvasWidth, int canvasHeight) {
        if (materialJson == null) {
            return null;
        }
        JSONObject vectorJson = materialJson.optJSONObject("vector");
        if (vectorJson == null) {
            return null;
        }

        VectorShapeMaterial vector = new VectorShapeMaterial();
        applyCommonProps(vector, layerJson, canvasWidth, canvasHeight);
        vector.shapeKind = parseShapeKind(vectorJson.optString("shapeKind", null));

        vector.isStrokeEnabled = vectorJson.optBoolean("isStrokeEnabled", vector.isStrokeEnabled);
        vector.strokeColor = optColor(vectorJson, "strokeColor", vector.strokeColor);
        vector.strokeWidth = optFloat(vectorJson, "strokeWidth", vector.strokeWidth);
        vector.strokeOpacity = optFloat(vectorJson, "strokeOpacity", vector.strokeOpacity);

        vector.isFillEnabled = vectorJson.optBoolean("isFillEnabled", vector.isFillEnabled);
        vector.fillColor = optColor(vectorJson, "fillColor", vector.fillColor);
        vector.fillOpacity = optFloat(vectorJson, "fillOpacity", vector.fillOpacity);

        vector.arrowHeadLength = optFloat(vectorJson, "arrowHeadLength", vector.arrowHeadLength);
        vector.arrowHeadAngleDeg = optFloat(vectorJson, "arrowHeadAngleDeg", vector.arrowHeadAngleDeg);
        vector.arrowHeadMode = parseArrowHeadMode(vectorJson.optString("arrowHeadMode", null));

        vector.zigzagAmplitude = optFloat(vectorJson, "zigzagAmplitude", vector.zigzagAmplitude);
        vector.zigzagWavelength = optFloat(vectorJson, "zigzagWavelength", vector.zigzagWavelength);

        // Anchors replace the existing list only when the array is present. Non-object entries are
        // skipped, and a missing coordinate becomes 0, so {"x":5} gives the point (5, 0).
        JSONArray anchorsJson = vectorJson.optJSONArray("anchors");
        if (anchorsJson != null) {
            List<android.graphics.PointF> anchors = new ArrayList<>();
            for (int i = 0; i < anchorsJson.length(); i++) {
                JSONObject anchorJson = anchorsJson.optJSONObject(i);
                if (anchorJson == null) {
                    continue;
                }
                float x = optFloat(anchorJson, "x", 0f);
                float y = optFloat(anchorJson, "y", 0f);
                anchors.add(new android.graphics.PointF(x, y));
            }
            vector.anchors = anchors;
        }

        // Accepts numbers or numeric strings. Entries that cannot be parsed are dropped, so
        // ["4","x",2] gives [4.0, 2.0]. parseFloatArray, in contrast, keeps a 0 in place of a bad
        // entry.
        JSONArray dashJson = vectorJson.optJSONArray("dashPattern");
        if (dashJson != null) {
            List<Float> pattern = new ArrayList<>();
            for (int i = 0; i < dashJson.length(); i++) {
                Object value = dashJson.opt(i);
                if (value instanceof Number) {
                    pattern.add(((Number) value).floatValue());
                }
                else if (value != null) {
                    try {
                        pattern.add(Float.parseFloat(String.valueOf(value)));
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            vector.dashPattern = pattern;
        }

        return vector;
    }

    /**
     * Applies the common props, sets the image source, then runs a fixed sequence of effect
     * appliers. Each applier reads its own sub-object and does nothing when that object is absent.
     */
    private static MaterialBase createImageMaterial(
        JSONObject layerJson,
        JSONObject material,
        Map<String, AssetInfo> assets,
        int canvasWidth,
        int canvasHeight) {

        if (material == null) {
            return null;
        }
        JSONObject image = material.optJSONObject("image");
        if (image == null) {
            return null;
        }

        ImageMaterial imageMaterial = new ImageMaterial();
        applyCommonProps(imageMaterial, layerJson, canvasWidth, canvasHeight);

        String assetId = image.optString("assetId", null);
        // With no assetId the material gets an empty BitmapSource. An assetId that is not in the
        // table leaves the source as constructed, because applyAssetToImage returns early on a
        // null asset.
        if (!TextUtils.isEmpty(assetId)) {
            applyAssetToImage(imageMaterial, assets.get(assetId));
        }
        else {
            imageMaterial.setSourcePreserveGeometry(new BitmapSource());
        }

        imageMaterial.setGroupName(trimToNull(image.optString("groupName", null)));
        imageMaterial.setForeground(image.optBoolean("isPrimaryForegroundImage", false));

        applyAdjust(imageMaterial, image.optJSONObject("adjust"));
        applyCrop(imageMaterial, image.optJSONObject("crop"));
        // Border and outline write into the same VisibleParams that applyCommonProps already
        // filled from the layer's visibleParams. An enabled outline block here therefore overrides
        // the outline fields copied there.
        applyShadow(imageMaterial.getShadowParams(), image.optJSONObject("shadow"));
        applyBorder(imageMaterial.getVisibleParams(), image.optJSONObject("border"));
        applyOutline(imageMaterial.getVisibleParams(), image.optJSONObject("outline"));
        applyFilter(imageMaterial, image.optJSONObject("filter"), assets);
    applyBlur(imageMaterial.getVisibleParams(), image.optJSONObject("blur"));
    applyReflection(imageMaterial.getReflectionParams(), image.optJSONObject("reflection"));
    applyReshape(imageMaterial.getReshapeParams(), image.optJSONObject("reshape"));
    applyHsl(imageMaterial.getHslParams(), image.optJSONObject("hsl"));
    applySourceCrop(imageMaterial, image.optJSONObject("sourceCrop"));
    applyWbPicker(imageMaterial, image.optJSONObject("wbPicker"));
    applyPartialEdits(imageMaterial, image.optJSONArray("partialEdit"));

        // -1 stands for an absent key. Non-negative codes are matched by textureTypeFromCode, and
        // a code that matches nothing gives NONE.
        int textureType = image.optInt("textureType", -1);
        if (textureType >= 0) {
            imageMaterial.setTextureType(textureTypeFromCode(textureType));
        }

        // The level is set only when the key exists, so the material keeps its own level
        // otherwise. A non-numeric value gives 100.
        if (image.has("textureLevel")) {
            imageMaterial.setTextureLevel(image.optInt("textureLevel", 100));
        }

        return imageMaterial;
    }

    /**
     * Reuses the image asset path for the brush bitmap and then loads the recorded strokes.
     */
    private static MaterialBase createBrushMaterial(
        JSONObject layerJson,
        JSONObject material,
        Map<String, AssetInfo> assets,
        int canvasWidth,
        int canvasHeight) {

        if (material == null) {
            return null;
        }
        JSONObject brushJson = material.optJSONObject("brush");
        if (brushJson == null) {
            return null;
        }

        BrushMaterial brush = new BrushMaterial();
        applyCommonProps(brush, layerJson, canvasWidth, canvasHeight);

        String assetId = brushJson.optString("assetId", null);
        if (!TextUtils.isEmpty(assetId)) {
            applyAssetToImage(brush, assets.get(assetId));
        }
        else {
            brush.setSourcePreserveGeometry(new BitmapSource());
        }

        brush.setGroupName(trimToNull(brushJson.optString("groupName", null)));
        // A drawing layer defaults to true, flattened to false and render scale to 1. A missing
        // brush canvas size becomes 0.
        brush.isDrawingLayer = brushJson.optBoolean("isDrawingLayer", true);
        brush.isFlattened = brushJson.optBoolean("isFlattened", false);
        brush.brushCanvasWidth = (float) brushJson.optDouble("canvasWidth", 0);
        brush.brushCanvasHeight = (float) brushJson.optDouble("canvasHeight", 0);
        brush.brushRenderScale = (float) brushJson.optDouble("renderScale", 1.0f);

        JSONObject drawBounds = brushJson.optJSONObject("drawBounds");
        if (drawBounds != null) {
            // Bounds are replaced only when the object is present; any missing side becomes 0.
            brush.brushDrawBounds.set(
                (float) drawBounds.optDouble("left", 0),
                (float) drawBounds.optDouble("top", 0),
                (float) drawBounds.optDouble("right", 0),
                (float) drawBounds.optDouble("bottom", 0)
            );
        }

        parseBrushStrokes(brush, brushJson.optJSONArray("strokes"));
        // Strokes are marked for re-rendering only when the brush is not flattened and at least
        // one stroke was loaded.
        brush.strokesRenderDirty = !brush.isFlattened && !brush.strokes.isEmpty();
        return brush;
    }

    /**
     * Clears the existing strokes first, so a missing strokes array leaves the brush with none.
     * Only a null brush returns without clearing.
     */
    private static void parseBrushStrokes(BrushMaterial brush, JSONArray strokesJson) {
        if (brush == null) {
            return;
        }
        brush.strokes.clear();
        if (strokesJson == null) {
            return;
        }

        for (int i = 0; i < strokesJson.length(); i++) {
            JSONObject strokeObj = strokesJson.optJSONObject(i);
            if (strokeObj == null) continue;

            BrushMaterial.BrushStroke stroke = new BrushMaterial.BrushStroke();

            // Points and pressures are read independently, so their counts can differ; nothing
            // here pairs them by index. A non-object point entry is skipped.
            JSONArray pointsArr = strokeObj.optJSONArray("points");
            if (pointsArr != null) {
                for (int j = 0; j < pointsArr.length(); j++) {
                    JSONObject pObj = pointsArr.optJSONObject(j);
                    if (pObj != null) {
                        stroke.points.add(new BrushMaterial.PointF(
                            (float) pObj.optDouble("x", 0),
                            (float) pObj.optDouble("y", 0)
                        ));
                    }
                }
            }

            JSONArray pressuresArr = strokeObj.optJSONArray("pressures");
            if (pressuresArr != null) {
                for (int j = 0; j < pressuresArr.length(); j++) {
                    // A pressure entry that is not numeric becomes 1.0, so this list keeps its
                    // length, unlike points.
                    stroke.pressures.add((float) pressuresArr.optDouble(j, 1.0));
                }
            }

            String modeStr = strokeObj.optString("renderMode", null);
            if (modeStr != null) {
                try {
                    // valueOf matches constant names exactly, case included. An unknown name is
                    // swallowed and the stroke keeps its default mode; the tool below is handled
                    // the same way.
                    stroke.renderMode = BrushMaterial.BrushStrokeRenderMode.valueOf(modeStr);
                }
                catch (IllegalArgumentException ignored) {
                }
            }

            String toolStr = strokeObj.optString("tool", null);
            if (toolStr != null) {
                try {
                    stroke.tool = BrushMaterial.BrushTool.valueOf(toolStr);
                }
                catch (IllegalArgumentException ignored) {
                }
            }

            // A missing key gives width 1, full opacity, black, no spacing, jitter, spread or
            // dash, and a random scale range of 1 to 1.
            stroke.width = optFloat(strokeObj, "width", 1f);
            stroke.minWidth = optFloat(strokeObj, "minWidth", 0f);
            stroke.opacity = optFloat(strokeObj, "opacity", 1f);
            stroke.color = optColor(strokeObj, "color", Color.BLACK);
            stroke.spacing = optFloat(strokeObj, "spacing", 0f);
            stroke.jitter = optFloat(strokeObj, "jitter", 0f);
            stroke.spreadMin = optFloat(strokeObj, "spreadMin", 0f);
            stroke.spreadMax = optFloat(strokeObj, "spreadMax", 0f);
            stroke.randomScaleEnabled = strokeObj.optBoolean("randomScaleEnabled", false);
            stroke.randomScaleMin = optFloat(strokeObj, "randomScaleMin", 1f);
            stroke.randomScaleMax = optFloat(strokeObj, "randomScaleMax", 1f);
            stroke.dashLength = optFloat(strokeObj, "dashLength", 0f);
            stroke.followsStroke = strokeObj.optBoolean("followsStroke", true);
            stroke.forceUpright = strokeObj.optBoolean("forceUpright", false);
            stroke.randomRotation = strokeObj.optBoolean("randomRotation", false);
            stroke.usesTint = strokeObj.optBoolean("usesTint", false);

            JSONArray stampAssetsJson = strokeObj.optJSONArray("stampAssetNames");
            if (stampAssetsJson != null) {
                // The list is replaced only when the array is present, and entries that come back
                // null are skipped.
                stroke.stampAssetNames = new ArrayList<>(stampAssetsJson.length());
                for (int j = 0; j < stampAssetsJson.length(); j++) {
                    String assetName = stampAssetsJson.optString(j, null);
                    if (assetName != null) {
                        stroke.stampAssetNames.add(assetName);
                    }
                }
            }

            stroke.outlineEnabled = strokeObj.optBoolean("outlineEnabled", false);
            stroke.outlineSize = optFloat(strokeObj, "outlineSize", 0f);
            stroke.outlineBlur = optFloat(strokeObj, "outlineBlur", 0f);
            stroke.outlineSmooth = optFloat(strokeObj, "outlineSmooth", 0f);
            // The outline color fallback 0 is transparent; the outline type is read as a plain int
            // with no rounding.
            stroke.outlineColor = optColor(strokeObj, "outlineColor", 0);
            stroke.outlineType = strokeObj.optInt("outlineType", 0);

            brush.strokes.add(stroke);
        }
    }

    /**
     * The color defaults to 0, i.e. transparent. The constructor gets the canvas size;
     * applyCommonProps then applies the layer's own geometry.
     */
    private static MaterialBase createColorMaterial(JSONObject layerJson, JSONObject material, int canvasWidth, int canvasHeight) {
        if (material == null) {
            return null;
        }
        JSONObject color = material.optJSONObject("color");
        if (color == null) {
            return null;
        }

        int rgb = optColor(color, "color", 0);
        ColorMaterial colorMaterial = new ColorMaterial(rgb, canvasWidth, canvasHeight);
        applyCommonProps(colorMaterial, layerJson, canvasWidth, canvasHeight);
        return colorMaterial;
    }

    /**
     * Missing colors give 0 (transparent), and a missing angle gives 0.
     */
    private static MaterialBase createGradientMaterial(JSONObject layerJson, JSONObject material, int canvasWidth, int canvasHeight) {
        if (material == null) {
            return null;
        }
        JSONObject gradient = material.optJSONObject("gradient");
        if (gradient == null) {
            return null;
        }

        int startColor = optColor(gradient, "startColor", 0);
        int endColor = optColor(gradient, "endColor", 0);
        float angle = optFloat(gradient, "angle", 0);

        GradientMaterial gradientMaterial = new GradientMaterial(
            startColor,
            endColor,
            angle,
            canvasWidth,
            canvasHeight
        );
        applyCommonProps(gradientMaterial, layerJson, canvasWidth, canvasHeight);
        return gradientMaterial;
    }

    /**
     * Fills TextParams key by key, then derives URLs and a font source from them, then applies
     * outline, shadow and reflection, and finally the text box width.
     */
    private static MaterialBase createTextMaterial(
        JSONObject layerJson,
        JSONObject material,
        Map<String, AssetInfo> assets,
        int canvasWidth,
        int canvasHeight) {

        if (material == null) {
            return null;
        }
        JSONObject text = material.optJSONObject("text");
        if (text == null) {
            return null;
        }

        TextMaterial textMaterial = new TextMaterial();
        applyCommonProps(textMaterial, layerJson, canvasWidth, canvasHeight);

        TextParams params = textMaterial.getTextParams();
        // An absent "text" key keeps the default content of TextParams.
        params.text = text.optString("text", params.text);
        // These four font fields get no defaults from the params: a missing key sets them to null.
        // fontStyle, in contrast, keeps its existing value when absent.
        params.fontName = trimToNull(text.optString("fontName", null));
        params.fontSetName = trimToNull(text.optString("fontSetName", null));
        params.fileName = trimToNull(text.optString("fileName", null));
        params.folderName = trimToNull(text.optString("folderName", null));
        params.fontStyle = trimToNull(text.optString("fontStyle", params.fontStyle));

        // Runs only when no font set is named. A fontName such as "Sample-Bold" becomes the font
        // set "sample" with style "bold".
        if (params.fontSetName == null) {
            inferFontStyle(params);
        }

        // optFloatOrNull lets an explicit 0 through, while an absent or unparseable value keeps
        // the default size.
        Float fontSizeValue = optFloatOrNull(text, "fontSize");
        if (fontSizeValue != null) {
            params.fontSize = fontSizeValue;
        }

        params.curveEnabled = text.optBoolean("curveEnabled", params.curveEnabled);
        params.curve = text.optInt("curve", params.curve);
        // The gravity and fill type strings map to codes. An absent key resets them to 1 (center)
        // and 0 (pure color) rather than keeping the params' values.
        params.gravity = parseGravity(text.optString("gravity", null));
        params.fillType = parseFillType(text.optString("fillType", null));
        params.textColor = optColor(text, "textColor", params.textColor);
        // Absent gradient arrays become empty arrays, not null.
        params.gradientColors = parseColorArray(text.optJSONArray("gradientColors"));
        params.gradientPositions = parseFloatArray(text.optJSONArray("gradientPositions"));
        params.gradientAngle = optFloat(text, "gradientAngle", params.gradientAngle);

        params.letterSpacing = optFloat(text, "letterSpacing", params.letterSpacing);
        params.lineSpacing = optFloat(text, "lineSpacing", params.lineSpacing);
        params.textVersion = text.optInt("textVersion", params.textVersion);
        params.isDefTextContent = text.optBoolean("isDefTextContent", params.isDefTextContent);

        params.backgroundColor = optColor(text, "backgroundColor", params.backgroundColor);
        params.backgroundOpacity = optFloat(text, "backgroundOpacity", params.backgroundOpacity);
        params.backgroundRadius = optFloat(text, "backgroundRadius", params.backgroundRadius);
        // Only one padding value is stored, the largest of the four sides given. Top 4 and left 10
        // give 10; when no side is present the existing value is kept.
        params.backgroundPaddingTop = resolveBackgroundPadding(text, params.backgroundPaddingTop);
        params.backgroundShape = text.optInt("backgroundShape", params.backgroundShape);

        params.underline = text.optBoolean("underline", params.underline);
        params.strikethrough = text.optBoolean("strikethrough", params.strikethrough);
        // When present, textFormat overrides the underline and strikethrough flags read just above
        // and replaces fontStyle, including any style inferred from the font name.
        if (text.has("textFormat")) {
            applyTextFormat(params, text.optInt("textFormat", 0));
        }

        // The thumbnail prefers the asset's previewUrl and falls back to its url. An unknown asset
        // id leaves thumbUrl untouched.
        String thumbAssetId = text.optString("thumbAssetId", null);
        if (!TextUtils.isEmpty(thumbAssetId)) {
            AssetInfo asset = assets.get(thumbAssetId);
            if (asset != null) {
                params.thumbUrl = trimToNull(asset.previewUrl != null ? asset.previewUrl : asset.url);
            }
        }

        // The image asset sets imageUrl and fills the thumbnail only if the thumb asset did not
        // already provide one.
        String imageAssetId = text.optString("imageAssetId", null);
        if (!TextUtils.isEmpty(imageAssetId)) {
            AssetInfo asset = assets.get(imageAssetId);
            if (asset != null) {
                params.imageUrl = trimToNull(asset.url);
                if (params.thumbUrl == null) {
                    params.thumbUrl = trimToNull(asset.previewUrl != null ? asset.previewUrl : asset.url);
                }
            }
        }

        // resolveFontSource falls back to a default system font, so it returns null only for null
        // params.
        FontSource fontSource = resolveFontSource(params);
        if (fontSource != null) {
            textMaterial.setFontSource(fontSource);
        }

        // The text outline uses its own gating; an enabled block overrides the outline values that
        // applyCommonProps copied from visibleParams.
        applyTextOutline(textMaterial.getVisibleParams(), text.optJSONObject("outline"));
        applyShadow(textMaterial.getShadowParams(), text.optJSONObject("shadow"));
        // Blur is forced to 0 after applyShadow, so any shadow blur in the JSON is discarded for
        // text.
        textMaterial.getShadowParams().blur = 0f;
        applyReflection(textMaterial.getReflectionParams(), text.optJSONObject("reflection"));

        // visibleParams is read again because applyCommonProps replaced a 0 width with the canvas
        // width, so the material can no longer show whether a width was given. Only an explicit
        // positive width sets the text box.
        JSONObject visibleParams = layerJson.optJSONObject("visibleParams");
        float explicitTextWidth = optFloat(visibleParams, "width", 0f);
        if (explicitTextWidth > 0f) {
            textMaterial.setTextBoxWidth(explicitTextWidth);
        }

        // Called last so that the material receives the params after every edit above.
        textMaterial.setTextParams(params);
        return textMaterial;
    }

    /**
     * Shared by every factory. layerIndex keeps the material's value when absent, and visibility
     * defaults to visible, unlocked and not replaceable. The blend mode is set only when
     * non-blank, and the intensity only when the key exists, with 1.0 used for an unparseable
     * value.
     */
    private static void applyCommonProps(MaterialBase material, JSONObject layerJson, int canvasWidth, int canvasHeight) {
        material.layerIndex = layerJson.optInt("layerIndex", material.layerIndex);

        JSONObject visibleParams = layerJson.optJSONObject("visibleParams");
        applyVisibleParams(material.getVisibleParams(), visibleParams);

        material.setVisible(layerJson.optBoolean("visible", true));
        material.setLocked(layerJson.optBoolean("locked", false));
        material.setReplaceable(layerJson.optBoolean("replaceable", false));

        String blendMode = trimToNull(layerJson.optString("blendMode", null));
        if (blendMode != null) {
            material.setBlendMode(blendMode);
        }

        if (layerJson.has("blendIntensity")) {
            material.setBlendIntensity(optFloat(layerJson, "blendIntensity", 1.0f));
        }

        // Zero dimensions left after applying visibleParams take the canvas size, so a layer with
        // no size on a 1080x1920 canvas becomes 1080x1920.
        VisibleParams output = material.getVisibleParams();
        if (output.width == 0) {
            output.width = canvasWidth;
        }
        if (output.height == 0) {
            output.height = canvasHeight;
        }
    }

    /**
     * Each key falls back to the target's current value. Width, height and the outline and glow
     * values are rounded to ints, so 99.6 becomes 100.
     */
    private static void applyVisibleParams(VisibleParams target, JSONObject visibleParams) {
        if (visibleParams == null) {
            return;
        }

        target.alpha = optFloat(visibleParams, "alpha", target.alpha);
        target.hFlip = visibleParams.optBoolean("hFlip", target.hFlip);
        target.vFlip = visibleParams.optBoolean("vFlip", target.vFlip);

        target.x = optFloat(visibleParams, "x", target.x);
        target.y = optFloat(visibleParams, "y", target.y);
        target.width = optRoundedInt(visibleParams, "width", target.width);
        target.height = optRoundedInt(visibleParams, "height", target.height);
        target.scaleX = optFloat(visibleParams, "scaleX", target.scaleX);
        target.scaleY = optFloat(visibleParams, "scaleY", target.scaleY);
        target.rotation = optFloat(visibleParams, "rotation", target.rotation);

        target.outlineColor = optColor(visibleParams, "outlineColor", target.outlineColor);
        target.outlineThickness = optRoundedInt(visibleParams, "outlineThickness", target.outlineThickness);
        target.outlineType = optRoundedInt(visibleParams, "outlineType", target.outlineType);
        target.outlineBlur = optRoundedInt(visibleParams, "outlineBlur", target.outlineBlur);
        target.outlineSmooth = optRoundedInt(visibleParams, "outlineSmooth", target.outlineSmooth);
        target.outlineDistance = optRoundedInt(visibleParams, "outlineDistance", target.outlineDistance);
        target.glowSize = optRoundedInt(visibleParams, "glowSize", target.glowSize);
        target.cornerRadius = optFloat(visibleParams, "cornerRadius", target.cornerRadius);
    }

    /**
     * Converts JSON values in -100..100 into the ranges stored by AdjustParams. Most map linearly
     * onto 0..100; highLight goes through optPositiveAdjust and shadow through
     * optNonNegativeAdjust. Absent keys keep the current values unmapped.
     */
    private static void applyAdjust(MaterialBase material, JSONObject adjust) {
        if (adjust == null) {
            return;
        }

        AdjustParams params = material.getAdjustParams();
        params.setBrightness(optNormalizedAdjust(adjust, "brightness", params.getBrightness()));
        params.setExposure(optNormalizedAdjust(adjust, "exposure", params.getExposure()));
        params.setContrast(optNormalizedAdjust(adjust, "contrast", params.getContrast()));
        params.setSaturation(optNormalizedAdjust(adjust, "saturation", params.getSaturation()));
        params.setHighLight(optPositiveAdjust(adjust, "highLight", params.getHighLight()));
        params.setShadow(optNonNegativeAdjust(adjust, "shadow", params.getShadow()));
        params.setTemperature(optNormalizedAdjust(adjust, "temperature", params.getTemperature()));
        params.setSharpen(optNormalizedAdjust(adjust, "sharpen", params.getSharpen()));
        params.setVignette(optNormalizedAdjust(adjust, "vignette", params.getVignette()));
        params.setTint(optNormalizedAdjust(adjust, "tint", params.getTint()));
        params.setFade(optNormalizedAdjust(adjust, "fade", params.getFade()));
        params.setGrain(optNormalizedAdjust(adjust, "grain", params.getGrain()));
        params.setAmbiance(optNormalizedAdjust(adjust, "ambiance", params.getAmbiance()));
    }

    /**
     * Blur is treated as enabled when the key is missing. A disabled block zeroes the radius,
     * amount and pixel size but leaves the type, angle and center as they were.
     */
    private static void applyBlur(VisibleParams target, JSONObject blurJson) {
        if (target == null || blurJson == null) return;

        if (!blurJson.optBoolean("enabled", true)) {
            target.blurRadius = 0f;
            target.blurAmount = 0f;
            target.blurPixelSize = 0f;
            return;
        }

        String type = trimToNull(blurJson.optString("type", null));
        if (type != null) {
            target.blurType = type;
        }

        // -1 stands for absent: a missing or negative radius or amount keeps the current value
        // instead of writing a negative one.
        float radius = optFloat(blurJson, "radius", -1f);
        if (radius >= 0f) {
            target.blurRadius = radius;
        }

        float amount = optFloat(blurJson, "amount", -1f);
        if (amount >= 0f) {
            target.blurAmount = amount;
        }

        target.blurAngle = optFloat(blurJson, "angle", target.blurAngle);
        target.blurCenterX = optFloat(blurJson, "centerX", target.blurCenterX);
        target.blurCenterY = optFloat(blurJson, "centerY", target.blurCenterY);
        target.blurPixelSize = optFloat(blurJson, "pixelSize", target.blurPixelSize);

        // Pixel size is kept only when the radius or amount is positive. With radius 0, amount 0
        // and pixelSize 8, the stored pixel size is 0.
        if (Math.max(target.blurRadius, target.blurAmount) <= 0f) {
            target.blurPixelSize = 0f;
        }
    }

    private static void applyReflection(ReflectionParams target, JSONObject reflectionJson) {
        if (target == null || reflectionJson == null) return;

        // Field-by-field merge: each missing key keeps the target's current value.
        target.enabled = reflectionJson.optBoolean("enabled", target.enabled);
        target.gradient = optFloat(reflectionJson, "gradient", target.gradient);
        target.opacity = optFloat(reflectionJson, "opacity", target.opacity);
        target.distance = optFloat(reflectionJson, "distance", target.distance);
    }

    private static void applyReshape(ReshapeParams target, JSONObject reshapeJson) {
        if (target == null || reshapeJson == null) return;

        JSONArray strokesJson = reshapeJson.optJSONArray("strokes");
        // An absent or empty strokes array leaves the existing reshape untouched. A non-empty
        // array resets the target and then appends the strokes in order.
        if (strokesJson == null || strokesJson.length() == 0) return;

        target.reset();
        for (int i = 0; i < strokesJson.length(); i++) {
            JSONObject strokeJson = strokesJson.optJSONObject(i);
            if (strokeJson == null) continue;

            ReshapeMode mode = ReshapeMode.PUSH;
            // The code is looked up in reverse through reshapeModeToCode. An absent key (-1), or a
            // code with no matching mode, leaves PUSH; a code of 4 gives TWIRL.
            int modeCode = strokeJson.optInt("mode", -1);
            for (ReshapeMode candidate : ReshapeMode.values()) {
                if (reshapeModeToCode(candidate) == modeCode) {
                    mode = candidate;
                    break;
                }
            }

            target.append(new ReshapeStroke(
                optFloat(strokeJson, "centerX", 0f),
                optFloat(strokeJson, "centerY", 0f),
                optFloat(strokeJson, "deltaX", 0f),
                optFloat(strokeJson, "deltaY", 0f),
                optFloat(strokeJson, "radius", 0f),
                optFloat(strokeJson, "strength", 0f),
                mode
            ));
        }
    }

    private static void applyHsl(HslParams target, JSONObject hslJson) {
        if (target == null || hslJson == null) return;

        JSONArray values = hslJson.optJSONArray("values");
        if (values == null) return;

        // At most target.values.length entries are copied. Extra entries are ignored, a shorter
        // array leaves the trailing values unchanged, and a non-numeric entry becomes 0.5.
        int count = Math.min(values.length(), target.values.length);
        for (int i = 0; i < count; i++) {
            target.values[i] = (float) values.optDouble(i, 0.5);
        }
    }

    private static void applySourceCrop(ImageMaterial material, JSONObject sourceCropJson) {
        if (material == null || sourceCropJson == null) return;

        // The crop is replaced only when the object is present, and missing keys give the full
        // unit rectangle (0, 0, 1, 1) with no rotation.
        JSONObject cropJson = sourceCropJson.optJSONObject("crop");
        if (cropJson != null) {
            CropParams sourceCrop = new CropParams();
            sourceCrop.x = optFloat(cropJson, "x", 0f);
            sourceCrop.y = optFloat(cropJson, "y", 0f);
            sourceCrop.width = optFloat(cropJson, "width", 1f);
            sourceCrop.height = optFloat(cropJson, "height", 1f);
            sourceCrop.rotation = optFloat(cropJson, "rotation", 0f);
            material.setSourceCropParams(sourceCrop);
        }

        // The preset, rotation and flips are set on every call, so absent keys reset them to
        // "FREE", 0 and false.
        material.setSourceCropPreset(sourceCropJson.optString("preset", "FREE"));
        material.setSourceCropRotationDegrees(sourceCropJson.optInt("rotation", 0));
        material.setSourceCropFlipHorizontal(sourceCropJson.optBoolean("flipH", false));
        material.setSourceCropFlipVertical(sourceCropJson.optBoolean("flipV", false));
    }

    private static void applyWbPicker(ImageMaterial material, JSONObject wbJson) {
        if (material == null || wbJson == null) return;

        // -1 stands for absent: both coordinates must be present and non-negative before the point
        // is set.
        float normalizedX = optFloat(wbJson, "x", -1f);
        float normalizedY = optFloat(wbJson, "y", -1f);
        if (normalizedX >= 0f && normalizedY >= 0f) {
            material.setWbPickerPoint(normalizedX, normalizedY);
        }
    }

    /**
     * Replaces the material's point list whenever the array is present, even when it is empty or
     * holds no objects.
     */
    private static void applyPartialEdits(ImageMaterial material, JSONArray pointsJson) {
        if (material == null || pointsJson == null) return;

        List<ControlPoint> points = new ArrayList<>(pointsJson.length());
        for (int i = 0; i < pointsJson.length(); i++) {
            JSONObject json = pointsJson.optJSONObject(i);
            if (json == null) continue;

            ControlPoint point = new ControlPoint();
            // Missing values become 0, except scope, which defaults to 0.5.
            point.posX = optFloat(json, "posX", 0f);
            point.posY = optFloat(json, "posY", 0f);
            point.scope = optFloat(json, "scope", 0.5f);
            point.brightness = optFloat(json, "brightness", 0f);
            point.contrast = optFloat(json, "contrast", 0f);
            point.saturation = optFloat(json, "saturation", 0f);
            point.vibrance = optFloat(json, "vibrance", 0f);
            point.highlight = optFloat(json, "highlight", 0f);
            point.shadow = optFloat(json, "shadow", 0f);
            point.temperature = optFloat(json, "temperature", 0f);
            point.tint = optFloat(json, "tint", 0f);

            String lastChanged = json.optString("lastChanged", null);
            if (lastChanged != null) {
                try {
                    // An unknown name is swallowed and the point keeps its default lastChanged.
                    point.lastChanged = ControlPoint.Param.valueOf(lastChanged);
                }
                catch (IllegalArgumentException ignored) {
                }
            }
            points.add(point);
        }
        material.setPartialEditPoints(points);
    }

    private static void applyShadow(ShadowParams target, JSONObject shadowJson) {
        if (target == null || shadowJson == null) return;

        // Field-by-field merge: each missing key keeps the target's current value.
        target.offset = optFloat(shadowJson, "offset", target.offset);
        target.angle = optFloat(shadowJson, "angle", target.angle);
        target.xOffset = optFloat(shadowJson, "xOffset", target.xOffset);
        target.yOffset = optFloat(shadowJson, "yOffset", target.yOffset);
        target.color = optColor(shadowJson, "color", target.color);
        target.blur = optFloat(shadowJson, "blur", target.blur);
        target.opacity = optFloat(shadowJson, "opacity", target.opacity);
        target.shapeAngle = optFloat(shadowJson, "shapeAngle", target.shapeAngle);
        target.shapeLength = optFloat(shadowJson, "shapeLength", target.shapeLength);
        target.shapeGradient = optFloat(shadowJson, "shapeGradient", target.shapeGradient);
        // When is3DShadow is absent it is inferred from the shape keys, so a shadow that only
        // gives shapeLength is treated as 3D.
        target.is3DShadow = shadowJson.optBoolean("is3DShadow",
            shadowJson.has("shapeAngle") || shadowJson.has("shapeLength"));
        target.enabled = shadowJson.optBoolean("enabled", target.enabled);
    }

    /**
     * Does nothing unless the block is enabled and size is above 0. The size is rounded to the
     * thickness, so 2.5 becomes 3; the other missing keys keep their current values.
     */
    private static void applyTextOutline(VisibleParams target, JSONObject outlineJson) {
        if (target == null || outlineJson == null) return;

        boolean enabled = outlineJson.optBoolean("enabled", false);
        float size = optFloat(outlineJson, "size", 0f);
        if (!enabled || size <= 0f) {
            return;
        }

        target.outlineThickness = Math.round(size);
        target.outlineType = optRoundedInt(outlineJson, "type", target.outlineType);
        target.outlineBlur = Math.round(optFloat(outlineJson, "blur", target.outlineBlur));
        target.outlineSmooth = Math.round(optFloat(outlineJson, "smooth", target.outlineSmooth));
        target.outlineDistance = Math.round(optFloat(outlineJson, "distance", target.outlineDistance));
        target.outlineColor = optColor(outlineJson, "color", target.outlineColor);
    }

    /**
     * Uses the same gating as applyTextOutline: a disabled block or a size of 0 leaves every
     * outline field unchanged.
     */
    private static void applyOutline(VisibleParams target, JSONObject outlineJson) {
        if (target == null || outlineJson == null) return;

        boolean enabled = outlineJson.optBoolean("enabled", false);
        float size = optFloat(outlineJson, "size", 0f);
        if (enabled && size > 0f) {
            target.outlineThickness = Math.round(size);
            target.outlineColor = optColor(outlineJson, "color", target.outlineColor);
            target.outlineType = optRoundedInt(outlineJson, "type", target.outlineType);
            target.outlineBlur = Math.round(optFloat(outlineJson, "blur", target.outlineBlur));
            target.outlineSmooth = Math.round(optFloat(outlineJson, "smooth", target.outlineSmooth));
            target.outlineDistance = Math.round(optFloat(outlineJson, "distance", target.outlineDistance));
        }
    }

    /**
     * Can only switch the border on. A disabled or zero-size block leaves whatever border state
     * already existed.
     */
    private static void applyBorder(VisibleParams target, JSONObject borderJson) {
        if (target == null || borderJson == null) return;

        boolean enabled = borderJson.optBoolean("enabled", false);
        float size = optFloat(borderJson, "size", 0f);
        if (enabled && size > 0f) {
            target.borderEnabled = true;
            target.borderSize = size;
            target.borderColor = optColor(borderJson, "color", target.borderColor);
        }
    }

    /**
     * A disabled filter, or one without a non-blank filterKey, resets every filter field and sets
     * the level to 100. An enabled filter stores only the key and the level; the LUT URL, name and
     * collection are not written on that path.
     */
    private static void applyFilter(ImageMaterial material, JSONObject filterJson, Map<String, AssetInfo> assets) {
        if (material == null || filterJson == null) return;

        boolean enabled = filterJson.optBoolean("enabled", false);
        if (!enabled) {
            material.hasFilterApplied = false;
            material.lastLutKey = null;
            material.lastLutUrl = null;
            material.lastLutName = null;
            material.lastLutCollection = null;
            material.lastFilterLevel = 100;
            return;
        }

        String filterKey = trimToNull(filterJson.optString("filterKey", null));

        if (TextUtils.isEmpty(filterKey)) {
            material.hasFilterApplied = false;
            material.lastLutKey = null;
            material.lastLutUrl = null;
            material.lastLutName = null;
            material.lastLutCollection = null;
            material.lastFilterLevel = 100;
            return;
        }

        // A missing intensity keeps the current level. An intensity of 0 or less still stores the
        // key but marks the filter as not applied; for example, key "x" with intensity 0 gives
        // hasFilterApplied false.
        int rawIntensity = filterJson.optInt("intensity", material.lastFilterLevel);
        material.lastLutKey = filterKey;
        material.hasFilterApplied = rawIntensity > 0;
        material.lastFilterLevel = rawIntensity;
    }

    /**
     * Fixed codes: PUSH 0, SWELL 3, TWIRL 4, RESTORE 5. Null and any other mode give 0.
     */
    private static int reshapeModeToCode(ReshapeMode mode) {
        if (mode == null) {
            return 0;
        }
        switch (mode) {
            case PUSH:
            default:
                return 0;
            case SWELL:
                return 3;
            case TWIRL:
                return 4;
            case RESTORE:
                return 5;
        }
    }

    /**
     * Bit flags: 1 bold, 2 italic, 4 underline, 8 strikethrough. A value of 5 gives bold with
     * underline; 0 clears both lines and sets "regular".
     */
    private static void applyTextFormat(TextParams params, int textFormat) {
        if (params == null) {
            return;
        }

        boolean bold = (textFormat & 1) != 0;
        boolean italic = (textFormat & 2) != 0;
        params.underline = (textFormat & 4) != 0;
        params.strikethrough = (textFormat & 8) != 0;

        if (bold && italic) {
            params.fontStyle = "bold_italic";
        }
        else if (bold) {
            params.fontStyle = "bold";
        }
        else if (italic) {
            params.fontStyle = "italic";
        }
        else {
            params.fontStyle = "regular";
        }
    }

    /**
     * Applies the image effects that are read for background layers; outline, reflection and
     * reshape are not among them.
     */
    private static void applyBackgroundEffects(ImageMaterial material, JSONObject effects, Map<String, AssetInfo> assets) {
        if (effects == null) {
            return;
        }
        applyAdjust(material, effects.optJSONObject("adjust"));
        applyCrop(material, effects.optJSONObject("crop"));
        applyShadow(material.getShadowParams(), effects.optJSONObject("shadow"));
        applyBorder(material.getVisibleParams(), effects.optJSONObject("border"));
        applyFilter(material, effects.optJSONObject("filter"), assets);
        applyBlur(material.getVisibleParams(), effects.optJSONObject("blur"));
        applyHsl(material.getHslParams(), effects.optJSONObject("hsl"));
        applySourceCrop(material, effects.optJSONObject("sourceCrop"));
        applyWbPicker(material, effects.optJSONObject("wbPicker"));
        applyPartialEdits(material, effects.optJSONArray("partialEdit"));
    }

    /**
     * A null asset or blank url leaves the material as it is. A preview URL fills both the preview
     * and the thumbnail, and the asset dimensions fill only sides that are still 0.
     */
    private static void applyAssetToImage(ImageMaterial material, AssetInfo assetInfo) {
        if (assetInfo == null || TextUtils.isEmpty(assetInfo.url)) {
            return;
        }

        NetworkImageSource source = new NetworkImageSource();
        source.setUrl(assetInfo.url);
        material.setSourcePreserveGeometry(source);
        material.setImageUrl(assetInfo.url);
        if (!TextUtils.isEmpty(assetInfo.previewUrl)) {
            material.setPreviewUrl(assetInfo.previewUrl);
            material.setThumbUrl(assetInfo.previewUrl);
        }

        VisibleParams visibleParams = material.getVisibleParams();
        if (visibleParams.width == 0 && assetInfo.width > 0) {
            visibleParams.width = assetInfo.width;
        }
        if (visibleParams.height == 0 && assetInfo.height > 0) {
            visibleParams.height = assetInfo.height;
        }
    }

    /**
     * Starts from a new CropParams so absent keys take its defaults, then calls clamp() before
     * storing. Whenever the object is present it replaces the material's crop.
     */
    private static void applyCrop(ImageMaterial material, JSONObject cropJson) {
        if (cropJson == null) {
            return;
        }
        CropParams cropParams = new CropParams();
        cropParams.x = optFloat(cropJson, "x", cropParams.x);
        cropParams.y = optFloat(cropJson, "y", cropParams.y);
        cropParams.width = optFloat(cropJson, "width", cropParams.width);
        cropParams.height = optFloat(cropJson, "height", cropParams.height);
        cropParams.rotation = optFloat(cropJson, "rotation", cropParams.rotation);
        cropParams.clamp();
        material.setCropParams(cropParams);
    }

    /**
     * Maps -100..100 onto 0..100 by clamping, adding 100, halving and rounding. 40 gives 70, -100
     * gives 0, 150 gives 100, and -99 gives round(0.5) = 1. An absent key returns the fallback
     * unmapped.
     */
    private static int optNormalizedAdjust(JSONObject payload, String key, int fallback) {
        if (payload == null || !payload.has(key)) {
            return fallback;
        }
        int clamped = Math.max(-100, Math.min(100, payload.optInt(key, fallback)));
        return Math.round((clamped + 100) / 2f);
    }

    /**
     * Adds 100 and caps at 100, so every input of 0 or more gives 100, -30 gives 70 and -100 gives
     * 0.
     */
    private static int optPositiveAdjust(JSONObject payload, String key, int fallback) {
        if (payload == null || !payload.has(key)) {
            return fallback;
        }
        int clamped = Math.max(-100, Math.min(100, payload.optInt(key, fallback)));
        return Math.max(0, Math.min(100, clamped + 100));
    }

    /**
     * Negative values become 0, 40 stays 40, and 250 is clamped to 100.
     */
    private static int optNonNegativeAdjust(JSONObject payload, String key, int fallback) {
        if (payload == null || !payload.has(key)) {
            return fallback;
        }
        int clamped = Math.max(-100, Math.min(100, payload.optInt(key, fallback)));
        return Math.max(0, clamped);
    }

    /**
     * -1 marks a missing side. The largest side present wins, and the fallback is used only when
     * every side is absent or negative.
     */
    private static float resolveBackgroundPadding(JSONObject text, float fallback) {
        float top = optFloat(text, "backgroundPaddingTop", -1f);
        float right = optFloat(text, "backgroundPaddingRight", -1f);
        float bottom = optFloat(text, "backgroundPaddingBottom", -1f);
        float left = optFloat(text, "backgroundPaddingLeft", -1f);

        float max = Math.max(Math.max(top, right), Math.max(bottom, left));
        return max >= 0f ? max : fallback;
    }

    /**
     * "image" gives 1 and "gradient" gives 2. Null, "pureColor" and any unknown string give 0.
     */
    private static int parseFillType(String fillType) {
        if (fillType == null) {
            return 0;
        }
        switch (fillType) {
            case "image":
                return 1;
            case "gradient":
                return 2;
            case "pureColor":
            default:
                return 0;
        }
    }

    /**
     * "left" gives 0 and "right" gives 2. Null, "center" and any unknown string give 1.
     */
    private static int parseGravity(String gravity) {
        if (gravity == null) {
            return 1;
        }
        switch (gravity) {
            case "left":
                return 0;
            case "right":
                return 2;
            case "center":
            default:
                return 1;
        }
    }

    /**
     * Delegates to the enum's fromKey; a null key is passed through unchanged.
     */
    private static VectorShapeMaterial.ArrowHeadMode parseArrowHeadMode(String modeKey) {
        return VectorShapeMaterial.ArrowHeadMode.fromKey(modeKey);
    }

    /**
     * Delegates to the enum's fromKey; a null key is passed through unchanged.
     */
    private static VectorShapeMaterial.ShapeKind parseShapeKind(String kindKey) {
        return VectorShapeMaterial.ShapeKind.fromKey(kindKey);
    }

    /**
     * Numbers go through normalizeColor. Strings are parsed only as decimal numbers, so "#FF0000"
     * or a null entry becomes transparent. The result always has the same length as the input.
     */
    private static int[] parseColorArray(JSONArray array) {
        if (array == null || array.length() == 0) {
            return new int[0];
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof Number) {
                result[i] = normalizeColor(((Number) value).longValue());
            }
            else {
                try {
                    result[i] = normalizeColor(Long.parseLong(String.valueOf(value)));
                }
                catch (Exception e) {
                    result[i] = Color.TRANSPARENT;
                }
            }
        }
        return result;
    }

    /**
     * An unparseable entry becomes 0, so the positions stay aligned index for index with the
     * gradient colors.
     */
    private static float[] parseFloatArray(JSONArray array) {
        if (array == null || array.length() == 0) {
            return new float[0];
        }
        float[] result = new float[array.length()];
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof Number) {
                result[i] = ((Number) value).floatValue();
            }
            else {
                try {
                    result[i] = Float.parseFloat(String.valueOf(value));
                }
                catch (Exception e) {
                    result[i] = 0f;
                }
            }
        }
        return result;
    }

    /**
     * Linear search over the texture types by code; an unmatched code gives NONE.
     */
    private static TextureEffect.TextureType textureTypeFromCode(int code) {
        for (TextureEffect.TextureType value : TextureEffect.TextureType.values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return TextureEffect.TextureType.NONE;
    }

    /**
     * Priority order: a named font set (with name and style), then a system font by name, then a
     * default system font name.
     */
    private static FontSource resolveFontSource(TextParams params) {
        if (params == null) {
            return null;
        }
        if (!TextUtils.isEmpty(params.fontSetName)) {
            return new FontSetSource(params.fontSetName, params.fontName, params.fontStyle);
        }
        if (!TextUtils.isEmpty(params.fontName)) {
            return new SystemFontSource(params.fontName);
        }
        return new SystemFontSource("Roboto");
    }

    /**
     * Splits a style suffix off the font name. "Sample-BoldItalic" becomes fontName "Sample",
     * fontSetName "sample" and style "bold_italic". Because this sets fontSetName,
     * resolveFontSource then picks a FontSetSource.
     */
    private static void inferFontStyle(TextParams params) {
        if (params.fontName == null) {
            return;
        }
        int marker = params.fontName.lastIndexOf('-');
        // Rejects names with no hyphen, with a hyphen at the start such as "-Bold", or with one at
        // the end such as "Sample-".
        if (marker <= 0 || marker >= params.fontName.length() - 1) {
            return;
        }

        String suffix = params.fontName.substring(marker + 1).toLowerCase(Locale.ROOT);
        String style;
        switch (suffix) {
            case "bold":
                style = "bold";
                break;
            case "italic":
                style = "italic";
                break;
            case "bolditalic":
                style = "bold_italic";
                break;
            case "regular":
                style = "regular";
                break;
            // An unrecognized suffix leaves the name untouched, so "Sample-Light" stays as it is.
            default:
                return;
        }

        String baseName = params.fontName.substring(0, marker);
        params.fontName = baseName;
        params.fontSetName = baseName.toLowerCase(Locale.ROOT);
        // A fontStyle already given in the JSON wins over the inferred one.
        if (params.fontStyle == null) {
            params.fontStyle = style;
        }
    }

    /**
     * Values starting with one of the four listed schemes are returned as they are; relative paths
     * are joined to the base with exactly one slash. A base of "a/b/" or "a/b" with "img.png"
     * gives "a/b/img.png". A blank path gives null.
     */
    private static String resolveUrl(String pathOrUrl, String baseAssetUrl) {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return null;
        }
        if (pathOrUrl.startsWith("http://")
            || pathOrUrl.startsWith("https://")
            || pathOrUrl.startsWith("file://")
            || pathOrUrl.startsWith("content://")) {
            return pathOrUrl;
        }
        if (TextUtils.isEmpty(baseAssetUrl)) {
            return pathOrUrl;
        }
        return baseAssetUrl.endsWith("/") ? baseAssetUrl + pathOrUrl : baseAssetUrl + "/" + pathOrUrl;
    }

    /**
     * Keeps the trailing slash: "a/b/t1/metadata.json" gives "a/b/t1/". Returns null when there is
     * no slash or the only slash is at index 0.
     */
    private static String parseBaseAssetUrl(String sourceUrl) {
        if (TextUtils.isEmpty(sourceUrl)) {
            return null;
        }
        int index = sourceUrl.lastIndexOf('/');
        if (index <= 0) {
            return null;
        }
        return sourceUrl.substring(0, index + 1);
    }

    /**
     * Uses the last path segment, or the folder name when that segment is metadata.json, matched
     * case-insensitively. "a/b/t1/metadata.json" gives "t1", "a/b/t1/" gives "t1" after the
     * trailing slash is dropped, and "a/x.json" gives "x.json".
     */
    private static String parseTemplateId(String sourceUrl) {
        if (TextUtils.isEmpty(sourceUrl)) {
            return null;
        }

        String normalized = sourceUrl;
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        int lastSlash = normalized.lastIndexOf('/');
        if (lastSlash <= 0) {
            return null;
        }

        String lastSegment = normalized.substring(lastSlash + 1);
        if ("metadata.json".equalsIgnoreCase(lastSegment)) {
            String directoryPath = normalized.substring(0, lastSlash);
            int directorySlash = directoryPath.lastIndexOf('/');
            if (directorySlash <= 0) {
                return null;
            }
            return directoryPath.substring(directorySlash + 1);
        }

        return lastSegment;
    }

    /**
     * Accepts numbers, strings that Color.parseColor understands such as "#RRGGBB" or "#AARRGGBB",
     * "0x"-prefixed hex, and decimal strings, tried in that order. "0xFF8800" is retried as
     * "#FF8800". A blank or unparseable value returns the fallback without normalizing it.
     */
    private static int optColor(JSONObject obj, String key, int fallback) {
        if (obj == null || !obj.has(key)) {
            return fallback;
        }
        Object value = obj.opt(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number) {
            return normalizeColor(((Number) value).longValue());
        }

        String raw = value.toString().trim();
        if (raw.isEmpty()) {
            return fallback;
        }

        try {
            // The mask widens the parsed int to a non-negative long; normalizeColor casts it back,
            // so the bits are unchanged.
            return normalizeColor(Color.parseColor(raw) & 0xffffffffL);
        }
        catch (IllegalArgumentException ignored) {
        }

        if (raw.startsWith("0x") || raw.startsWith("0X")) {
            try {
                return normalizeColor(Color.parseColor("#" + raw.substring(2)) & 0xffffffffL);
            }
            catch (IllegalArgumentException ignored) {
            }
        }

        try {
            return normalizeColor(Long.parseLong(raw));
        }
        catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Zero stays transparent rather than becoming opaque black. Larger values keep only their low
     * 32 bits, and a value that already has an alpha byte, such as 0x80FF0000, is returned as it
     * is.
     */
    private static int normalizeColor(long value) {
        if (value == 0L) {
            return Color.TRANSPARENT;
        }
        int color = (int) value;
        int alpha = (color >>> 24) & 0xff;
        if (alpha == 0) {
            // Colors without an alpha byte are treated as fully opaque RGB.
            return color & 0xffffff | 0xff000000;
        }
        return color;
    }

    /**
     * Numbers are used directly and other values are parsed as strings. A JSON null or a
     * non-numeric string fails to parse and returns the fallback.
     */
    private static float optFloat(JSONObject obj, String key, float fallback) {
        if (obj == null || !obj.has(key)) {
            return fallback;
        }
        Object value = obj.opt(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return Float.parseFloat(String.valueOf(value));
        }
        catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns null rather than a fallback, so callers can tell an absent or unparseable value
     * apart from an explicit 0.
     */
    private static Float optFloatOrNull(JSONObject obj, String key) {
        if (obj == null || !obj.has(key)) {
            return null;
        }
        Object value = obj.opt(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return Float.parseFloat(String.valueOf(value));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Math.round rounds halves up: 2.5 gives 3, "7.4" gives 7 and -2.5 gives -2. Unparseable
     * values return the fallback.
     */
    private static int optRoundedInt(JSONObject obj, String key, int fallback) {
        if (obj == null || !obj.has(key)) {
            return fallback;
        }
        Object value = obj.opt(key);
        if (value instanceof Number) {
            return (int) Math.round(((Number) value).doubleValue());
        }
        try {
            return (int) Math.round(Double.parseDouble(String.valueOf(value)));
        }
        catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Null, empty and whitespace-only input all give null; anything else comes back trimmed.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Holds one resolved assets entry. Either URL may be null, and a width or height of 0 means
     * the size was not given.
     */
    private static class AssetInfo {
        final String url;
        final String previewUrl;
        final int width;
        final int height;

        AssetInfo(String url, String previewUrl, int width, int height) {
            this.url = url;
            this.previewUrl = previewUrl;
            this.width = width;
            this.height = height;
        }
    }
}
