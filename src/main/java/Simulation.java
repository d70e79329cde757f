/*
 * Runs a full-screen Processing sketch that simulates a ball bouncing down a staircase of n
 * unit-length steps with rounded edges under a constant downward field. It shows the run in one of
 * three views, chosen by tabs on the left. Ten text fields on the right hold the parameters;
 * setstart parses them and builds a new Labda, and draw then advances that ball each frame. In
 * real space, move integrates the flight in small time steps and plots it. At each contact, and
 * directly in the two plot views, move2 computes the next bounce: analytically for a landing on a
 * flat top, numerically on an edge arc. The fields c, stop, start, paused and counter carry the
 * bounce count and the run state between the sketch and the ball.
 */
import controlP5.ControlP5;
import controlP5.Textfield;

import org.quark.jasmine.Compile;
import org.quark.jasmine.Expression;

import processing.core.PApplet;
import processing.core.PFont;

public class Simulation extends PApplet {
    /**
     * One ControlP5 instance per input field, filled by inputs(); setstart reads field i back from
     * cp5[i] by the name inputnames[i], so input, inputnames and the parse order must stay
     * aligned.
     */
    ControlP5[] cp5;
    double m = 0.5;//height of a step
    double k = 0.75;//scaling of the normal velocity component at a bounce
    double R = 0.01;//radius of the rounded step edge
    double H = 4;//homogeneious forcefield strength   (if H=0 then the forcefield is zero.
    double x0 = 0.1;//x component at the beginning
    double v0 = 3;//initial velocity
    int d = 12;//diagram ordinate's limit
    int cmax = 4000;//maximum of tau
    float s = 4;//speed of display
    double j2 = 0.2;//scaling of the tangential velocity component on the rounded edge
    int state = 0;//(state==0)-> real space; (state==1)-> velocity-time; (state==2)-> phase space
    /**
     * Initial field texts, built once from the defaults above, in inputnames order.
     */
    String[] input = {m + "", R + "", H + "", k + "", j2 + "", x0 + "", v0 + "", cmax + "", d + "", s + ""};
    String[] inputnames = {"m", "r", "H", "k", "j", "x0", "v0", "nmax", "vmax", "speed of display"};
    String[] fulek = {"real space", "velocity-time", "phase space"};
    /**
     * Current ball; it is created by setstart, and draw only touches it while start is set, which
     * only setstart does.
     */
    Labda bogyo;
    int db;
    /**
     * n is the number of steps drawn, c the number of bounces computed in this run, and lepcsoszam
     * the number of steps the drawn trail has descended since it last wrapped to the top.
     */
    int n = 10, c = 0, lepcsoszam = 0;
    boolean debug = false;
    boolean start = false, stop = false, paused = false;

    Expression expr_gyok = Compile.expression("sqrt(x)", false);
    Expression expr_sine = Compile.expression("sin(x)", false);
    Expression expr_cosine = Compile.expression("cos(x)", false);
    Expression expr_acosine = Compile.expression("acos(x)", false);
    Expression expr_egesz = Compile.expression("floor(x)", false);
    Expression expr_absol = Compile.expression("abs(x)", false);

    /**
     * L is the pixel length of one unit step and M the pixel height of one step; le scales model
     * units to pixels; T is the coarse time step and pontossag the ratio between T and the finest
     * step a contact search refines to.
     */
    double M, L, T, pontossag, le, te;
    int counter = 0;
    PFont kicsi, normal, nagy, kover;

    @Override
    public void settings() {
        fullScreen();
    }

    @Override
    public void setup() {
        background(255);
        strokeCap(ROUND);
        // Integer division: with width 1920, L = 1920 / 30 = 64 pixels per step, so the n steps
        // span width/3, and M = 32 pixels for m = 0.5.
        L = width / (3 * n);
        M = L * m;
        le = L;
        double egyseg = 80;
        // T = (80/500)/1005, about 1.59e-4 time units.
        te = egyseg / 500;
        T = te / 1005;
        // 1000f times 1e8 gives about 1e11 as a float, so the finest step dt is T divided by about
        // 1e11, and a search divides t2 by ten about eleven times before reaching it.
        pontossag = 1000f * (100 * (1000 * 1000));
        db = inputnames.length;
        // The fonts must exist before inputs() runs, since every field is given kicsi.
        kicsi = createFont("Times New Roman", 35);
        normal = createFont("Times New Roman", 25);
        nagy = createFont("Times New Roman", 50);
        kover = createFont("Times New Roman Bold", 50);
        frameRate(60);

        cp5 = new ControlP5[db];

        fulek();
        inputs();
    }

    /**
     * Square root that also counts calls: at the 300000th call since counter was last set to 0 it
     * sets counter to -1, which numericpart checks straight after its own gyok call to end an edge
     * search that does not converge.
     */
    public double gyok(double x) {
        counter++;
        if (counter >= 300000) counter = -1;
        return (expr_gyok.eval(x).answer().toDouble());
    }

    public double sine(double x) {
        return (expr_sine.eval(x).answer().toDouble());
    }

    public double cosine(double x) {
        return (expr_cosine.eval(x).answer().toDouble());
    }

    public double acosine(double x) {
        return (expr_acosine.eval(x).answer().toDouble());
    }

    public double egesz(double x) {
        return (expr_egesz.eval(x).answer().toDouble());
    }

    public double absol(double x) {
        return (expr_absol.eval(x).answer().toDouble());
    }

    @Override
    public void draw() {
        // Clears the call count once per frame, but keeps the -2 mark so the next end() still sees
        // it.
        if (counter != -2) counter = 0;
        // While idle, the background of the chosen view is redrawn every frame.
        if (!start) hatter();
        else {
            // Reaching the bounce limit ends the run; the finishing branch shows the final count
            // and returns to the idle state.
            if (c == cmax) stop = true;
            if (stop) {
                bogyo.cmutat();
                stop = false;
                start = false;
            } else if (!paused) {
                stroke(16, 32, 255);
                strokeWeight(4);
                switch (state) {
                    case (0):
                        if (!stop && c < cmax)
                            for (int j = 0; j < s / (100 * T) && !stop && c < cmax; j++) {
                                strokeWeight(1);
                                stroke(192, 96, 48);
                                bogyo.move();
                                counter = 0;
                            }
                        break;
                    case (1):
                        if (!stop)
                            for (int i = 0; i <= cmax && !stop; i++) {
                                bogyo.move2();
                                if (counter != -2) counter = 0;
                            }
                        // With no early stop the loop computes cmax+1 bounces, each raising c by
                        // one, so this decrement leaves c at cmax and the next frame's check ends
                        // the run; the whole plot is drawn in a single frame.
                        c--;
                        break;
                    case (2):
                        if (!stop)
                            for (int i = 0; i <= cmax && !stop; i++) {
                                bogyo.move2();
                                if (counter != -2) counter = 0;
                            }
                        c--;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void mousePressed() {
        fill(0);
        // Left strip: each of the three tabs covers a band of height/5 centred at i·height/4,
        // matching the rectangles drawn by fulek.
        if (mouseX < width / 25) {
            for (int i = 1; i <= fulek.length; i++)
                if (mouseX < width / 25 && mouseY > i * height / (fulek.length + 1) - height / (2 * fulek.length + 4) && mouseY < i * height / (fulek.length + 1) + height / (2 * fulek.length + 4)) {
                    state = i - 1;
                    stroke(255);
                    fill(255);
                    rect(width / 6 - width / 10 - 5, 0, 2 * width / 3 + width / 10, height);
                    stroke(0);
                    hatter();
                    // Switching views builds a fresh ball from the fields but leaves it idle,
                    // since start is cleared right after; RUN or Enter begins the run.
                    setstart();
                    start = false;
                    stop = false;
                }
        } else if (mouseX > 5 * width / 6) {
            // The top-right corner square closes the sketch; the rectangle tested below is the RUN
            // button drawn by fulek.
            if (mouseX >= 19 * width / 20 && mouseY <= height / 20)
                exit();
            if (mouseX > 5 * width / 6 && mouseX < 5 * width / 6 + width / 10 && mouseY > 9 * height / 10 && mouseY < 9 * height / 10 + height / 12) {
                setstart();
            }
        } else if (start) {
            // A click in the middle area toggles pause only while a run is active; unpausing
            // paints white over the label instead of redrawing.
            paused = !paused;
            if (paused) {
                textAlign(CENTER, CENTER);
                fill(0);
                textFont(nagy);
                text("PAUSED", width / 6 + width / 50 + 25, height / 2);
            } else {
                fill(255);
                noStroke();
                rect(width / 6 + width / 50 - 75, height / 2 - 50, 200, 100);
            }
        }
    }

    @Override
    public void keyPressed() {
        switch (keyCode) {
            // Enter starts a run like the RUN button; space (32) toggles pause.
            case ENTER:
                setstart();
                break;
            case 32:
                if (start) {
                    paused = !paused;
                    if (paused) {
                        textAlign(CENTER, CENTER);
                        fill(0);
                        textFont(nagy);
                        text("PAUSED", width / 6 + width / 50 + 25, height / 2);
                    } else {
                        fill(255);
                        noStroke();
                        rect(width / 6 + width / 50 - 75, height / 2 - 50, 200, 100);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the background of the current view, then clears the column beside the tabs and draws
     * a triangle pointing at the active tab.
     */
    public void hatter() {
        switch (state) {
            case (0):
                szimbg();
                break;
            case (1):
                faz1bg();
                break;
            case (2):
                faz2bg();
                break;
            default:
                break;
        }
        strokeWeight(1);
        stroke(255);
        fill(255);
        rect(width / 25 + 5, 0, 50, height);
        stroke(0);
        fill(196);
        triangle(width / 25 + 5, (state + 1) * height / (fulek.length + 1), width / 25 + 50, (state + 1) * height / (fulek.length + 1) - 15, width / 25 + 50, (state + 1) * height / (fulek.length + 1) + 15);
    }

    /**
     * Resets the run: clears the plot area and the message box, reads all ten fields in inputnames
     * order, and creates a new ball with horizontal speed 1.
     */
    public void setstart() {
        paused = false;
        stop = false;
        start = true;
        stroke(255);
        fill(255);
        rect(width / 6 + width / 50 - 75, 0, 2 * width / 3 - width / 50, height);
        rect(5 * width / 6 + width / 20 - 150, 17 * height / 20 - 40, 300, 80);
        stroke(0);
        //for different inputs
        try {
            // Fields are parsed one by one, so if one fails, those before it keep their new values
            // and the rest keep their old ones.
            m = Double.parseDouble(cp5[0].get(Textfield.class, inputnames[0]).getText());
            R = Double.parseDouble(cp5[1].get(Textfield.class, inputnames[1]).getText());
            H = Double.parseDouble(cp5[2].get(Textfield.class, inputnames[2]).getText());
            k = Double.parseDouble(cp5[3].get(Textfield.class, inputnames[3]).getText());
            j2 = Double.parseDouble(cp5[4].get(Textfield.class, inputnames[4]).getText());
            x0 = Double.parseDouble(cp5[5].get(Textfield.class, inputnames[5]).getText());
            v0 = Double.parseDouble(cp5[6].get(Textfield.class, inputnames[6]).getText());
            cmax = Integer.parseInt(cp5[7].get(Textfield.class, inputnames[7]).getText());
            d = Integer.parseInt(cp5[8].get(Textfield.class, inputnames[8]).getText());
            s = Float.parseFloat(cp5[9].get(Textfield.class, inputnames[9]).getText());
        } catch (NumberFormatException e) {
            fill(255, 0, 0);
            textAlign(CENTER, CENTER);
            textFont(nagy);
            text("invalid input", 5 * width / 6 + width / 20, 17 * height / 20);
            start = false;
        }
        // The step height in pixels depends on m, so it is recomputed before the staircase is
        // redrawn.
        M = L * m;
        hatter();
        c = 0;
        bogyo = new Labda(1, v0, x0, pontossag);
        counter = 0;
        lepcsoszam = 0;
    }

    /**
     * Draws the fixed controls once from setup: the exit square, the three tab labels turned
     * upright, and the RUN button.
     */
    public void fulek() {
        fill(255, 0, 0);
        rect(19 * width / 20, 0, width / 20, height / 20);
        textAlign(CENTER, CENTER);
        fill(255);
        textFont(normal);
        text("X", 39 * width / 40, height / 40);
        for (int i = 1; i <= fulek.length; i++) {
            fill(196);
            rect(0, i * height / (fulek.length + 1) - height / (2 * fulek.length + 4), width / 25, height / (fulek.length + 2));
            fill(0);
            textAlign(CENTER, CENTER);
            // Each label is drawn in a translated and rotated frame; the rotation is undone before
            // the translation, so the frame returns to where it was before the next tab.
            translate(width / 50, i * height / (fulek.length + 1));
            rotate(-HALF_PI);
            text(fulek[i - 1], 0, 0);
            rotate(HALF_PI);
            translate(-width / 50, -i * height / (fulek.length + 1));
        }
        fill(196);
        rect(5 * width / 6, 9 * height / 10, width / 10, height / 12);
        fill(0);
        text("RUN", 5 * width / 6 + width / 20, 9 * height / 10 + height / 24);
    }

    /**
     * Draws n steps across width/3 pixels starting at width/3. Each is a flat top that stops le·R
     * short of the step end, a quarter arc of radius le·R, and a riser down to the next top. The
     * 50-pixel offset matches the one used by show.
     */
    public void szimbg() {
        stroke(0);
        strokeWeight(2);
        fill(255);
        for (int i = 0; i < n; i++) {
            line(width / 3 + (width / 3) * i / n, height - (float) M * (n - i) - 50, width / 3 + (width / 3) * (i + 1) / n - (float) le * (float) R, height - (float) M * (n - i) - 50);
            arc(width / 3 + (width / 3) * (i + 1) / n - (float) le * (float) R, height - (float) M * (n - i) + (float) le * (float) R - 50, (float) le * (float) R * 2, (float) le * (float) R * 2, -HALF_PI, 0);
            line(width / 3 + (width / 3) * (i + 1) / n, height - (float) M * (n - i) + (float) le * (float) R - 50, width / 3 + (width / 3) * (i + 1) / n, height - (float) M * (n - i - 1) - 50);
        }
        strokeWeight(1);
        fill(0);
    }

    /**
     * Draws the velocity-time axes: u in the upper panel and v in the lower one, both against the
     * bounce number up to cmax.
     */
    public void faz1bg() {
        stroke(144);
        strokeWeight(2);
        textAlign(CENTER, CENTER);
        fill(0);
        textFont(kover);
        text("u", width / 3 - 10, 20);
        text("v", width / 3 - 10, height / 2 + 20);
        text("n", 2 * width / 3, height / 2 - 100);
        text("n", 2 * width / 3, height - 100);
        line(width / 3 + 50, height / 2 - 75, width / 3 + 50, 20);
        line(width / 3 + 50, height / 2 + 20, width / 3 + 50, height - 75);
        line(width / 3, height / 2 - 150, 2 * width / 3, height / 2 - 150);
        line(width / 3, height - 150, 2 * width / 3, height - 150);
        textFont(normal);
        for (int j = 1; j <= 2; j++) {
            fill(144);
            line(2 * width / 3 - 50, height / j - 160, 2 * width / 3 - 50, height / j - 140);
            line(width / 2, height / j - 160, width / 2, height / j - 140);
            triangle(2 * width / 3 - 15, height / j - 155, 2 * width / 3 - 15, height / j - 145, 2 * width / 3, height / j - 150);
            triangle(width / 3 + 45, (j - 1) * height / 2 + 30, width / 3 + 55, (j - 1) * height / 2 + 30, width / 3 + 50, (j - 1) * height / 2 + 15);
            fill(0);
            text(cmax / 2, width / 2, height / j - 120);
            text(cmax, 2 * width / 3 - 50, height / j - 120);

            // Tick rule on the velocity axes: below d = 8 there are eight ticks labelled i·d/8;
            // for 8 ≤ d < 12 every integer gets a tick, from the block after the inner loop; from
            // 12 up, l = floor(d/12) and a tick goes every 2l units, so d = 30 gives ticks at 4, 8
            // up to 28. Setting l to 26 leaves the inner loop, and since l never exceeds 25, d of
            // 312 or more gets no ticks.
            for (int i = 1; i <= max(d, 8); i++) {
                for (int l = 1; l <= 25; l++) {
                    if (d < 8 || i <= d && d >= l * 12 && d < (l + 1) * 12 && i % (2 * l) == 0) {
                        line(width / 3 + 45, height / j - 150 - i * (height / 2 - 200) / max(d, 8), width / 3 + 55, height / j - 150 - i * (height / 2 - 200) / max(d, 8));
                        if (d < 8) text(i * d / 8.0f, width / 3 + 10, height / j - 150 - i * (height / 2 - 200) / 8);
                        else text(i, width / 3 + 30, height / j - 150 - i * (height / 2 - 200) / d);
                        l = 26;
                    }
                }
                if (d >= 8 && d < 12) {
                    line(width / 3 + 45, height / j - 150 - i * (height / 2 - 200) / max(d, 8), width / 3 + 55, height / j - 150 - i * (height / 2 - 200) / max(d, 8));
                    text(i, width / 3 + 30, height / j - 150 - i * (height / 2 - 200) / d);
                }

                // Time-axis ticks at eighths of the axis, skipping the middle and the end, which
                // are labelled above; even ones get i·cmax/8 in integer division.
                if (i < 8 && i != 4) {
                    line(width / 3 + 50 + i * (width / 3 - 100) / 8, height / j - 155, width / 3 + 50 + i * (width / 3 - 100) / 8, height / j - 145);
                    if (i % 2 == 0)
                        text(i * cmax / 8, width / 3 + 50 + i * (width / 3 - 100) / 8, height / j - 120);
                }
            }
        }
    }

    /**
     * Same axes as faz1bg, but the horizontal axis is the launch position within a step, from 0 to
     * 1.
     */
    public void faz2bg() {
        stroke(144);
        strokeWeight(2);
        textAlign(CENTER, CENTER);
        fill(0);
        textFont(kover);
        text("u", width / 3 - 10, 20);
        text("v", width / 3 - 10, height / 2 + 20);
        text("x", 2 * width / 3, height / 2 - 100);
        text("x", 2 * width / 3, height - 100);
        line(width / 3 + 50, height / 2 - 75, width / 3 + 50, 20);
        line(width / 3 + 50, height / 2 + 20, width / 3 + 50, height - 75);
        line(width / 3, height / 2 - 150, 2 * width / 3, height / 2 - 150);
        line(width / 3, height - 150, 2 * width / 3, height - 150);
        textFont(normal);
        for (int j = 1; j <= 2; j++) {
            fill(144);
            line(2 * width / 3 - 50, height / j - 160, 2 * width / 3 - 50, height / j - 140);
            line(width / 2, height / j - 160, width / 2, height / j - 140);
            triangle(2 * width / 3 - 15, height / j - 155, 2 * width / 3 - 15, height / j - 145, 2 * width / 3, height / j - 150);
            triangle(width / 3 + 45, (j - 1) * height / 2 + 30, width / 3 + 55, (j - 1) * height / 2 + 30, width / 3 + 50, (j - 1) * height / 2 + 15);
            fill(0);
            text("0.5", width / 2, height / j - 120);
            text("1", 2 * width / 3 - 50, height / j - 120);

            // Same velocity-axis tick rule as in faz1bg.
            for (int i = 1; i <= max(d, 8); i++) {
                for (int l = 1; l <= 25; l++) {
                    if (d < 8 || i <= d && d >= l * 12 && d < (l + 1) * 12 && i % (2 * l) == 0) {
                        line(width / 3 + 45, height / j - 150 - i * (height / 2 - 200) / max(d, 8), width / 3 + 55, height / j - 150 - i * (height / 2 - 200) / max(d, 8));
                        if (d < 8) text(i * d / 8.0f, width / 3 + 10, height / j - 150 - i * (height / 2 - 200) / 8);
                        else text(i, width / 3 + 30, height / j - 150 - i * (height / 2 - 200) / d);
                        l = 26;
                    }
                }
                if (d >= 8 && d < 12) {
                    line(width / 3 + 45, height / j - 150 - i * (height / 2 - 200) / max(d, 8), width / 3 + 55, height / j - 150 - i * (height / 2 - 200) / max(d, 8));
                    text(i, width / 3 + 30, height / j - 150 - i * (height / 2 - 200) / d);
                }

                if (i < 8 && i != 4) {
                    line(width / 3 + 50 + i * (width / 3 - 100) / 8, height / j - 155, width / 3 + 50 + i * (width / 3 - 100) / 8, height / j - 145);
                    if (i == 2) text("0.25", width / 3 + 50 + i * (width / 3 - 100) / 8, height / j - 120);
                    if (i == 6) text("0.75", width / 3 + 50 + i * (width / 3 - 100) / 8, height / j - 120);
                }
            }
        }
    }

    /**
     * Creates one ControlP5 and one text field per parameter, stacked at (i+1)·height/(db+3) on
     * the right, each starting with its text from input; the name label is drawn above each field
     * with text().
     */
    public void inputs() {
        for (int i = 0; i < db; i++) {
            fill(0);
            textSize(25);
            text(inputnames[i], 5 * width / 6 + width / 20, (i + 1) * height / (db + 3) - 20);
            cp5[i] = new ControlP5(this);
            cp5[i].setVisible(true);
            cp5[i].addTextfield(inputnames[i])
                    .setPosition(5 * width / 6, (i + 1) * height / (db + 3))
                    .setSize(width / 10, height / ((db + 1) * 2))
                    .setFocus(false)
                    .setColor(color(0))
                    .setFont(kicsi)
                    .setColorActive(0)
                    .setColorBackground(color(196))
                    .setColorForeground(0)
                    .setAutoClear(false)
                    .setText(input[i])
                    .setColorCaptionLabel(color(196))
                    .getCaptionLabel().setSize(1);
        }
    }

    /**
     * Ball state in model units. x2 and y2 are the launch point within the current step, with y2
     * as depth below the step top; u and v are the horizontal and upward velocities at launch; N
     * is the step being searched. x (in steps), y (in pixels) and t are the drawing origin and
     * time for the real-space trail.
     */
    class Labda {
        double u;
        double v;
        double x;
        int N;//number of steps passed while flying
        double t;
        double dt, t2;
        double x2;
        double x3;
        double y, y2;//y position of the ball ascending
        double a;//contact angle on the rounded step edge
        boolean restart;

        Labda(double u0, double v0, double x0, double pontossag) {
            u = u0;
            v = v0;
            x = x0;
            x2 = x;
            // A start on the rounded edge begins at the arc's depth R − √(R² − (x0−1+R)²); with R
            // = 0.01 and x0 = 0.995 that is about 0.00134.
            if (x < 1 - R)
                y2 = 0;
            else {
                y2 = (R - gyok(R * R - (x2 - 1 + R) * (x2 - 1 + R)));
            }
            // Screen y of the launch point: the top step's surface, height − M·n, plus the depth
            // in pixels.
            y = height - M * n + le * y2;
            t = 0;
            // t2 is the current time step; it starts at T and is cut down toward dt near a
            // contact.
            dt = T / pontossag;
            t2 = T;
            N = 0;
            restart = true;
        }

        /**
         * One time step of the real-space trail: it tries to move by t2 and plots if the ball is
         * still above the surface; otherwise it shrinks t2, and once t2 reaches the floor dt it
         * treats the contact as found and hands over to move2 for the bounce.
         */
        public void move() {
            // Counts each step end the ball passes, both for the depth it must fall (N·m) and for
            // the drawn descent.
            if (u * (t + t2) + x2 > N + 1) {
                N++;
                lepcsoszam++;
            }
            // Past the right end of the drawn staircase the trail wraps: shifting x back by n
            // steps' worth and y up by n step heights continues it from the top step.
            if ((u * (t + t2) + x) * le > width / 3) {
                lepcsoszam = 0;
                x = x - width / (3.0 * le);
                y = y - n * M;
            }
            // Position within the current step, 0 to 1, which decides between the flat top and the
            // edge arc.
            x3 = u * (t + t2) + x2;
            x3 = x3 - egesz(x3);
            if (x3 <= 1 - R) {
                // Depth below the launch step top after t+t2 is −v·t + H·t²/2 + y2; the ball is
                // still in flight while that is less than N step heights.
                if (-v * (t + t2) + H / 2 * (t + t2) * (t + t2) + y2 < N * m) {
                    t = t + t2;
                    show();
                } else if (t2 > dt)
                    t2 = t2 / 10;
                else {
                    // Contact found. c is raised here and inside analiticpart, and the two
                    // conditional decrements make the net change one bounce when the run goes on
                    // and zero when either end() call stops it.
                    t2 = T;
                    counter = 0;
                    c++;
                    move2();
                    if (!stop) c--;
                    end();
                    if (stop) c--;
                    // Restarts the trail from the new launch point, on the step the drawing has
                    // reached.
                    x = x2 + lepcsoszam;
                    y = height - (n - lepcsoszam) * M + le * y2;
                    N = 0;
                    szimbg();
                }
            } else {
                // Same test on the edge, where the surface lies R − √(R² − (x3−1+R)²) below the
                // step top.
                if (-v * (t + t2) + H / 2 * (t + t2) * (t + t2) + y2 < N * m + R - gyok(R * R - (x3 - 1 + R) * (x3 - 1 + R))) {
                    t = t + t2;
                    show();
                } else if (t2 > dt)
                    t2 = t2 / 10;
                else {
                    t2 = T;
                    counter = 0;
                    c++;
                    move2();
                    if (!stop) c--;
                    end();
                    if (stop) c--;
                    x = x2 + lepcsoszam;
                    y = height - (n - lepcsoszam) * M + le * y2;
                    N = 0;
                    szimbg();
                }
            }
        }

        public void show() {
            stroke(192, 96, 48);
            // Points that would fall above the top of the window are skipped.
            if ((float) (y - le * v * t + le * H / 2 * t * t) - 50 > 0)
                point(width / 3 + (float) (le * (x + u * t)), (float) (y - le * v * t + le * H / 2 * t * t) - 50);
        }

        /**
         * Stop rules: more than 100 steps in one flight is reported as flying away, unless the
         * edge search has marked counter -2. A vertical speed below 0.01 on a flat top, a
         * horizontal speed below 0.01, or the -2 mark is reported as stuck. Both messages share
         * one spot.
         */
        public void end() {
            if (N > 100 && counter != -2) {
                text("flew away", 7 * width / 18, height - 30);
                stop = true;
            }
            if ((x2 < 1 - R && absol(v) < 0.01f) || absol(u) < 0.01f || counter == -2) {
                text("stuck down", 7 * width / 18, height - 30);
                stop = true;
            }
        }

        /**
         * Computes one bounce without drawing the flight: after the stop check it shows the
         * current state in the active view, then advances x2, y2, u and v to the next launch.
         */
        public void move2() {
            x = 0;
            fill(0);
            textFont(nagy);
            textAlign(CENTER, CENTER);
            end();
            if (!stop) {
                mutat();
                t = 0;
                N = 0;
                analiticpart();
                t = 0;
                x3 = 0;
            }
        }

        /**
         * Finds where the next flight lands. If the ball starts on the edge and would sink more
         * than R below the step top by x = 1, x3 stays at x2 on the arc and numericpart takes
         * over. Otherwise N is searched in closed form; a landing on a flat top is a plain bounce,
         * and a landing on an arc goes to numericpart.
         */
        public void analiticpart() {
            boolean Nnotready = true;
            x3 = x2;
            if ((x2 > 1 - R) && (y2 - v * (1 - x2) / u + H * (1 - x2) * (1 - x2) / (u * u) / 2 > R));
            else {
                while (Nnotready) {
                    // Finds the smallest N whose landing point lies on step N. Dropping N·m below
                    // the start takes t = (v + sqrt(v² + 2H(N·m − y2)))/H, so the landing x is x2
                    // + u·t. With u=1, v=3, H=4, m=0.5, x2=0.1, y2=0: N=0 gives x=1.6, past step
                    // 0; N=1 gives x≈1.751, so N=1. A ball starting on the edge must drop at least
                    // one step. The search ends past 100 steps, which end() reports as flying away;
                    // with H=0 the landing x divides by zero, and the ball is taken to fly away.
                    if (N >= egesz(x2 + u / H * (v + gyok(v * v + 2 * m * H * N - 2 * H * y2))) && (N > 0 || x2 < 1 - R) || N > 100)
                        Nnotready = false;
                    else
                        N++;
                }
                x3 = x2 + u / H * (v + gyok(v * v + 2 * m * H * N - 2 * H * y2));
                if (state == 7) x = x3 - x2;
                // Landing x relative to the landing step, so the loop comment's case gives 1.751 −
                // 1 = 0.751.
                x3 = x3 - N;
            }
            if (x3 <= 1 - R || N > 100) {
                // Vertical speed at impact after falling N·m − y2 is √(v² + 2H(N·m − y2)), and k
                // turns it into the next upward speed while u stays unchanged; with v = 3, H = 4,
                // m = 0.5, N = 1, y2 = 0 that is √13 ≈ 3.606, times 0.75 ≈ 2.704.
                v = k * gyok(v * v + 2 * m * H * N - 2 * H * y2);
                x2 = x3;
                y2 = 0;
                c++;
            } else numericpart();
        }

        public void mutat() {
            stroke(16, 32, 255);
            switch (state) {
                case 0:
                    cmutat();
                    break;
                case 1:
                    show2();
                    break;
                case 2:
                    show3();
                    break;
                default:
                    break;
            }
        }

        /**
         * Steps the ball along the edge arc of step N in time steps of t2 until it touches the arc
         * or passes the step end; v2 keeps the launch speed in case the ball clears the edge and
         * the search must continue further down.
         */
        public void numericpart() {
            double v2 = v;
            if ((x2 > 1 - R) && (y2 - v * (1 - x2) / u + H * (1 - x2) * (1 - x2) / (u * u) / 2 > R));
            else v = -gyok(v * v + 2 * m * H * N - 2 * H * y2);
            t = 0;
            boolean notready = true;
            while (notready) {
                x3 = x3 + u * t2;
                // Before the step end, or when counter has just become -1, the arc test applies;
                // past x = 1 with no mark, the ball has missed this arc.
                if (!((x3 >= 1) && (counter != -1))) {
                    // The gyok call here may turn counter to -1, which the checks after it see at
                    // once, sending control to the contact branch.
                    if (-v * (t + t2) + H / 2 * (t + t2) * (t + t2) < R - gyok(R * R - (x3 - 1 + R) * (x3 - 1 + R)) && counter != -1)
                        t = t + t2;
                    else if (t2 > dt && counter != -1) {
                        x3 = x3 - u * t2;
                        t2 = t2 / 10;
                    } else {
                        // Contact: this point on the arc becomes the next launch point, and a -1
                        // mark becomes -2 so end() stops the run as stuck.
                        x2 = x3;
                        y2 = -v * t + H * t * t / 2;
                        t2 = T;
                        if (counter == -1) {
                            counter = -2;
                        }
                        // With a = acos((x2−1+R)/R), the outward normal at the contact is (cos a,
                        // sin a) and the tangent (sin a, −cos a) in (x, upward) terms. vr is the
                        // normal part of the velocity (u, v − H·t), reversed and scaled by k; vt
                        // is its tangential part scaled by j2; the next u and v recombine them. At
                        // the arc's start, a = π/2, so v becomes k(H·t − v) and u becomes j2·u.
                        a = acosine((x2 - 1 + R) / R);
                        double vr = k * ((H * t - v) * sine(a) - u * cosine(a));
                        double vt = j2 * (u * sine(a) + (H * t - v) * cosine(a));
                        v = vr * sine(a) - vt * cosine(a);
                        u = vr * cosine(a) + vt * sine(a);
                        c++;
                        notready = false;
                    }
                } else {
                    // Past the step end: t2 is shrunk to find the crossing more closely before
                    // deciding that the ball cleared the edge.
                    if (t2 > dt) {
                        x3 = x3 - u * t2;
                        t2 = t2 / 10;
                    } else {
                        // passed the edge without touching it: continue with the next step
                        N++;
                        t2 = T;
                        v = v2;
                        analiticpart();
                        notready = false;
                    }
                }
            }
        }


        public double xback() {
            return x;
        }

        /**
         * Prints the count at the bottom: τ for a run that stopped before cmax, n otherwise.
         */
        public void cmutat() {
            fill(255);
            noStroke();
            rect(width / 2 - 75, height - 50, 150, 50);
            fill(0);
            textAlign(CENTER, CENTER);
            textFont(nagy);
            if (stop && c != cmax)
                text("τ=" + c, 11 * width / 18, height - 30);
            else text("n=" + c, width / 2, height - 30);
        }

        /**
         * Plots u in the upper panel (in the blue set by mutat) and v in the lower one (red) at
         * c/cmax along the time axis, with d as the panel height; values above d are skipped. The
         * horizontal offset is integer arithmetic: with width 1920, c = 2000 and cmax = 4000, the
         * point sits 540·2000/4000 = 270 pixels along.
         */
        public void show2() {
            strokeWeight(2);
            if (u <= d)
                point(width / 3 + 50 + (width / 3 - 100) * c / cmax,
                        height / 2 - 150 - (float) u * (height / 2 - 200) / d);
            stroke(255, 32, 16);
            if (v <= d)
                point(width / 3 + 50 + (width / 3 - 100) * c / cmax,
                        height - 150 - (float) v * (height / 2 - 200) / d);
            stroke(32, 192, 16);
        }

        /**
         * Same as show2, but the horizontal place is the launch position x2 within the step,
         * giving a phase-space plot.
         */
        public void show3() {
            strokeWeight(2);
            if (u <= d)
                point(width / 3 + 50 + (width / 3 - 100) * (float) x2,
                        height / 2 - 150 - (float) u * (height / 2 - 200) / d);
            stroke(255, 32, 16);
            if (v <= d)
                point(width / 3 + 50 + (width / 3 - 100) * (float) x2,
                        height - 150 - (float) v * (height / 2 - 200) / d);
        }

    }

    /**
     * Launches the sketch by class name, passing on any command-line arguments.
     */
    public static void main(String[] passedArgs) {
        String[] appletArgs = new String[]{"Simulation"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
