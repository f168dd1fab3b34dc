package uk.co.selbebex.preview;

import org.json.JSONObject;

/**
 * The scripts that join the page to MainActivity's JavaScript interface SavedData: the backup
 * controls, and the page that writes restored data to localStorage.
 */
final class MigrationWeb {
    private MigrationWeb() {
    }

    /** Adds the "Saved data" controls to the settings section, or the body, unless they are there. */
    static String controlsScript() {
        return "(()=>{if(document.getElementById('saved-data'))return;"
            + "const s=document.createElement('section');s.id='saved-data';"
            + "s.innerHTML='<h2>Saved data</h2>"
            + "<button type=\"button\" onclick=\"SavedData.request(\\'export\\')\">Save backup</button>"
            + "<button type=\"button\" onclick=\"SavedData.request(\\'import\\')\">Restore backup</button>"
            + "<p id=\"saved-data-status\"></p>';"
            + "(document.getElementById('settings')||document.body).appendChild(s);})()";
    }

    /**
     * The JSON is embedded as a quoted string with every '<' escaped, so no stored value can end
     * the script element, and read back with JSON.parse.
     */
    static String restoreHtml(String web) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Restoring</title></head><body>"
            + "<p>Restoring your saved information…</p><script>"
            + "const web=JSON.parse(" + JSONObject.quote(web).replace("<", "\\u003c") + ");"
            + "for(const k of Object.keys(web))localStorage.setItem(k,web[k]);"
            + "SavedData.complete();</script></body></html>";
    }
}
