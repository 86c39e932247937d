package com.fenritec.vwl2;

import android.app.Activity;

public class SelectCards2 extends Activity {
}
