// Stand-in for the ControlP5 GUI library (controlP5), which no registry here serves.
// A one-line text field: a box with its text and a caption under it; a press inside it gives it
// the focus, and while it has the focus typed characters are appended and Backspace deletes.
package controlP5;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

public class Textfield {
    private final String name;
    private final Label captionLabel = new Label();
    private float x, y;
    private int w, h;
    private boolean focus, autoClear = true;
    private int color, colorActive, colorBackground, colorForeground, colorCaptionLabel;
    private PFont font;
    private String text = "";

    Textfield(String name) {
        this.name = name;
    }

    public Textfield setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Textfield setSize(int w, int h) {
        this.w = w;
        this.h = h;
        return this;
    }

    public Textfield setFocus(boolean focus) {
        this.focus = focus;
        return this;
    }

    public Textfield setColor(int color) {
        this.color = color;
        return this;
    }

    public Textfield setFont(PFont font) {
        this.font = font;
        return this;
    }

    public Textfield setColorActive(int colorActive) {
        this.colorActive = colorActive;
        return this;
    }

    public Textfield setColorBackground(int colorBackground) {
        this.colorBackground = colorBackground;
        return this;
    }

    public Textfield setColorForeground(int colorForeground) {
        this.colorForeground = colorForeground;
        return this;
    }

    public Textfield setAutoClear(boolean autoClear) {
        this.autoClear = autoClear;
        return this;
    }

    public Textfield setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public Textfield setColorCaptionLabel(int colorCaptionLabel) {
        this.colorCaptionLabel = colorCaptionLabel;
        return this;
    }

    public Label getCaptionLabel() {
        return captionLabel;
    }

    void draw(PApplet applet) {
        applet.pushStyle();
        applet.strokeWeight(1);
        applet.stroke(focus ? colorActive : colorForeground);
        applet.fill(colorBackground);
        applet.rect(x, y, w, h);
        if (font != null) applet.textFont(font);
        applet.fill(color);
        applet.textAlign(PConstants.LEFT, PConstants.CENTER);
        applet.text(text, x + 4, y + h / 2f);
        applet.fill(colorCaptionLabel);
        applet.textSize(captionLabel.size);
        applet.textAlign(PConstants.LEFT, PConstants.TOP);
        applet.text(name, x, y + h + 2);
        applet.popStyle();
    }

    void press(int mouseX, int mouseY) {
        focus = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Characters are added and removed only at the end of the text, because this stub keeps no
     * cursor; the ControlP5 Textfield edits at a cursor that the arrow keys move.
     */
    void type(char key) {
        if (!focus) return;
        if (key == PConstants.BACKSPACE) {
            if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        } else if (key == PConstants.ENTER || key == PConstants.RETURN) {
            // Enter only clears the text here, whereas the ControlP5 Textfield also sends its text
            // to listeners as a controller event.
            if (autoClear) text = "";
        } else if (key != PConstants.CODED && key >= ' ' && key != PConstants.DELETE) {
            text += key;
        }
    }

    /** The caption under the field; only its size is set. */
    public static class Label {
        private int size = 10;

        public Label setSize(int size) {
            this.size = size;
            return this;
        }
    }
}
