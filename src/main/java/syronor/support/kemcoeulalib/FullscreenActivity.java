package syronor.support.kemcoeulalib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FullscreenActivity extends Activity implements View.OnClickListener {
    private Activity _this;
    private syronorEulaClass kec;
    private LinearLayout layout_view;
    private TextView text1;
    private final int WC = -2;
    private final int FP = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is landscape. requestWindowFeature(1), which is no title, must come before
        // setContentView.
        setRequestedOrientation(0);
        requestWindowFeature(1);
        // 2048 is FLAG_FORCE_NOT_FULLSCREEN, which is cleared before 1024 (FLAG_FULLSCREEN) is
        // set. -3 is PixelFormat.TRANSLUCENT.
        getWindow().clearFlags(2048);
        getWindow().addFlags(1024);
        getWindow().setFormat(-3);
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
        // -1 is MATCH_PARENT and the -1 color is opaque white. Buttons below use -2
        // (WRAP_CONTENT).
        this.layout_view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        this.layout_view.setBackgroundColor(-1);
        this.layout_view.setOrientation(1);
        setContentView(this.layout_view);
        this.layout_view.addView(MakeButton("EULA取得", "0"));
        this.layout_view.addView(MakeButton("EULA表示", "1"));
        this.text1 = MakeText(EulaActivity.getEulaVer(this));
        // -65536 is opaque red.
        this.text1.setTextColor(-65536);
        this.layout_view.addView(this.text1);
    }

    private void openDialog() {
        AlertDialog dialog;
        // Nothing is shown until button "0" has created kec and CHECK is still set.
        if (this.kec != null) {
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
                ad.setNeutralButton("EULAをチェックする", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        // Opens the EULA screen, which returns to this activity class when it is
                        // closed.
                        EulaActivity.showEula(FullscreenActivity.this._this);
                    }
                });
                dialog = ad.create();
                dialog.show();
            }
        }
    }

    private Button MakeButton(String text, String tag) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        return button;
    }

    private TextView MakeText(String la) {
        TextView textview = new TextView(this);
        textview.setText(la);
        return textview;
    }

    @Override
    public void onClick(View arg0) {
        // Tags must be numeric strings. "0" loads the EULA, "1" opens the dialog, and others are
        // ignored.
        int tag = Integer.parseInt((String) arg0.getTag());
        switch (tag) {
            case 0:
                // Only one syronorEulaClass is made, so later taps do not repeat the fetch.
                if (this.kec == null) {
                    this.kec = new syronorEulaClass(this);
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

    public void textUp() {
        if (this.text1 != null) {
            this.text1.setText(EulaActivity.getEulaVer(this));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation before finishing.
        if (keyCode == 4) {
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
        // Other keys are reported as unhandled without calling super.
        return false;
    }
}
