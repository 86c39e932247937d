package com.fenritec.vwl2;

import android.app.Activity;

public class ItemDetail extends Activity {
}
