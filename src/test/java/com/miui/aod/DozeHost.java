package com.miui.aod;

/** Stand-in of the AOD app's doze host (not served here): the command the linkage hook reads. */
public class DozeHost {
    public String lastCommand;

    public void onCommand(String command, int value) {
        lastCommand = command + "=" + value;
    }
}
