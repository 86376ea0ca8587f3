package com.miui.keyguard.editor.edit;

/** Stand-in of the keyguard editor's edit fragment (not served here): a parameter type only. */
public class EditFragment {
}
