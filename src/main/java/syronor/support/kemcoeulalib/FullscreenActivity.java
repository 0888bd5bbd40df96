/*
 * A test screen for the EULA flow, built in code as a white, landscape, full-screen column with
 * two buttons and a red label. The first button creates one syronorEulaClass, which stores the
 * bundled EULA and starts a server fetch, then refreshes the label with the stored version. The
 * second button asks that instance whether an update is flagged. If one is, a dialog offers to
 * accept, decline or view the text through EulaActivity.showEula. Back asks for confirmation
 * before finishing.
 */
package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    /**
     * Kept so the anonymous dialog listener can pass this activity to showEula.
     */
    private Activity _this;
    /**
     * Null until the first button is tapped; openDialog does nothing while it is null.
     */
    private syronorEulaClass kec;
    private LinearLayout layout_view;
    private TextView text1;
    private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    private final int FP = LinearLayout.LayoutParams.FILL_PARENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        this._this = this;
        main_layout();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void main_layout() {
        this.layout_view = new LinearLayout(this);
        this.layout_view.setLayoutParams(new ViewGroup.LayoutParams(FP, FP));
        this.layout_view.setBackgroundColor(Color.WHITE);
        this.layout_view.setOrientation(LinearLayout.VERTICAL);
        setContentView(this.layout_view);
        this.layout_view.addView(MakeButton("EULA取得", "0"));
        this.layout_view.addView(MakeButton("EULA表示", "1"));
        // Shows the stored version at start-up, which is empty if no EULA has been saved yet.
        this.text1 = MakeText(EulaActivity.getEulaVer(this));
        this.text1.setTextColor(Color.RED);
        this.layout_view.addView(this.text1);
    }

    private void openDialog() {
        AlertDialog dialog;
        if (this.kec != null) {
            // The dialog appears only while the update flag saved by syronorEulaClass is set.
            // Accepting clears the flag through EulaUpCheckOK, while declining leaves it set, so
            // the dialog shows again on the next tap.
            if (this.kec.EulaUpCheck()) {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle("EULA Sample");
                ad.setMessage("EULAを確認して「同意する」を選択してください。");
                ad.setPositiveButton("同意する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        if (FullscreenActivity.this.kec != null) {
                            FullscreenActivity.this.kec.EulaUpCheckOK();
                        }
                    }
                });
                ad.setNegativeButton("同意しない", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                    }
                });
                // Viewing the text does not clear the flag.
                ad.setNeutralButton("EULAをチェックする", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        EulaActivity.showEula(FullscreenActivity.this._this);
                    }
                });
                dialog = ad.create();
                dialog.show();
            }
        }
    }

    /**
     * onClick parses the tag string to choose the action, so every tag passed here must be an
     * integer.
     */
    private Button MakeButton(String text, String tag) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(WC, WC));
        return button;
    }

    private TextView MakeText(String la) {
        TextView textview = new TextView(this);
        textview.setText(la);
        return textview;
    }

    @Override
    public void onClick(View arg0) {
        // Tag "0" fetches the EULA and tag "1" opens the dialog; any other number is ignored.
        int tag = Integer.parseInt((String) arg0.getTag());
        switch (tag) {
            case 0:
                // Only one syronorEulaClass is made, so later taps do not repeat the fetch.
                if (this.kec == null) {
                    this.kec = new syronorEulaClass(this);
                    // The constructor returns before its background download finishes, so the
                    // label shows the version the constructor stored, not one the server sends
                    // later.
                    textUp();
                    return;
                }
                return;
            case 1:
                openDialog();
                return;
            default:
                return;
        }
    }

    /**
     * Public, so the label can be refreshed from outside; it does nothing before main_layout has
     * created text1.
     */
    public void textUp() {
        if (this.text1 != null) {
            this.text1.setText(EulaActivity.getEulaVer(this));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, and a Yes/No dialog decides whether to finish. Other keys return false
        // without calling the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder m_ad = new AlertDialog.Builder(this);
            m_ad.setMessage("終了しますか？");
            m_ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    FullscreenActivity.this.finish();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
            return true;
        }
        return false;
    }
}
