/*
 * Drives the bold, italic, underline and strikethrough toggles for the text material of an
 * EditSession. setEditor styles the four buttons and wires clicks on their rows. refreshFromEditor
 * loads the flags from the material's fontStyle string and its underline and strikethrough params,
 * along with which faces its font lists in the FontManager catalogue. A click flips one flag;
 * applyTextStyle then writes all four back to the params and the font source, redraws the canvas
 * and refreshes the buttons. The face flags limit when bold and italic may be switched on, while
 * switching either off is always allowed.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.sources.font.FontSetSource;
import com.talrovan.magiceraser.data.models.sources.font.FontSource;
import com.talrovan.magiceraser.data.models.sources.font.SystemFontSource;
import com.talrovan.magiceraser.models.FontEntry;
import com.talrovan.magiceraser.utils.FontManager;

import editor.EditSession;

public class BGEditTextFormatPanelView extends ConstraintLayout {

  private EditSession editor;
  private FrameLayout boldButton;
  private FrameLayout italicButton;
  private FrameLayout underlineButton;
  private FrameLayout strikeButton;
  private LinearLayout boldRow;
  private LinearLayout italicRow;
  private LinearLayout underlineRow;
  private LinearLayout strikeRow;
  private ImageView boldIcon;
  private ImageView italicIcon;
  private ImageView underlineIcon;
  private ImageView strikeIcon;

  /**
   * These mirror the material but are loaded only by refreshFromEditor, so all four start false
   * until it runs.
   */
  private boolean isBold;
  private boolean isItalic;
  private boolean isUnderline;
  private boolean isStrikethrough;
  /**
   * Face flags start true until refreshFromEditor loads them. As assigned in refreshStyleState,
   * canToggleBoldFace holds the bold face, hasBoldFace the italic face and hasRegularFace the
   * bold-italic face.
   */
  private boolean canToggleBoldFace = true;
  private boolean hasBoldFace = true;
  private boolean hasRegularFace = true;

  public BGEditTextFormatPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    inflateLayout(context);
  }

  private void bindViews() {
    boldButton = findViewById(R.id.boldButton);
    italicButton = findViewById(R.id.italicButton);
    underlineButton = findViewById(R.id.underlineButton);
    strikeButton = findViewById(R.id.strikeButton);
    boldRow = findViewById(R.id.boldLayout);
    italicRow = findViewById(R.id.italicLayout);
    underlineRow = findViewById(R.id.underlineLayout);
    strikeRow = findViewById(R.id.strikeLayout);
    boldIcon = findViewById(R.id.boldIcon);
    italicIcon = findViewById(R.id.italicIcon);
    underlineIcon = findViewById(R.id.underlineIcon);
    strikeIcon = findViewById(R.id.strikeIcon);
  }

  private void inflateLayout(Context context) {
    LayoutInflater.from(context).inflate(R.layout.screen_edit_text_format, this, true);
    bindViews();
  }

  /**
   * A null fontStyle reads as regular, and "bold_italic" turns on both bold and italic. Any
   * unrecognised string leaves both off.
   */
  private void refreshStyleState(TextMaterial material, TextParams params) {
    String fontStyle = params.fontStyle != null ? params.fontStyle : "regular";
    isBold = "bold".equals(fontStyle) || "bold_italic".equals(fontStyle);
    isItalic = "italic".equals(fontStyle) || "bold_italic".equals(fontStyle);
    isUnderline = params.underline;
    isStrikethrough = params.strikethrough;

    // Availability is read from the material's current source, so a font chosen elsewhere is
    // reflected here only after refreshFromEditor runs again.
    FaceAvailability availability = loadFaceAvailability(material.getFontSource());
    canToggleBoldFace = availability.boldAvailable;
    hasBoldFace = availability.italicAvailable;
    hasRegularFace = availability.boldItalicAvailable;
  }

  /**
   * Writes the four flags into the params (bold and italic on give fontStyle "bold_italic"), then
   * updates the font source so the chosen style can be drawn.
   */
  private void applyTextStyle() {
    if (editor == null) {
      return;
    }
    MaterialBase material = editor.getMaterial();
    if (!(material instanceof TextMaterial)) {
      return;
    }
    TextMaterial textMaterial = (TextMaterial) material;
    TextParams params = textMaterial.getTextParams();

    params.fontStyle = buildFontStyle(isBold, isItalic);
    params.underline = isUnderline;
    params.strikethrough = isStrikethrough;

    editor.beginEdit();

    editor.updateTextParams(textMaterial, params);

    FontSource source = textMaterial.getFontSource();
    // A material without a source gets the system Roboto so that the style can still be applied.
    if (source == null) {
      source = new SystemFontSource("Roboto");
      textMaterial.setFontSource(source);
    }

    // The text is updated at once with whatever typeface the set already has, then again when the
    // styled face finishes loading; both a successful and a failed load set the text again.
    if (source instanceof FontSetSource) {
      FontSetSource fontSetSource = (FontSetSource) source;
      fontSetSource.setFontStyle(params.fontStyle);
      editor.updateText(textMaterial, params.text);
      fontSetSource.loadTypefaceAsync(new FontSetSource.TypefaceCallback() {
        @Override
        public void onTypefaceLoaded(@Nullable android.graphics.Typeface typeface) {
          editor.updateText(textMaterial, params.text);
        }

        @Override
        public void onTypefaceLoadFailed(@NonNull Exception error) {
          editor.updateText(textMaterial, params.text);
        }
      });
    } else if (source instanceof SystemFontSource) {
      // System fonts carry style as Typeface flags, so a new source is built from the same family
      // name, e.g. "bold" gives Typeface.BOLD.
      String baseFontName = source.getFontName() != null ? source.getFontName() : "Roboto";
      int style = styleToFlags(params.fontStyle);
      SystemFontSource styledSource = new SystemFontSource(baseFontName, style);
      textMaterial.setFontSource(styledSource);
      editor.updateText(textMaterial, params.text);
    } else {
      editor.updateText(textMaterial, params.text);
    }
    updateSelectionState();
    updateButtonStates();
    editor.invalidateCanvas();
  }

  private void updateSelectionState() {
    if (boldButton != null) {
      boldButton.setSelected(isBold);
      if (boldIcon != null) {
        boldIcon.setSelected(isBold);
      }
    }
    if (italicButton != null) {
      italicButton.setSelected(isItalic);
      if (italicIcon != null) {
        italicIcon.setSelected(isItalic);
      }
    }
    if (underlineButton != null) {
      underlineButton.setSelected(isUnderline);
      if (underlineIcon != null) {
        underlineIcon.setSelected(isUnderline);
      }
    }
    if (strikeButton != null) {
      strikeButton.setSelected(isStrikethrough);
      if (strikeIcon != null) {
        strikeIcon.setSelected(isStrikethrough);
      }
    }
  }

  /**
   * Rows and buttons are enabled only while their toggle may be flipped, and a disabled row is
   * dimmed to 40% opacity; underline and strikethrough are never disabled here.
   */
  private void updateButtonStates() {
    boolean canBold = canToggleBold();
    boolean canItalic = canToggleItalic();

    if (boldRow != null) {
      boldRow.setEnabled(canBold);
      boldRow.setAlpha(canBold ? 1f : 0.4f);
    }
    if (italicRow != null) {
      italicRow.setEnabled(canItalic);
      italicRow.setAlpha(canItalic ? 1f : 0.4f);
    }
    if (boldButton != null) {
      boldButton.setEnabled(canBold);
    }
    if (italicButton != null) {
      italicButton.setEnabled(canItalic);
    }
  }

  /**
   * Turning bold off is always allowed. Turning it on needs the bold face and, with italic already
   * on, the bold-italic face held in hasRegularFace. Example: a set that lists bold and italic
   * URLs but no bold-italic one disables bold while italic is on.
   */
  private boolean canToggleBold() {
    if (isBold) {
      return true;
    }
    if (!canToggleBoldFace) {
      return false;
    }
    return !(isItalic && !hasRegularFace);
  }

  /**
   * Mirror of canToggleBold: turning italic on needs the italic face held in hasBoldFace and, with
   * bold on, also the bold-italic face.
   */
  private boolean canToggleItalic() {
    if (isItalic) {
      return true;
    }
    if (!hasBoldFace) {
      return false;
    }
    return !(isBold && !hasRegularFace);
  }

  /**
   * Rechecks the rule that updateButtonStates uses, so a click does nothing when the toggle is not
   * allowed.
   */
  private void toggleBold() {
    if (!canToggleBold()) {
      return;
    }
    isBold = !isBold;
    applyTextStyle();
  }

  private void toggleItalic() {
    if (!canToggleItalic()) {
      return;
    }
    isItalic = !isItalic;
    applyTextStyle();
  }

  private void toggleUnderline() {
    isUnderline = !isUnderline;
    applyTextStyle();
  }

  private void toggleStrikethrough() {
    isStrikethrough = !isStrikethrough;
    applyTextStyle();
  }

  private void onBoldClick(View view) {
    toggleBold();
  }

  private void onItalicClick(View view) {
    toggleItalic();
  }

  private void onUnderlineClick(View view) {
    toggleUnderline();
  }

  private void onStrikeClick(View view) {
    toggleStrikethrough();
  }

  /**
   * Faces come from which style URLs the catalogue entry lists, and an entry is looked up only for
   * a FontSetSource. A set source with no catalogue entry gets no faces, so bold and italic can
   * then only be switched off.
   */
  private FaceAvailability loadFaceAvailability(@Nullable FontSource source) {
    // a system font (Roboto) has every face on the platform, whatever the catalogue lists for it
    FontEntry entry = source instanceof FontSetSource ? findFontEntry(source) : null;
    if (entry == null) {
      if (source == null || source instanceof SystemFontSource) {
        return new FaceAvailability(true, true, true);
      }
      return new FaceAvailability(false, false, false);
    }

    boolean bold = hasText(entry.getBoldUrl());
    boolean italic = hasText(entry.getItalicUrl());
    boolean boldItalic = hasText(entry.getBoldItalicUrl());
    return new FaceAvailability(bold, italic, boldItalic);
  }

  /**
   * A set is looked up by name first, then resolved by font name and legacy URL. Other sources
   * resolve by font name, or as Roboto when the source or its name is null.
   */
  @Nullable
  private FontEntry findFontEntry(@Nullable FontSource source) {
    if (source instanceof FontSetSource) {
      FontSetSource fontSetSource = (FontSetSource) source;
      String setName = fontSetSource.getFontSetName();
      FontEntry entry = null;
      if (setName != null && !setName.isEmpty()) {
        entry = FontManager.getInstance().findFontSetByName(setName);
      }
      if (entry == null) {
        entry = FontManager.getInstance().resolveEntry(
            fontSetSource.getFontName(),
            fontSetSource.getLegacyFontUrl());
      }
      return entry;
    }
    if (source != null && source.getFontName() != null) {
      return FontManager.getInstance().resolveEntry(source.getFontName(), null);
    }
    return FontManager.getInstance().resolveEntry("Roboto", null);
  }

  /**
   * An empty string counts as absent, just as null does.
   */
  private boolean hasText(@Nullable String text) {
    return text != null && !text.isEmpty();
  }

  /**
   * Produces the same four strings that refreshStyleState parses.
   */
  private String buildFontStyle(boolean bold, boolean italic) {
    if (bold && italic) {
      return "bold_italic";
    }
    if (bold) {
      return "bold";
    }
    if (italic) {
      return "italic";
    }
    return "regular";
  }

  /**
   * Null and unrecognised styles map to Typeface.NORMAL.
   */
  private int styleToFlags(String fontStyle) {
    if ("bold_italic".equals(fontStyle)) {
      return Typeface.BOLD | Typeface.ITALIC;
    }
    if ("bold".equals(fontStyle)) {
      return Typeface.BOLD;
    }
    if ("italic".equals(fontStyle)) {
      return Typeface.ITALIC;
    }
    return Typeface.NORMAL;
  }

  /**
   * All four buttons share one drawable; selection is shown through setSelected in
   * updateSelectionState.
   */
  private void applyBackgrounds() {
    if (boldButton != null) {
      boldButton.setBackgroundResource(R.drawable.bg_boldbtn);
    }
    if (italicButton != null) {
      italicButton.setBackgroundResource(R.drawable.bg_boldbtn);
    }
    if (underlineButton != null) {
      underlineButton.setBackgroundResource(R.drawable.bg_boldbtn);
    }
    if (strikeButton != null) {
      strikeButton.setBackgroundResource(R.drawable.bg_boldbtn);
    }
  }

  /**
   * Clicks are taken on the rows rather than the buttons, and the rows are what updateButtonStates
   * disables.
   */
  private void bindClickListeners() {
    if (boldRow != null) {
      boldRow.setOnClickListener(view -> this.onBoldClick(view));
    }
    if (italicRow != null) {
      italicRow.setOnClickListener(view -> this.onItalicClick(view));
    }
    if (underlineRow != null) {
      underlineRow.setOnClickListener(view -> this.onUnderlineClick(view));
    }
    if (strikeRow != null) {
      strikeRow.setOnClickListener(view -> this.onStrikeClick(view));
    }
  }

  /**
   * Does not read the material, so refreshFromEditor must follow to load the flags and button
   * states. Each call sets the listeners again, replacing the earlier ones.
   */
  public void setEditor(EditSession editor) {
    this.editor = editor;
    applyBackgrounds();
    bindClickListeners();
  }

  /**
   * Reloads all state from the current text material; a non-text material leaves the previous
   * flags and buttons unchanged.
   */
  public void refreshFromEditor() {
    if (editor == null) {
      return;
    }
    MaterialBase material = editor.getMaterial();
    if (!(material instanceof TextMaterial)) {
      return;
    }
    TextMaterial textMaterial = (TextMaterial) material;
    TextParams params = textMaterial.getTextParams();
    refreshStyleState(textMaterial, params);
    updateSelectionState();
    updateButtonStates();
  }

  /**
   * Immutable result of loadFaceAvailability, with one flag for each styled face.
   */
  private static class FaceAvailability {
    private final boolean boldAvailable;
    private final boolean italicAvailable;
    private final boolean boldItalicAvailable;

    private FaceAvailability(boolean boldAvailable, boolean italicAvailable, boolean boldItalicAvailable) {
      this.boldAvailable = boldAvailable;
      this.italicAvailable = italicAvailable;
      this.boldItalicAvailable = boldItalicAvailable;
    }
  }
}
