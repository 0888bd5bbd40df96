/*
 * Keeps the EULA text, its version and an update flag in the SYRONOR_EULA preferences, which
 * EulaActivity and FullscreenActivity read. Construction first seeds the store from the bundled
 * syronor_eula.htm when no version is stored or the stored one is older. It then starts a
 * background request to the EULA server. On an HTTP 200 reply with content, that request
 * overwrites the version and text and sets the flag again. EulaUpCheck reads the flag, and
 * EulaUpCheckOK clears it once the user accepts.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class syronorEulaClass {
    /**
     * Set to true whenever new EULA text is stored, marking an agreement as still pending.
     */
    private static final String CHECK = "EULA_VERUP_FLAG";
    private static final String EULA = "EULA_STRING";
    private static final String EULA_CHACK = "https://www.eula-server.example/eula/get_eula.php?";
    private static final String KEY = "SYRONOR_EULA";
    private static final String VER = "EULA_VER";
    private Activity _this;
    private SharedPreferences save;
    private String pacname = "";
    /**
     * The version sent to the server: the stored value, or the bundled one after seeding.
     */
    private String ver = "";

    public syronorEulaClass(Activity me) {
        this._this = me;
        this.save = this._this.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // "0" stands for no stored version and forces the seeding below.
        this.ver = this.save.getString(VER, "0");
        String res_str_ver = "0";
        String res_str = "";
        try {
            // The first line of the bundled EULA holds "eulaver=<version>", the rest is the text.
            InputStream is = this._this.getAssets().open("syronor_eula.htm");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while (true) {
                String str = br.readLine();
                if (str == null) {
                    if (is != null) {
                        is.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                    break;
                } else if (res_str_ver.equals("0")) {
                    String index = "eulaver=";
                    // The first line's text after the eulaver= prefix becomes the version; for
                    // example, "eulaver=3" gives "3". Every later line is appended to the text.
                    res_str_ver = str.substring(index.length());
                } else {
                    res_str = res_str + str + "\n";
                }
            }
        } catch (Exception e) {
        }
        // Both strings are parsed as integers. Stored "2" with bundled "3" seeds the store, while
        // stored "3" with bundled "2" keeps the stored text.
        if (this.ver.equals("0") || Integer.parseInt(this.ver) < Integer.parseInt(res_str_ver)) {
            this.ver = res_str_ver;
            SharedPreferences.Editor editor = this.save.edit();
            editor.putString(VER, this.ver);
            editor.putString(EULA, res_str);
            // Any text newly written here counts as an update the user has not yet accepted.
            editor.putBoolean(CHECK, true);
            editor.commit();
        }
        this.pacname = me.getPackageName();
        // The AsyncTask is created on the UI thread, as AsyncTask requires, and the constructor
        // returns without waiting for the reply.
        this._this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... arg0) {
                        String url = "https://www.eula-server.example/eula/get_eula.php?eula_ver=" + syronorEulaClass.this.ver + "&lang=all&pname=" + syronorEulaClass.this.pacname;
                        HttpURLConnection connection = null;
                        try {
                            URL _url = new URL(url);
                            connection = (HttpURLConnection) _url.openConnection();
                            connection.setUseCaches(false);
                            // Connecting may take up to 5 seconds and each read up to 10 seconds
                            // before an exception ends the request.
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(10000);
                            // Any status other than 200 leaves the stored EULA unchanged.
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                String postResponseStr_ver = new String("");
                                String postResponseStr = new String();
                                while (true) {
                                    String str = bufferReader.readLine();
                                    if (str == null) {
                                        break;
                                    } else if (postResponseStr_ver.equals("")) {
                                        postResponseStr_ver = str;
                                    } else {
                                        postResponseStr = postResponseStr + str + "\n";
                                    }
                                }
                                bufferReader.close();
                                // An empty reply writes nothing. Otherwise the server's version
                                // and text replace the stored ones without any version comparison,
                                // and the flag is set again.
                                if (!postResponseStr_ver.equals("") && syronorEulaClass.this.save != null) {
                                    String index = "eulaver=";
                                    String v = postResponseStr_ver.substring(index.length());
                                    SharedPreferences.Editor editor2 = syronorEulaClass.this.save.edit();
                                    editor2.putString(syronorEulaClass.VER, v);
                                    editor2.putString(syronorEulaClass.EULA, postResponseStr);
                                    editor2.putBoolean(syronorEulaClass.CHECK, true);
                                    editor2.commit();
                                }
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                            return null;
                        } catch (ProtocolException e) {
                            if (connection != null) {
                                connection.disconnect();
                            }
                            return null;
                        } catch (Exception e2) {
                            if (connection != null) {
                                connection.disconnect();
                            }
                            return null;
                        } catch (Throwable th) {
                            if (connection != null) {
                                connection.disconnect();
                            }
                            throw th;
                        }
                    }

                    @Override
                    protected void onPostExecute(String msg) {
                    }
                }.execute(null, null, null);
            }
        });
    }

    /**
     * Returns the stored version, or an empty string when none is stored or no activity was given.
     */
    public String EulaVerCheck() {
        String reVer = "";
        if (this._this != null) {
            SharedPreferences save = this._this.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            String reVer2 = save.getString(VER, "0");
            if (!reVer2.equals("0")) {
                return reVer2;
            }
            return "";
        }
        return reVer;
    }

    /**
     * False when no activity is set or the flag was never written.
     */
    public boolean EulaUpCheck() {
        boolean rebool = false;
        if (this._this != null) {
            SharedPreferences save = this._this.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            rebool = save.getBoolean(CHECK, false);
        }
        return rebool;
    }

    /**
     * Called when the user accepts; clearing the flag stops FullscreenActivity from offering the
     * dialog again until new text is stored.
     */
    public void EulaUpCheckOK() {
        if (this._this != null) {
            SharedPreferences save = this._this.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = save.edit();
            editor.putBoolean(CHECK, false);
            editor.commit();
        }
    }
}
