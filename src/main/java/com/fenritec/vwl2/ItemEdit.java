package com.fenritec.vwl2;

import android.app.Activity;

public class ItemEdit extends Activity {
}
