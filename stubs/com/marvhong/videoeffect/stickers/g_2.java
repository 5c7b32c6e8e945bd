// A replacement for the videoeffect library's text input dialog `g_2`, written from its callers: an edit box and
// a confirm button; confirm hands the dialog to the listener, which reads b() and dismisses it.
package com.marvhong.videoeffect.stickers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class g_2 extends Dialog {
    public interface c {
        void b(g_2 dialog);
    }

    private final EditText editText;
    private c listener;

    public g_2(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setHint("请输入文字");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        Button confirm = new Button(getContext());
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            if (listener != null) listener.b(this);
        });
        layout.addView(confirm);
        setContentView(layout);
    }

    public void g(c listener) {
        this.listener = listener;
    }

    /** The text entered. */
    public String b() {
        return editText.getText().toString();
    }
}
