package com.bradero.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

/**
 * A button over the game view, hidden at first, that opens the native engine's cheats menu.
 */
public class GF2CheatsButton extends Button {

    /** Message that shows the button when hidden and hides it when shown. */
    public static final int MSG_TOGGLE = 1;

    private static native void nativeOnCheatsButtonPressed();

    private final Handler m_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_TOGGLE)
                setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };

    public GF2CheatsButton(Context context)
    {
        super(context);
        setText("Cheats");
        setVisibility(View.GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                nativeOnCheatsButtonPressed();
            }
        });
    }

    /**
     * May be called from any thread; the button changes on the UI thread.
     */
    public void sendMessage(int what)
    {
        m_handler.sendEmptyMessage(what);
    }
}
