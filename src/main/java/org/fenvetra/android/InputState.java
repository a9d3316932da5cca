/*
 * Holds the current move, look, trigger and button state, plus which kinds of input device are
 * connected. Button bits here are local to this class and differ from the guest packet bits. Any
 * change in connected devices clears the state, and losing a device also sets paused until resume
 * is called.
 */
package org.fenvetra.android;

public final class InputState {
    public float moveX, moveY, lookX, lookY, leftTrigger, rightTrigger, deadzone = .18f;
    public int buttons;
    public boolean controller, keyboard, mouse, paused, forceTouch;
    /**
     * && binds tighter than ||, so touch controls show when no device is connected or when forced.
     */
    public boolean touchVisible() { return !controller && !keyboard && !mouse || forceTouch; }

    public static int hatButtons(float x, float y) {
        int mask = 0;
        if (x < -0.5f) mask |= LEFT; else if (x > 0.5f) mask |= RIGHT;
        if (y < -0.5f) mask |= UP; else if (y > 0.5f) mask |= DOWN;
        return mask;
    }
    public String buttonNames() {
        int[] bits = {A,B,X,Y,LB,RB,LT,RT,BACK,UP,DOWN,LEFT,RIGHT};
        String[] names={"A","B","X","Y","LB","RB","LT","RT","BACK","↑","↓","←","→"};
        StringBuilder b=new StringBuilder();
        for(int i=0;i<bits.length;i++) if((buttons&bits[i])!=0){if(b.length()>0)b.append(' ');b.append(names[i]);}
        return b.length()==0?"—":b.toString();
    }

    public static final int A=1,B=2,X=4,Y=8,LB=16,RB=32,LT=64,RT=128,BACK=256,UP=512,DOWN=1024,LEFT=2048,RIGHT=4096;
    public static final int JUMP=A,CROUCH=B,ACTION=X,ATTACK=Y;

    public float axis(float v) {
        float a = Math.min(1f, Math.abs(v));
        // The magnitude is capped at 1 before the deadzone is removed, so with 0.18, -0.59 gives
        // -0.5.
        return a <= deadzone ? 0 : Math.copySign((a - deadzone) / (1f - deadzone), v);
    }

    public static float normalizeTrigger(float value, float min, float max) {
        // Non-finite input or an empty or inverted range gives 0.
        if (!Float.isFinite(value) || !Float.isFinite(min) || !Float.isFinite(max) || max <= min) return 0;
        return Math.max(0f, Math.min(1f, (value - min) / (max - min)));
    }

    public void buttonsWithTriggers(int extraButtons, float left, float right) {
        if (paused) { buttons = 0; leftTrigger = rightTrigger = 0; return; }
        leftTrigger = Math.max(normalizeTrigger(left, 0, 1), (extraButtons & LT) != 0 ? 1 : 0);
        rightTrigger = Math.max(normalizeTrigger(right, 0, 1), (extraButtons & RT) != 0 ? 1 : 0);
        // A pressed trigger bit forces that trigger to 1, and an analog value above 0.1 sets the
        // bit, so 0.2 sets LT and 0.05 does not.
        buttons = extraButtons | (leftTrigger > .1f ? LT : 0) | (rightTrigger > .1f ? RT : 0);
    }
    public void clear() { moveX = moveY = lookX = lookY = leftTrigger = rightTrigger = 0; buttons = 0; }
    public void connect(boolean value) { devices(value, keyboard, mouse); }
    public void devices(boolean pad, boolean keys, boolean pointer) {
        if (controller != pad || keyboard != keys || mouse != pointer) clear();
        // Only a device going from connected to disconnected pauses input; adding one does not
        // resume it.
        if ((controller && !pad) || (keyboard && !keys) || (mouse && !pointer)) paused = true;
        controller = pad; keyboard = keys; mouse = pointer;
    }
    public void pause() { clear(); paused = true; }
    public void resume() { clear(); paused = false; }
}
