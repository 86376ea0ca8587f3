/*
 * Turns gyroscope rates into a parallax offset and a zoom scale for the stereo wallpaper.
 * gyroscope() stores the latest angular rates. advance() integrates them each frame by rotating a
 * unit vector (x, y, z) that starts at (0, 0, 1), and after 0.75 s of low rotation it eases that
 * vector back to centre. change() starts a scale animation between 1 (home, unless keepLock) and
 * 0.87. The renderer reads shiftX(), shiftY() and scale() after advance(), while configure() and
 * pause() reset the shared sensor state.
 */
package io.github.talrolix.hyperalive;

final class StereoMotion implements WallpaperMotion {
    private final boolean keepLock;
    private int scene;
    private long last=-1, sensorStamp=-1;
    private float sensorAge=1f;
    private float x, y, z=1f, rx, ry, rz, quiet;
    private float scale, fromScale, targetScale, elapsed, duration;
    private float sensitivityGain=1f;
    private boolean moving, allowAod=true, unlock;

    StereoMotion(int scene) { this(scene, false); }
    StereoMotion(int scene, boolean keepLock) {
        this.keepLock=keepLock;
        this.scene=scene;
        scale=targetScale=scene==TransitionPolicy.HOME&&!keepLock?1f:.87f;
    }
    float scale() { return scale; }
    /**
     * x is doubled and both axes are clamped to [-1, 1] before scaling, so each shift stays within
     * ±0.04; x = 0.3 gives -0.6 × 0.04 = -0.024.
     */
    float shiftX() { return Math.max(-1f, Math.min(1f, x*-2f))*.04f; }
    float shiftY() { return Math.max(-1f, Math.min(1f, -y))*.04f; }

    void configure(int sensitivity, boolean aod) {
        sensitivityGain=multiplier(sensitivity);
        // Switching the AOD permission while in AOD discards stale rates and marks the scene
        // quiet, so the vector starts easing home.
        if (allowAod!=aod && scene==TransitionPolicy.AOD) {
            sensorStamp=-1;
            sensorAge=1f;
            rx=ry=rz=0;
            quiet=1f;
        }
        allowAod=aod;
        // The squared gained rate is compared with 4e-4, a gained magnitude above 0.02 rad/s,
        // which is the same threshold advance() uses for quiet; a new gain can therefore wake
        // motion from rates already stored.
        float r=(rx*rx+ry*ry+rz*rz)*sensitivityGain*sensitivityGain;
        if ((scene!=TransitionPolicy.AOD||allowAod)&&r>4e-4f) {
            quiet=0;
            moving=true;
        }
    }

    /**
     * Maps sensitivity in [-50, 50] to a gain: negative values use base 10 (-50 gives 0.1, -25
     * about 0.316), positive values use base 2 (50 gives 2), and 0 gives 1.
     */
    static float multiplier(int sensitivity) {
        int clamped=Math.max(-50, Math.min(50, sensitivity));
        double exponent=clamped/50.0;
        double base=clamped<0?10.0:2.0;
        return (float)Math.pow(base, exponent);
    }

    @Override public void change(int mode, boolean animated) {
        scene=mode;
        fromScale=scale;
        targetScale=mode==TransitionPolicy.HOME&&!keepLock ?1f:.87f;
        elapsed=0;
        unlock=mode==TransitionPolicy.HOME;
        // Unlock to home runs 1.15 s, matching LOCK_EXPAND_TOTAL_MS, and other animated changes
        // take 0.1 s; a zero duration snaps the scale and keeps advance() from dividing by it.
        duration=animated?(unlock?1.15f:.1f):0;
        if (duration==0) scale=targetScale;
        if (mode==TransitionPolicy.AOD&&!allowAod) rx=ry=rz=0;
        if (mode==TransitionPolicy.AOD&&!allowAod) {
            moving=false;
            quiet=1f;
        }
    }

    void gyroscope(float xRate, float yRate, float zRate, long timestamp) {
        if (scene==TransitionPolicy.AOD&&!allowAod) return;
        if (!Float.isFinite(xRate)||!Float.isFinite(yRate)||!Float.isFinite(zRate)) return;
        // The first sample, an out-of-order timestamp or a gap over 0.5 s only reseeds the stamp,
        // so rates from across a gap are never applied.
        if (sensorStamp<0||timestamp<=sensorStamp||timestamp-sensorStamp>500_000_000L) {
            sensorStamp=timestamp;
            sensorAge=0;
            return;
        }
        sensorStamp=timestamp;
        sensorAge=0;
        rx=xRate;
        ry=yRate;
        rz=zRate;
        float r=(rx*rx+ry*ry+rz*rz)*sensitivityGain*sensitivityGain;
        if (r>4e-4f) { quiet=0; moving=true; }
    }

    @Override public void advance(long frameNanos, float dtSec) {
        // The delta comes from successive frame times, clamped to [0, 0.05] s; the first frame
        // after construction or pause() has dt = 0.
        float dt = last<0?0:Math.min(.05f,Math.max(0,(frameNanos-last)*1e-9f)); last=frameNanos;
        if (elapsed<duration) {
            elapsed=Math.min(duration, elapsed+dt);
            float time=elapsed/duration;
            // Home uses unlockCurve; other scenes use a cosine ease from 0 to 1.
            float mix=unlock ?unlockCurve(time):.5f-(float)Math.cos(time*Math.PI)*.5f;
            scale=fromScale+(targetScale-fromScale)*mix;
        }
        sensorAge+=dt;
        // Rates older than 0.25 s are dropped so a stalled sensor cannot keep rotating the vector.
        if (sensorAge>.25f)
            rx=ry=rz=0;
        float gx=rx*sensitivityGain;
        float gy=ry*sensitivityGain;
        float gz=rz*sensitivityGain;
        float turn=(float)Math.sqrt(gx*gx+gy*gy+gz*gz);
        if (turn<.02f) quiet+=dt;
        else quiet=0;
        // While easing back, each axis moves toward 0 by returnAxis, and z is rebuilt to keep the
        // vector at unit length with its previous sign.
        if ((scene==TransitionPolicy.AOD&&!allowAod)||quiet>=.75f) {
            x=returnAxis(x,dt);
            y=returnAxis(y,dt);
            z=(z<0?-1:1)*(float)Math.sqrt(Math.max(0,1-x*x-y*y));
            moving=x!=0||y!=0;
            return;
        }
        if (turn<=0||dt<=0) return;
        float ux=gx/turn, uy=gy/turn, uz=gz/turn;
        // Rates above 0.1 rad/s rotate at their full value, but smaller ones are multiplied by
        // themselves, so 0.05 rad/s turns at only 0.0025 rad/s, damping slow drift.
        double angle=-turn*dt*(turn>.1f?1:turn);
        float co=(float)Math.cos(angle), si=(float)Math.sin(angle);
        float dot=x*ux+y*uy+z*uz;
        // Rodrigues rotation of (x, y, z) about the unit axis (ux, uy, uz); nx and ny are held so
        // that z is still computed from the old values.
        float nx=x*co+(z*uy-y*uz)*si+ux*dot*(1-co);
        float ny=y*co+(x*uz-z*ux)*si+uy*dot*(1-co);
        z=z*co+(ux*y-uy*x)*si+uz*dot*(1-co);
        x=nx; y=ny; moving=true;
    }

    private static float returnAxis(float v, float dt) {
        // Each step is 30% of the distance per second, with a floor of 0.18 per second: v = 0.5 at
        // dt = 0.016 moves 0.00288, and v lands exactly on 0 once within one step.
        float step=Math.max(Math.abs(v)*.3f,.18f)*dt;
        if (Math.abs(v)<=step) return 0;
        return v-Math.copySign(step,v);
    }

    /**
     * Cubic Bezier ease with control points (0.2, 0.65) and (0.25, 1): 16 bisection steps find the
     * parameter whose x equals t, and the curve's y at that parameter is returned.
     */
    private static float unlockCurve(float t) {
        if (t<=0) return 0;
        if (t>=1) return 1;
        float low=0, high=1, probe=.5f;
        for (int i=0; i<16; i++) {
            probe=(low+high)*.5f;
            float inverse=1-probe;
            float value=3*inverse*inverse*probe*.2f+3*inverse*probe*probe*.25f+probe*probe*probe;
            if (value<t) low=probe; else high=probe;
        }
        float inverse=1-probe;
        return 3*inverse*inverse*probe*.65f+3*inverse*probe*probe+probe*probe*probe;
    }

    @Override public void follow(float v, float slide) {}
    @Override public void pause() {
        // Resets timing so the next frame has dt = 0 and the next gyroscope sample only reseeds;
        // quiet = 1 starts the return to centre at once.
        last=sensorStamp=-1;
        sensorAge=1;
        rx=ry=rz=0;
        quiet=1;
    }
    @Override public boolean active() {
        return elapsed<duration||moving||x!=0||y!=0;
    }
}
