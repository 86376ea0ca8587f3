/*
 * Decides which of three display modes (AOD, LOCK, HOME) the wallpaper shows and whether a pending
 * lock transition may still resume.
 */
package io.github.talrolix.hyperalive;

public final class TransitionPolicy {
    private TransitionPolicy() {}
    public static final int AOD=0, LOCK=1, HOME=2;
    public static final long LOCK_EXPAND_TOTAL_MS=1150L;
    /**
     * Dozing, or a non-secure keyguard without the launcher, gives AOD only for an immediate
     * change while not interactive, otherwise LOCK; a secure or absent keyguard keeps the previous
     * mode but raises AOD to LOCK.
     */
    public static int resolveMode(boolean dozing,boolean keyguard,boolean keyguardSecure,boolean launcher,int previous,boolean immediate,boolean interactive){
        if(dozing)return sleepingMode(immediate,interactive);
        if(launcher)return HOME;
        if(!keyguard||keyguardSecure)return previous==AOD?LOCK:previous;
        return sleepingMode(immediate,interactive);
    }
    private static int sleepingMode(boolean immediate,boolean interactive){return immediate&&!interactive?AOD:LOCK;}
    /**
     * A pending lock resumes within 1150 ms; without homeSlot only from LOCK, where
     * transitionRunning lifts the time limit.
     */
    public static boolean canResumeLock(boolean homeSlot,int mode,boolean pending,long pendingLockAgeMs,boolean transitionRunning){
        // A negative age or no pending lock gives false; otherwise, without homeSlot, in LOCK at
        // 2000 ms with a running transition, it still resumes.
        if(!pending||pendingLockAgeMs<0)return false;
        if(homeSlot)return pendingLockAgeMs<LOCK_EXPAND_TOTAL_MS;
        return mode==LOCK&&(pendingLockAgeMs<LOCK_EXPAND_TOTAL_MS||transitionRunning);
    }
}
