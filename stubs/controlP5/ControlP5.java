// Stand-in for the ControlP5 GUI library (controlP5), which no registry here serves.
// Only the members that Simulation calls: it keeps text fields by name, draws them after each
// draw() of the sketch and hands them the mouse presses and key presses.
package controlP5;

import java.util.LinkedHashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {
    private final PApplet applet;
    private final Map<String, Textfield> fields = new LinkedHashMap<>();
    private boolean visible = true;

    public ControlP5(PApplet applet) {
        this.applet = applet;
        applet.registerMethod("draw", this);
        applet.registerMethod("mouseEvent", this);
        applet.registerMethod("keyEvent", this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Textfield addTextfield(String name) {
        Textfield field = new Textfield(name);
        fields.put(name, field);
        return field;
    }

    public <C> C get(Class<C> type, String name) {
        return type.cast(fields.get(name));
    }

    public void draw() {
        if (visible)
            for (Textfield field : fields.values()) field.draw(applet);
    }

    public void mouseEvent(MouseEvent event) {
        if (visible && event.getAction() == MouseEvent.PRESS)
            for (Textfield field : fields.values()) field.press(event.getX(), event.getY());
    }

    public void keyEvent(KeyEvent event) {
        // Only the press: the typed event that follows it would count the key twice.
        if (visible && event.getAction() == KeyEvent.PRESS)
            for (Textfield field : fields.values()) field.type(event.getKey());
    }
}
