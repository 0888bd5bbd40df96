/*
 * Shows the end-user licence agreement in a WebView, then returns to the activity that asked for
 * it. showEula records the caller's class in bootActClass and starts this screen only when
 * getEulaString finds text. That text is either the copy stored in the SYRONOR_EULA preferences by
 * syronorEulaClass or the bundled syronor_eula.htm asset. onCreate picks the section for the
 * device language, loads it and then runs the signing-certificate check. The close button and the
 * back key both go through close(), which relaunches bootActClass and finishes this screen.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EulaActivity extends Activity {
    private static final String EULA = "EULA_STRING";
    private static final String KEY = "SYRONOR_EULA";
    private static final String VER = "EULA_VER";
    /**
     * Static and shared by every instance; close() builds its Intent from it, so showEula must
     * have set it before this screen starts.
     */
    public static Class<? extends Activity> bootActClass;

    // Kills the process unless every signing certificate contains the expected prefix.
    private void checkSignature() {
        String key = "3082035130820239a003020102020445e69799300d06092a864886f70d0101";
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, which fills info.signatures.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 64);
            for (Signature sign : info.signatures) {
                // The check is a substring match on the hex form of each certificate, so a single
                // mismatching certificate is enough to stop the process.
                if (!sign.toCharsString().contains(key)) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
            }
        } catch (Throwable e) {
            // A failed lookup is only logged, and the process keeps running.
            e.printStackTrace();
        }
    }

    public static final void showEula(Activity act) {
        String dat = getEulaString(act);
        bootActClass = act.getClass();
        // An empty string means there is neither a stored nor a bundled EULA, so nothing is shown;
        // bootActClass has still been updated.
        if (!dat.equals("")) {
            Intent it = new Intent(act, EulaActivity.class);
            // The EULA screen is not kept in the back stack.
            it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            act.startActivity(it);
        }
    }

    /**
     * Returns the version string stored by syronorEulaClass, or an empty string if none has been
     * saved.
     */
    protected static final String getEulaVer(Activity act) {
        SharedPreferences save = act.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return save.getString(VER, "");
    }

    protected static final String getEulaString(Activity act) {
        String restr = "";
        SharedPreferences save = act.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String restr2 = save.getString(EULA, "");
        // Text saved by syronorEulaClass takes priority. The bundled asset is used only when nothing
        // is stored.
        if (restr2.equals("")) {
            try {
                // Lines are rejoined with \n, so the line structure that the language scan in
                // onCreate depends on is kept.
                InputStream is = act.getAssets().open("syronor_eula.htm");
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                while (true) {
                    String str = br.readLine();
                    if (str == null) {
                        break;
                    }
                    restr = restr + str + "\n";
                }
                if (is != null) {
                    is.close();
                }
                if (br != null) {
                    br.close();
                    return restr;
                }
                return restr;
            } catch (Exception e) {
                // If the asset is missing or unreadable, whatever was read so far is returned;
                // that is empty when open itself fails.
                return restr;
            }
        }
        return restr2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any default locale whose string contains "ja" selects Japanese, and every other locale
        // falls back to English. For example, ja_JP gives "ja" and fr_FR gives "en".
        String locale = Locale.getDefault().toString();
        String localeCode = "en";
        if (locale.indexOf("ja") != -1) {
            localeCode = "ja";
        }
        // Resources are looked up by name at run time, so the layout and views resolve inside
        // whichever app package hosts this code.
        int layoutId = getResources().getIdentifier("eula_activity", "layout", getPackageName());
        setContentView(layoutId);
        int b_resId = getResources().getIdentifier("eula_bt_close", "id", getPackageName());
        Button b = (Button) findViewById(b_resId);
        if (localeCode.indexOf("ja") != -1) {
            b.setText("閉じる");
        }
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EulaActivity.this.close();
            }
        });
        int wv_resId = getResources().getIdentifier("eula_webview", "id", getPackageName());
        WebView wv = (WebView) findViewById(wv_resId);
        String eula_str = getEulaString(this);
        try {
            if (eula_str != null) {
                if (eula_str != "") {
                    InputStream is = new ByteArrayInputStream(eula_str.getBytes("utf-8"));
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
                    StringBuffer sb = new StringBuffer();
                    // Collect the lines after the marker for the current language, up to </HTML>.
                    String indexword = "eulalang=" + localeCode;
                    // With localeCode "en", copying starts on the line after the one containing
                    // eulalang=en, so the marker line itself is left out. Copying stops after the
                    // line that contains </HTML>, so the other language sections are never
                    // included.
                    boolean loop = false;
                    while (true) {
                        String str = br.readLine();
                        if (str == null) {
                            break;
                        } else if (loop) {
                            sb.append(str + "\n");
                            if (str.indexOf("</HTML>") != -1) {
                                break;
                            }
                        } else if (str.indexOf(indexword) != -1) {
                            loop = true;
                        }
                    }
                    String html = sb.toString();
                    // From API 11 on, the HTML is passed as-is with the charset in the MIME type.
                    // Older versions get it URL-encoded, with each + turned back into a space.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        wv.loadData(html, "text/html; charset=utf-8", "utf-8");
                    } else {
                        try {
                            wv.loadData(URLEncoder.encode(html, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                }
            }
            // The signature check runs once the text is loaded; if loading throws, the catch
            // closes the screen and then runs the check.
            checkSignature();
        } catch (Exception e2) {
            while (true) {
                close();
                try {
                    checkSignature();
                    return;
                } catch (Exception ee) {
                    e2 = ee;
                }
            }
        }
    }

    /**
     * Returns to bootActClass. NO_HISTORY keeps the relaunched activity out of the back stack once
     * the user leaves it, and finish() removes this screen.
     */
    void close() {
        Intent it = new Intent(this, bootActClass);
        it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // An existing instance of the boot activity is brought back instead of a new one being
        // stacked.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through close() so the boot activity is restarted, not just this one finished.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        close();
        return true;
    }
}
