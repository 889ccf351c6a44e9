/* Stand-in for the DirectTap ad SDK's banner view: a plain placeholder panel labelled "AD". */
package com.directtap;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class DirectTapBanner extends TextView {
    public DirectTapBanner(Context context) {
        super(context);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(40, 40, 120));
        setPadding(40, 0, 40, 0);
    }
}
