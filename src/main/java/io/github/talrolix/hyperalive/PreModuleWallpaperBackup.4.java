package io.github.talrolix.hyperalive;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;
import java.io.StringReader;
import org.xmlpull.v1.XmlPullParser;

public final class PreModuleWallpaperBackup {
    static final class WallpaperXmlState {
        /**
         * Stays at this sentinel until a <wp> id is parsed. Any returned state always has a parsed
         * id here, because <wp> must carry one.
         */
        int wpId = Integer.MIN_VALUE;
        int kwpId = -1;

        boolean hasWp;
        boolean hasKwp;

        String wpBindSource = "";
        String kwpBindSource = "";

        /** Component package from the {@code component} attribute or {@code <description>}. */
        String wpPkg = "";
        String kwpPkg = "";
        /** Normalized wallpaper service class name. */
        String wpCls = "";
        String kwpCls = "";
    }

    /**
     * Returns the text before the last non-blank line when that line equals {@code title + "0"},
     * or null when it does not or nothing precedes it.
     */
    private static String extractPayloadWithExitZero(String content, String title) {
        if (content == null) {
            return null;
        }
        // The -1 limit keeps trailing empty strings and the pattern accepts CRLF, so trailing
        // blank lines are skipped below rather than dropped by split.
        String[] lines = content.split("\r?\n", -1);
        int last = lines.length - 1;
        while (last >= 0 && lines[last].trim().isEmpty()) {
            last--;
        }
        if (last < 0) {
            return null;
        }
        // For example, title "DONE" requires the last non-blank line to trim to "DONE0"; then
        // "a\r\nb\nDONE0\n\n" yields "a\nb".
        String tailMarker = title + "0";
        String tailLine = lines[last].trim();
        if (!tailMarker.equals(tailLine)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < last; i++) {
            // Lines are rejoined with LF only, so CRLF input comes back LF-separated.
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines[i]);
        }
        // A marker line with only blank text above it yields null, not an empty payload.
        String out = sb.toString().trim();
        return out.isEmpty() ? null : out;
    }

    /**
     * Parses wallpaper info XML made of one {@code <wp>} element and an optional {@code <kwp>} element.
     * Returns null when the input is malformed or inconsistent.
     */
    private static WallpaperXmlState parseWallpaperInfoXml(String xml) {
        if (xml == null) {
            return null;
        }
        String t = xml.trim();
        // A byte order mark is stripped after trimming, and the text is trimmed again.
        if (t.startsWith("\uFEFF")) {
            t = t.substring(1).trim();
        }
        // The XML declaration is removed because it may not appear inside the synthetic root added
        // below.
        if (t.startsWith("<?xml")) {
            int head = t.indexOf("?>");
            if (head < 0) {
                return null;
            }
            t = t.substring(head + 2).trim();
        }
        // Only input starting with <wp or <kwp is parsed. Input starting with <kwp is still
        // rejected later if no <wp> follows.
        if (!(t.startsWith("<wp") || t.startsWith("<kwp"))) {
            return null;
        }
        // The synthetic root lets sibling <wp> and <kwp> elements parse as one document, which
        // puts them at depth 2 and their <description> children at depth 3.
        String wrapped = "<_root_>" + t + "</_root_>";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(wrapped));

            WallpaperXmlState st = new WallpaperXmlState();
            int event = parser.getEventType();
            String inSectionTag = null; /* "wp" or "kwp" */
            boolean kwpIdSeen = false;
            boolean sawWp = false;
            boolean sawKwp = false;

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    int depth = parser.getDepth();
                    if (depth == 2 && "wp".equals(name)) {
                        if (sawWp) {
                            return null;
                        }
                        sawWp = true;
                        st.hasWp = true;
                        String v = parser.getAttributeValue(null, "id");
                        if (v == null || v.isEmpty()) {
                            return null;
                        }
                        // A non-numeric id throws here, and the catch below turns that into null.
                        st.wpId = Integer.parseInt(v.trim());
                        String bs = parser.getAttributeValue(null, "bindSource");
                        st.wpBindSource = bs == null ? "" : bs.trim();
                        /* The wp component is optional; <description> may provide it. */
                        String wpComp = parser.getAttributeValue(null, "component");
                        if (wpComp != null && !wpComp.trim().isEmpty()) {
                            ComponentName cn = ComponentName.unflattenFromString(wpComp.trim());
                            if (cn == null) {
                                return null;
                            }
                            String pkg = cn.getPackageName();
                            String cls = normalizeClassName(pkg, cn.getClassName());
                            st.wpPkg = pkg;
                            st.wpCls = cls;
                        }
                        inSectionTag = "wp";
                    } else if (depth == 2 && "kwp".equals(name)) {
                        if (sawKwp) {
                            return null;
                        }
                        sawKwp = true;
                        st.hasKwp = true;
                        String v = parser.getAttributeValue(null, "id");
                        if (v != null && !v.isEmpty()) {
                            st.kwpId = Integer.parseInt(v.trim());
                            kwpIdSeen = true;
                        }
                        String bs = parser.getAttributeValue(null, "bindSource");
                        st.kwpBindSource = bs == null ? "" : bs.trim();
                        String kwpComp = parser.getAttributeValue(null, "component");
                        if (kwpComp != null && !kwpComp.trim().isEmpty()) {
                            ComponentName cn = ComponentName.unflattenFromString(kwpComp.trim());
                            if (cn == null) {
                                return null;
                            }
                            String pkg = cn.getPackageName();
                            String cls = normalizeClassName(pkg, cn.getClassName());
                            st.kwpPkg = pkg;
                            st.kwpCls = cls;
                        }
                        inSectionTag = "kwp";
                    } else if (depth == 3 && "description".equals(name) && inSectionTag != null) {
                        String comp = parser.getAttributeValue(null, "component");
                        if (comp != null && !comp.trim().isEmpty()) {
                            ComponentName descCn = ComponentName.unflattenFromString(comp.trim());
                            if (descCn == null) {
                                return null;
                            }
                            String dp = descCn.getPackageName();
                            String dc = normalizeClassName(dp, descCn.getClassName());
                            if ("wp".equals(inSectionTag)) {
                                // When the component attribute already set a component, the
                                // description must name the same one, otherwise the whole input is
                                // rejected.
                                if (!st.wpPkg.isEmpty()
                                        && !sameComponentName(st.wpPkg, st.wpCls, dp, dc)) {
                                    return null;
                                }
                                st.wpPkg = dp;
                                st.wpCls = dc;
                            } else if ("kwp".equals(inSectionTag)) {
                                if (!st.kwpPkg.isEmpty()
                                        && !sameComponentName(st.kwpPkg, st.kwpCls, dp, dc)) {
                                    return null;
                                }
                                st.kwpPkg = dp;
                                st.kwpCls = dc;
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // An end tag reports the same depth as its start tag, so this closes only a
                    // top-level section.
                    if (parser.getDepth() == 2) {
                        String end = parser.getName();
                        if ("wp".equals(end) || "kwp".equals(end)) {
                            inSectionTag = null;
                        }
                    }
                }
                event = parser.next();
            }

            if (!st.hasWp) {
                return null;
            }
            if (!sawWp) {
                return null;
            }
            /* A <kwp> element must carry an id. */
            if (st.hasKwp && !kwpIdSeen) {
                return null;
            }
            return st;
        } catch (Throwable t0) {
            Log.w("PreModuleBackup", "parseWallpaperInfoXml failed", t0);
            return null;
        }
    }

}
