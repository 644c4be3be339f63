/*
 * A plain mutable holder for one float button's settings, with one getter and one setter per field
 * and no validation. Unset fields keep Java's defaults: 0 for the rect, null for the strings, and
 * false for the flags.
 */
package com.dorrobex.floatbutton.zhaofei;

/**
 * The settings of one float button, as openButton gives them: rect in dp, line color, picture
 * path, and how the button is drawn and kept on screen.
 */
public class FloatConfig {
    /**
     * Rect values are in dp; the xhdpi test (scale 2) turns x 10 into a left margin of 20 px and w
     * 50 into a width of 100 px.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    /**
     * A color string such as "#FF0000", which the button module tests read back as Color.RED.
     */
    private String lineColor;
    private String btnPic;
    private boolean inImmerseState;
    private boolean overAll;
    private boolean round;

    public int getViewX() {
        return viewX;
    }

    public void setViewX(int viewX) {
        this.viewX = viewX;
    }

    public int getViewY() {
        return viewY;
    }

    public void setViewY(int viewY) {
        this.viewY = viewY;
    }

    public int getViewW() {
        return viewW;
    }

    public void setViewW(int viewW) {
        this.viewW = viewW;
    }

    public int getViewH() {
        return viewH;
    }

    public void setViewH(int viewH) {
        this.viewH = viewH;
    }

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public String getBtnPic() {
        return btnPic;
    }

    public void setBtnPic(String btnPic) {
        this.btnPic = btnPic;
    }

    public boolean isInImmerseState() {
        return inImmerseState;
    }

    public void setInImmerseState(boolean inImmerseState) {
        this.inImmerseState = inImmerseState;
    }

    public boolean isOverAll() {
        return overAll;
    }

    public void setOverAll(boolean overAll) {
        this.overAll = overAll;
    }

    public boolean isRound() {
        return round;
    }

    public void setRound(boolean round) {
        this.round = round;
    }
}
